/*
 * Asks the overlay service to leave the house; null when no service.
 */
package expo.modules.petoverlay

class SalirDeLaCasaFunction : Function1<Array<out Any?>, Any?> {
  override operator fun invoke(it: Array<out Any?>): Any? {
    return OverlayBus.service?.salirDeLaCasa()
  }
}
