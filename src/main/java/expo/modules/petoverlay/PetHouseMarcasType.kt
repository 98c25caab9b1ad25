/*
 * Returns, when invoked, the reflected KType of a nullable String.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetHouseMarcasType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
