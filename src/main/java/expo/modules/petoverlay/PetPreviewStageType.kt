/*
 * Returns, when invoked, the reflected KType of a non-null String.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetPreviewStageType : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
