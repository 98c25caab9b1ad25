package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null Int, the same KType as PetHouseColorType.
 */
object PetHouseSociabilityType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
