/*
 * Returns, when invoked, the reflected Kotlin type for a non-null Boolean.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ParqueSeguirType : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
