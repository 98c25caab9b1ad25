package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String, matching PetPreviewGenomaType in KType equality.
 */
object PetPreviewPreciadosType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
