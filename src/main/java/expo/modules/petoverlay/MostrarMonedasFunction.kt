/*
 * Forwards a coin amount to the overlay service; returns null without one.
 */
package expo.modules.petoverlay

class MostrarMonedasFunction : Function1<Array<out Any?>, Any?> {
  override operator fun invoke(it: Array<out Any?>): Any? {
    // Any Number is accepted; toInt truncates, so 2.9 becomes 2.
    val amount = (it[0] as Number).toInt()
    return OverlayBus.service?.mostrarMonedas(amount)
  }
}
