/*
 * Stores the sonidoDeLaApp flag on OverlayBus and echoes back the value now stored.
 */
package expo.modules.petoverlay

class SetSonidoDeLaAppFunction : Function1<Array<out Any?>, Any?> {
  override operator fun invoke(it: Array<out Any?>): Any? {
    val enabled = it[0] as Boolean
    OverlayBus.sonidoDeLaApp = enabled
    return OverlayBus.sonidoDeLaApp
  }
}
