/*
 * Lists the animations the pet can play, with a lookup from text to an entry by name, ignoring
 * case.
 */
package expo.modules.petoverlay

enum class PetAnimation {
  Idle,
  Walking,
  Sitting,
  WatchingScreen,
  Sleeping,
  LookingAround,
  RequestingAttention,
  RequestingFood,
  Playing,
  Eating,
  BeingPetted,
  Praised,
  Corrected,
  Wary,
  Arriving,
  Greeting,
  Talking,
  Scuffling,
  Hugging,
  Grooming,
  Leaving,
  Stretching,
  Yawning,
  Scratching,
  ShakingOff,
  Sneezing,
  Zoomies,
  Pouncing,
  Rolling,
  Sniffing,
  Digging,
  Startled,
  Dancing,
  ChasingTail,
  Hiccup,
  Stumbling,
  Preening,
  Peeking,
  Basking,
  Cuddling,
  Alert,
  Kicking,
  Blocking,
  Volleying;

  companion object {
    /**
     * Null or unmatched text gives null, so the caller chooses the fallback; "zoomies" yields
     * Zoomies.
     */
    fun fromJs(value: String?): PetAnimation? = entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
  }
}
