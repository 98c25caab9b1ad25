/*
 * Returns the reflected KType of String each time it is invoked.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object RenderObjetoDibujoType : () -> KType {
  override fun invoke()  : KType = typeOf<String>()
}
