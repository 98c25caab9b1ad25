/*
 * Ignores its argument array and returns the current OverlayBus.isRunning value each call.
 */
package expo.modules.petoverlay

class IsRunningFunction : Function1<Array<out Any?>, Any?> {
  override fun invoke(p1: Array<out Any?>): Any = OverlayBus.isRunning
}
