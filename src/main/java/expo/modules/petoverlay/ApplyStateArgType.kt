/*
 * Each invocation yields the reflected KType for PetStateRecord, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ApplyStateArgType : Function0<KType> {
  override fun invoke(): KType = typeOf<PetStateRecord>()
}
