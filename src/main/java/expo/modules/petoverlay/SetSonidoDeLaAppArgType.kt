/*
 * Each invocation yields the reflected KType for non-null Boolean, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SetSonidoDeLaAppArgType : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
