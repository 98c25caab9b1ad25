package expo.modules.petoverlay

import expo.modules.kotlin.Promise

class PetOverlayPngPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(parameters: Array<Any?>, promise: Promise) {
      // Branch used when the promise comes after the request: the PNG settles it.
      val it = parameters[0] as RenderDeGenoma.Pedido
          promise.resolve(RenderDeGenoma.png(it))
    }
}
