/*
 * Stores the sonido flag on OverlayBus and echoes back the stored value.
 */
package expo.modules.petoverlay

class SetSonidoFunction : Function1<Array<out Any?>, Any?> {
  override operator fun invoke(it: Array<out Any?>): Any? {
    val enabled = it[0] as Boolean
    OverlayBus.sonido = enabled
    return OverlayBus.sonido
  }
}
