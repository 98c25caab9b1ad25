/*
 * Each invocation yields the reflected KType for SyncConfigRecord, built with typeOf.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ConfigurarSyncArgType : Function0<KType> {
  override fun invoke(): KType = typeOf<SyncConfigRecord>()
}
