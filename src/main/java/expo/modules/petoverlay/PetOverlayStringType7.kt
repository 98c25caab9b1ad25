package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the KType of the non-null String.
 */
object PetOverlayStringType7 : () -> KType {
  override fun invoke()  : KType = typeOf<String>()
}
