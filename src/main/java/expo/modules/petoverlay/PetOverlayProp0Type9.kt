package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Nullable String, matching PetOverlayProp0Type12 in KType equality.
 */
object PetOverlayProp0Type9 : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
