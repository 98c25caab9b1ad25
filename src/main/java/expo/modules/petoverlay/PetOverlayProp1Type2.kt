package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null Boolean, unlike the nullable PetOverlayProp1Type18.
 */
object PetOverlayProp1Type2 : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
