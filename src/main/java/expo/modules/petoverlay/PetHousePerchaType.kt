/*
 * Returns the reflected KType of String?, a String that may be null.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetHousePerchaType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
