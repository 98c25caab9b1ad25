/*
 * Each invocation yields the reflected KType for non-null String, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SimularVisitaKindType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
