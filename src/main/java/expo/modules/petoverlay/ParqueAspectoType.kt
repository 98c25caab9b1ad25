/*
 * Returns, when invoked, the reflected Kotlin type of a nullable String-keyed map.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ParqueAspectoType : Function0<KType> {
  override fun invoke(): KType = typeOf<Map<String, Any?>?>()
}
