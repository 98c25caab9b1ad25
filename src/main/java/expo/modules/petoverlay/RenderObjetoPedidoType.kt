/*
 * Returns the reflected KType of RenderDeObjeto.Pedido each time it is invoked.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object RenderObjetoPedidoType : () -> KType {
  override fun invoke()  : KType = typeOf<RenderDeObjeto.Pedido>()
}
