/*
 * Each invocation yields the reflected KType for nullable Int, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SimularVisitaCuantasType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int?>()
}
