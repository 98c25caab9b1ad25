/*
 * Asks the shared overlay service to enter the house, returning whether a service existed.
 */
package expo.modules.petoverlay

class EntrarALaCasaFunction : Function1<Array<out Any?>, Any?> {
  override operator fun invoke(it: Array<out Any?>): Any? {
    // With no service registered, this returns false and nothing else runs.
    val service = OverlayBus.service ?: return false
    service.entrarALaCasa()
    return true
  }
}
