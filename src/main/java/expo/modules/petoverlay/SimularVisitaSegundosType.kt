/*
 * Each invocation yields the reflected KType for nullable Double, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SimularVisitaSegundosType : Function0<KType> {
  override fun invoke(): KType = typeOf<Double?>()
}
