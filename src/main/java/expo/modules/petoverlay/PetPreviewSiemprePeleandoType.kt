package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Same KType as PetPreviewDeEspaldasType, but kept as its own object.
 */
object PetPreviewSiemprePeleandoType : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
