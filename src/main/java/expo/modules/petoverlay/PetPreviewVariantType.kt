package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null String, identical in KType to PetPreviewSpeciesType and PetPreviewStageType.
 */
object PetPreviewVariantType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
