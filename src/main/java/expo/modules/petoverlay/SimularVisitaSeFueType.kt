/*
 * Each invocation yields the reflected KType for nullable Boolean, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SimularVisitaSeFueType : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean?>()
}
