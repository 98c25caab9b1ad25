/*
 * Returns the reflected KType of the Expo Promise type each time it is invoked.
 */
package expo.modules.petoverlay

import expo.modules.kotlin.Promise

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object EntrarALaCasaCaminandoPromiseType : () -> KType {
  override fun invoke()  : KType = typeOf<Promise>()
}
