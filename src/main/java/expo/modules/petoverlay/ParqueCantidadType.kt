/*
 * Returns, when invoked, the reflected Kotlin type for a non-null Int.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ParqueCantidadType : Function0<KType> {
  override fun invoke(): KType = typeOf<Int>()
}
