package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String, while PetOverlayProp1Type19 through 21 are non-null String.
 */
object PetOverlayProp1Type1 : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
