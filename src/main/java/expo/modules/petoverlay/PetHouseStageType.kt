package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null String, unlike PetHouseMarcasType, which follows it.
 */
object PetHouseStageType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
