package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null Int, the same KType as PetHouseSatietyType through 13.
 */
object PetHouseEnergyType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
