package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String, while PetHouseSpeciesType through 21 are non-null String.
 */
object PetHouseModoType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
