/*
 * Yields the KType of a nullable String through typeOf on each call.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetHousePeloType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
