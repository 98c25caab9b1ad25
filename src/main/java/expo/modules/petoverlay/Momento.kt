package expo.modules.petoverlay

/** Qué hace cada uno en un cuadro del golpe. */
data class Momento(
  val fase: FaseDeGolpe,
  /** Pose del atacante en este cuadro. */
  val atacante: Float,
  /** Pose del defensor en este cuadro. */
  val defensor: Float,
  /** Si el cuadro está congelado. */
  val congelado: Boolean,
  /** 0..1 a lo largo de toda la transición. */
  val progreso: Float,
)
