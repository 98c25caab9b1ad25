/*
 * Yields the reflected KType of a nullable String on each call.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetPreviewEquipmentType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
