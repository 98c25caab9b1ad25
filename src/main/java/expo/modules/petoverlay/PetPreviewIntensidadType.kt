/*
 * Yields, when invoked, the reflected KType of a non-null Double.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetPreviewIntensidadType : Function0<KType> {
  override fun invoke(): KType = typeOf<Double>()
}
