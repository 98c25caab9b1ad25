// Stand-in for the Expo modules API: a native module that the JavaScript host loads.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostEvent

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event to JavaScript's listeners of this module. */
  fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) {
    appContext.emit(HostEvent(name, body))
  }
}
