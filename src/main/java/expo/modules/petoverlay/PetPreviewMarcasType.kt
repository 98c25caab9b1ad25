package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String, the same KType as PetPreviewPeloType, 8 and 9.
 */
object PetPreviewMarcasType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
