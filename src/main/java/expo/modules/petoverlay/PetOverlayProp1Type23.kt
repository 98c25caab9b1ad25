package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null Int, matching PetOverlayProp1Type10 through 13 in KType.
 */
object PetOverlayProp1Type23 : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
