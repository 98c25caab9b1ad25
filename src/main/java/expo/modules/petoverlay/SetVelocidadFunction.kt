/*
 * Stores a clamped speed on OverlayBus and returns what was stored.
 */
package expo.modules.petoverlay

class SetVelocidadFunction : Function1<Array<out Any?>, Any?> {
  override operator fun invoke(it: Array<out Any?>): Any? {
    val velocidad = (it[0] as Number).toFloat()
    // Clamped to 0.1..2.0, so 3.5 stores 2.0 and 0 stores 0.1.
    OverlayBus.velocidad = velocidad.coerceIn(0.1f, 2.0f)
    return OverlayBus.velocidad.toDouble()
  }
}
