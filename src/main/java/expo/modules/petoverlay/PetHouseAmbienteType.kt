/*
 * Yields the KType of a nullable String, distinct from plain String.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetHouseAmbienteType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
