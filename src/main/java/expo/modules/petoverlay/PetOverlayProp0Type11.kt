package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Same KType as PetOverlayProp0Type10, but kept as its own object.
 */
object PetOverlayProp0Type11 : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
