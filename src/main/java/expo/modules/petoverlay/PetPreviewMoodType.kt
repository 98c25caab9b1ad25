package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null String, unlike the nullable PetPreviewEquipmentType that follows.
 */
object PetPreviewMoodType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
