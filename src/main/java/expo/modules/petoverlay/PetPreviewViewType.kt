/*
 * Each call returns the Kotlin reflection KType of PetPreviewView, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetPreviewViewType : Function0<KType> {
  override fun invoke(): KType = typeOf<PetPreviewView>()
}
