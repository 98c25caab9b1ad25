/*
 * Returns the shared OverlayBus speed, widened from Float to Double, ignoring arguments.
 */
package expo.modules.petoverlay

class GetVelocidadFunction : Function1<Array<out Any?>, Any?> {
  override operator fun invoke(it: Array<out Any?>): Any? {
    return OverlayBus.velocidad.toDouble()
  }
}
