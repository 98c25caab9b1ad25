/*
 * Returns the reflected KType of RenderDeGenoma.Pedido each time it is invoked.
 */
package expo.modules.petoverlay

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PetOverlayPedidoType5 : () -> KType {
  override fun invoke()  : KType = typeOf<RenderDeGenoma.Pedido>()
}
