/*
 * Adds routine to idle behaviour: which animation follows another, which gestures should not play
 * twice in a row, and how much the hour of day favours each animation. secuelaDe checks three
 * special cases before the fixed map, and null means nothing follows.
 */
package expo.modules.petoverlay

object PetRutina {
  private val SECUELAS: Map<PetAnimation, PetAnimation> = mapOf(
    PetAnimation.Sneezing to PetAnimation.ShakingOff,
    PetAnimation.Digging to PetAnimation.Sniffing,
    PetAnimation.Sniffing to PetAnimation.LookingAround,
    PetAnimation.Pouncing to PetAnimation.Playing,
    PetAnimation.Rolling to PetAnimation.ShakingOff,
    PetAnimation.Startled to PetAnimation.Alert,
    PetAnimation.Stretching to PetAnimation.Yawning,
    PetAnimation.Dancing to PetAnimation.Playing,
  )

  private val GESTOS_QUE_NO_SE_REPITEN: Set<PetAnimation> = setOf(
    PetAnimation.Sneezing,
    PetAnimation.Yawning,
    PetAnimation.Stretching,
    PetAnimation.ShakingOff,
    PetAnimation.Scratching,
    PetAnimation.Rolling,
    PetAnimation.Pouncing,
    PetAnimation.Startled,
    PetAnimation.Dancing,
    PetAnimation.Zoomies,
  )

  const val PROBABILIDAD = 0.66f

  fun secuelaDe(anterior: PetAnimation, state: PetVisualState): PetAnimation? {
    return when (anterior) {
      PetAnimation.Sleeping -> PetAnimation.Stretching
      PetAnimation.Zoomies -> if (state.energy < 45) PetAnimation.Sitting else PetAnimation.Idle
      // After Yawning, a tired pet (energy under 35) sits; otherwise nothing follows.
      PetAnimation.Yawning -> if (state.energy < 35) PetAnimation.Sitting else null
      else -> SECUELAS[anterior]
    }
  }

  /**
   * True only for an identical pair whose animation is in the no-repeat set, so Idle after Idle is
   * allowed.
   */
  fun esRepeticionMolesta(anterior: PetAnimation, proxima: PetAnimation): Boolean =
    anterior == proxima && proxima in GESTOS_QUE_NO_SE_REPITEN

  fun pesoPorHora(animation: PetAnimation, hora: Int): Float {
    // Wraps any integer into 0..23, negatives included: −1 gives 23 and 25 gives 1.
    val h = ((hora % 24) + 24) % 24
    return when {
      h in 6..9 -> when (animation) {
        PetAnimation.Stretching, PetAnimation.Yawning -> 2.6f
        PetAnimation.Sniffing, PetAnimation.Preening -> 1.6f
        PetAnimation.Zoomies, PetAnimation.Dancing -> 0.5f
        else -> 1.0f
      }
      h in 12..15 -> when (animation) {
        PetAnimation.Basking -> 3.2f
        PetAnimation.Preening -> 1.5f
        PetAnimation.Zoomies -> 0.6f
        else -> 1.0f
      }
      h in 17..21 -> when (animation) {
        PetAnimation.Zoomies, PetAnimation.ChasingTail -> 2.4f
        PetAnimation.Pouncing, PetAnimation.Playing -> 1.8f
        PetAnimation.Dancing -> 1.6f
        PetAnimation.Basking -> 0.3f
        else -> 1.0f
      }
      // Remaining hours.
      else -> when (animation) {
        PetAnimation.Yawning, PetAnimation.Cuddling -> 2.0f
        PetAnimation.Preening -> 2.0f
        PetAnimation.Zoomies, PetAnimation.Dancing, PetAnimation.ChasingTail -> 0.3f
        PetAnimation.Basking -> 0.2f
        else -> 0.8f
      }
    }
  }
}
