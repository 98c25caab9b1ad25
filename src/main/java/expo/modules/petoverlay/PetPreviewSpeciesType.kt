/*
 * Yields the KType of a non-null String on each invocation.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetPreviewSpeciesType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
