/*
 * Maps a JS animation name to PetAnimation and asks the overlay service to play it.
 */
package expo.modules.petoverlay

class PlayAnimationFunction : Function1<Array<out Any?>, Any?> {
  override operator fun invoke(it: Array<out Any?>): Any? {
    val anim = it[0] as String
    val durationMs = it[1] as Int?
    val animation = PetAnimation.fromJs(anim)
        ?: throw IllegalArgumentException("Animación desconocida: $anim")
    // A null duration stays null rather than zero; no service yields null.
    return OverlayBus.service?.playAnimation(animation, durationMs?.toLong())
  }
}
