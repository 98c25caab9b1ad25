package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null String, the same KType as PetOverlayProp1Type19 and 21.
 */
object PetOverlayProp1Type20 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
