package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null String, unlike PetOverlayProp1Type22, which follows it.
 */
object PetOverlayProp1Type21 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
