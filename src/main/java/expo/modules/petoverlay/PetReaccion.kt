/*
 * Picks the animation the pet plays in reply to a tap, a stroke or a challenge, from its visual
 * state. For taps and strokes it also uses the vertical touch position, clamped to 0 at the top
 * and 1 at the bottom. Each function checks its cases in a fixed priority, so earlier cases win:
 * sleeping, then hunger, then state checks, then position.
 */
package expo.modules.petoverlay

object PetReaccion {
  private const val CABEZA = 0.45f
  private const val COLA = 0.72f
  private const val SUELTA_MS = 1500L

  const val INSISTENCIA = 3
  const val HAMBRE_URGENTE = 25
  const val BIENESTAR_BAJO = 30

  /**
   * Example: an awake, fed pet with wellbeing 30 or more gets one tap at y = 0.8 with courage 50.
   * It passes the earlier checks, lands in the tail band and gives ChasingTail.
   */
  fun alToque(state: PetVisualState, dondeY: Float, toquesSeguidos: Int = 1): PetAnimation {
    val y = dondeY.coerceIn(0f, 1f)

    if (state.mood == PetMood.Sleeping) {
      return when {
        toquesSeguidos == 1 -> PetAnimation.Startled
        // While sleeping, the first tap startles, the second yawns, and the third and later ones
        // stretch; a count of 0 or less also gives Yawning.
        toquesSeguidos < INSISTENCIA -> PetAnimation.Yawning
        else -> PetAnimation.Stretching
      }
    }

    if (state.satiety <= HAMBRE_URGENTE || state.mood == PetMood.Hungry) {
      return PetAnimation.RequestingFood
    }

    if (toquesSeguidos >= INSISTENCIA) {
      return when {
        state.patience < 35 -> PetAnimation.Wary
        state.energy > 55 && state.competitiveness > 55 -> PetAnimation.Zoomies
        state.sociability > 55 -> PetAnimation.Dancing
        else -> PetAnimation.ShakingOff
      }
    }

    if (state.wellbeing < BIENESTAR_BAJO) {
      return PetAnimation.Cuddling
    }

    return when {
      // Position bands: below 0.45 is the head, above 0.72 the tail, and the rest the middle.
      y < CABEZA -> PetAnimation.BeingPetted
      y > COLA -> when {
        state.courage < 45 -> PetAnimation.Startled
        else -> PetAnimation.ChasingTail
      }
      state.energy > 45 -> PetAnimation.Playing
      else -> PetAnimation.Preening
    }
  }

  fun duracionMs(animacion: PetAnimation): Long {
    // An animation with a natural length is converted to milliseconds, truncated, so 1.3 s gives
    // 1300; any other lasts 1500 ms.
    val segundos = PetPose.duracionNatural(animacion) ?: return SUELTA_MS
    return (segundos * 1000f).toLong()
  }

  fun aLaCaricia(state: PetVisualState, dondeY: Float): PetAnimation {
    val y = dondeY.coerceIn(0f, 1f)

    if (state.mood == PetMood.Sleeping) {
      return PetAnimation.Startled
    }

    if (state.satiety <= HAMBRE_URGENTE || state.mood == PetMood.Hungry) {
      return PetAnimation.RequestingFood
    }

    if (state.courage < 30 && state.wellbeing < BIENESTAR_BAJO) {
      return PetAnimation.Wary
    }

    return when {
      y < CABEZA -> PetAnimation.BeingPetted
      y > COLA -> when {
        state.courage < 45 -> PetAnimation.Startled
        else -> PetAnimation.ChasingTail
      }
      state.kindness > 50 || state.wellbeing > 65 -> PetAnimation.Cuddling
      else -> PetAnimation.BeingPetted
    }
  }

  fun alReto(state: PetVisualState): PetAnimation = when {
    state.mood == PetMood.Sleeping -> PetAnimation.Startled
    state.courage < 35 -> PetAnimation.Wary
    state.courage > 60 && state.patience < 45 -> PetAnimation.Alert
    else -> PetAnimation.Corrected
  }

  fun pideDespertar(state: PetVisualState, toquesSeguidos: Int): Boolean =
    state.mood == PetMood.Sleeping && toquesSeguidos >= INSISTENCIA
}
