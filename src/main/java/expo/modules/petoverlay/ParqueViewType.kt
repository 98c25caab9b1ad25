/*
 * Each call returns the Kotlin reflection KType of ParqueView, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ParqueViewType : Function0<KType> {
  override fun invoke(): KType = typeOf<ParqueView>()
}
