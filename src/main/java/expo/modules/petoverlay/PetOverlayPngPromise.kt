package expo.modules.petoverlay

import expo.modules.kotlin.Promise

class PetOverlayPngPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(parameters: Array<Any?>, promise: Promise) {
      // Branch used when the single argument is itself the promise: it is handed to the body as the request.
      val it = (promise as Any) as RenderDeGenoma.Pedido
          RenderDeGenoma.png(it)
    }
}
