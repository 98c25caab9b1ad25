package expo.modules.petoverlay

/**
 * The pet's observed mood — a face label, not a stat.
 */
enum class PetMood {
  Neutral,
  Happy,
  Hungry,
  Tired,
  Bored,
  Angry,
  Curious,
  Sleeping;

  companion object {
    /** Case-insensitive lookup; unknown or missing names give Neutral. */
    fun fromJs(value: String?) = entries
      .firstOrNull { it.name.equals(value, ignoreCase = true) }
      ?: Neutral
  }
}
