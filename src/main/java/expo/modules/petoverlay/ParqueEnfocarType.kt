/*
 * Returns, when invoked, the reflected Kotlin type for a nullable String.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ParqueEnfocarType : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
