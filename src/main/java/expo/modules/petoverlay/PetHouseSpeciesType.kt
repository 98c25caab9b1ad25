/*
 * Returns the KType of a non-null String, unlike String? elsewhere.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetHouseSpeciesType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
