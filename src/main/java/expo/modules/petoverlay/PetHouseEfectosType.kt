/*
 * Invoking it returns the KType of String?, nullable as typeOf records it.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetHouseEfectosType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
