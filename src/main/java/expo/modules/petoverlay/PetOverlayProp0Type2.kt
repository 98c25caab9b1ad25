package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null String, identical in KType to PetOverlayProp0Type1 and PetOverlayProp0Type3.
 */
object PetOverlayProp0Type2 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
