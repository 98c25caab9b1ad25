/*
 * Each invocation yields the reflected KType for non-null Int, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MostrarMonedasArgType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
