/*
 * Yields the KType of a nullable Boolean, so null stays representable.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetHouseMiraDerechaType : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean?>()
}
