package expo.modules.petoverlay

enum class PetGrowthStage {
  Baby,
  Child,
  Teen,
  Young,
  Adult,
  Senior,
  Elder;

  /** Escala global del cuerpo respecto del adulto. */
  val bodyScale: Float
    get() = when (this) {
      Baby -> .62f
      Child -> .72f
      Teen -> .84f
      Young -> .94f
      Adult -> 1f
      // Senior and Elder shrink slightly below adult size, while their heads grow back slightly.
      Senior -> .99f
      Elder -> .97f
    }

  /** Proporción de la cabeza: más grande en etapas tempranas. */
  val headRatio: Float
    get() = when (this) {
      Baby -> 1.18f
      Child -> 1.10f
      Teen -> 1.04f
      Young -> 1.01f
      Adult -> 1f
      Senior -> 1.01f
      Elder -> 1.03f
    }

  companion object {
    fun fromJs(value: String?): PetGrowthStage {
      // Null or blank gives Baby, but an unrecognized non-blank name gives Adult.
      if (value.isNullOrBlank()) return Baby
      return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Adult
    }
  }
}
