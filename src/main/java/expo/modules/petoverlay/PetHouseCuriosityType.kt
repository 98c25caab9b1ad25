/*
 * Yields, when invoked, the reflected KType of a non-null Int.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetHouseCuriosityType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
