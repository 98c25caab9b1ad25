// Stand-in for the Expo modules API: a view's event, sent to JavaScript with a map as its payload.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.HostEvent
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  private var view: ExpoView? = null
  private var name: String = ""

  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): MapEventDispatcher {
    view = thisRef
    name = property.name
    return this
  }

  operator fun invoke(payload: Map<String, Any?>) {
    val v = view ?: return
    v.appContext.emit(HostEvent(name, payload, v))
  }
}
