package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String, the same KType as PetOverlayProp1Type14 and 15.
 */
object PetOverlayProp1Type16 : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
