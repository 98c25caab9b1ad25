/*
 * Invoking it returns typeOf for Int, a non-null integer KType.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetHouseSatietyType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
