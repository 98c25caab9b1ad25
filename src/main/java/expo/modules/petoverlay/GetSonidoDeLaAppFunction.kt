/*
 * Returns the sonidoDeLaApp flag currently held on OverlayBus, ignoring any arguments.
 */
package expo.modules.petoverlay

class GetSonidoDeLaAppFunction : Function1<Array<out Any?>, Any?> {
  override operator fun invoke(it: Array<out Any?>): Any? {
    return OverlayBus.sonidoDeLaApp
  }
}
