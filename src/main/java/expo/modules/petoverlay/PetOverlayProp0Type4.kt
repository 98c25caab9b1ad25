package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String, the same KType as PetOverlayProp0Type6, 8 and 9.
 */
object PetOverlayProp0Type4 : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
