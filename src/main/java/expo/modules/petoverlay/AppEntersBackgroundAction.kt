/*
 * Invoking it with no arguments sets the shared OverlayBus.appAlFrente flag to false.
 */
package expo.modules.petoverlay

class AppEntersBackgroundAction : Function0<Unit> {
  override fun invoke() {
    OverlayBus.appAlFrente = false
  }
}
