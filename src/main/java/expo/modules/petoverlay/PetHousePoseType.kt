package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String, the same KType as PetHouseAmbienteType and 15.
 */
object PetHousePoseType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
