/*
 * Each invocation yields the reflected KType for non-null Double, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetVelocidadArgType : Function0<KType> {
  override fun invoke(): KType = typeOf<Double>()
}
