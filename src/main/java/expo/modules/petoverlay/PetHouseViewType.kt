/*
 * Each call returns the Kotlin reflection KType of PetHouseView, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetHouseViewType : Function0<KType> {
  override fun invoke(): KType = typeOf<PetHouseView>()
}
