/*
 * Resolves the promise it holds with true each time it is invoked.
 */
package expo.modules.petoverlay

import expo.modules.kotlin.Promise

class PetOverlayResolveTrue(private val promise: Promise) : () -> Unit {
  override fun invoke() {
      promise.resolve(true)
    }
}
