/*
 * Returns the KType of String?, keeping nullability as typeOf records it.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetPreviewGenomaType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
