/*
 * Yields the reflected KType of a non-null Double on each invocation.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetHouseSemillaDeVozType : Function0<KType> {
  override fun invoke(): KType = typeOf<Double>()
}
