/*
 * Invoking it returns the KType of a non-null Boolean, without null.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetPreviewDeEspaldasType : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
