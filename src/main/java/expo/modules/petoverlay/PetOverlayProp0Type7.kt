package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null String, unlike the nullable PetOverlayProp0Type8 that follows.
 */
object PetOverlayProp0Type7 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
