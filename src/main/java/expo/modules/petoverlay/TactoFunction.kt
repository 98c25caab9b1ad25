/*
 * Ignores its argument array and returns OverlayBus.tacto, typed as nullable Any.
 */
package expo.modules.petoverlay

class TactoFunction : Function1<Array<out Any?>, Any?> {
  override fun invoke(p1: Array<out Any?>): Any? = OverlayBus.tacto
}
