/*
 * Returns the reflected KType of String each time it is invoked.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ActualizarAppUrlType : () -> KType {
  override fun invoke()  : KType = typeOf<String>()
}
