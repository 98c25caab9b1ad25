package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null Int, matching PetHouseEnergyType through 13 in KType.
 */
object PetHouseColorType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
