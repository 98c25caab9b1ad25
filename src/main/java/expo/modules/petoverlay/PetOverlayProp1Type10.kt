package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null Int, the same KType as PetOverlayProp1Type11 through 13.
 */
object PetOverlayProp1Type10 : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
