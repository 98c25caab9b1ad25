package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the non-null String KType; this object keeps no state.
 */
object PetOverlayStringTypeWithPromise1 : () -> KType {
  override fun invoke()  : KType = typeOf<String>()
}
