package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * A non-null Boolean, unlike the nullable PetHouseMiraDerechaType.
 */
object PetHouseCasaEnteraType : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
