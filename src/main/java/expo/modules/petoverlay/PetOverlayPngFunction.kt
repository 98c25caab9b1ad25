/*
 * Casts the first argument to RenderDeGenoma.Pedido and returns RenderDeGenoma.png's result, so an
 * empty array or another type throws.
 */
package expo.modules.petoverlay

class PetOverlayPngFunction : (Array<Any?>) -> Any? {
  override fun invoke(parameters: Array<Any?>) : Any? {
          return RenderDeGenoma.png(parameters[0] as RenderDeGenoma.Pedido)
    }
}
