package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null String, the same KType as PetHouseSpeciesType and 21.
 */
object PetHouseVariantType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
