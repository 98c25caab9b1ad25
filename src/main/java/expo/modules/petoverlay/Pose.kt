package expo.modules.petoverlay

/**
 * Multiplicadores de una pose: aplastamiento, salto, inclinación de la
 * cabeza, rotación y corrimiento horizontal.
 *
 * dx es el paso real, en píxeles.
 */
data class Pose(
  val squash: Float = 1f,
  val hop: Float = 0f,
  val headTilt: Float = 0f,
  val rotacion: Float = 0f,
  /** Corrimiento horizontal del paso, en px. */
  val dx: Float = 0f,
)
