package expo.modules.petoverlay

/**
 * Dónde va la mascota revoleada: posición y velocidad en tamaños de mascota (por segundo), y
 * cuánto giró, en grados. [Lanzamiento.paso] da el siguiente.
 */
data class Vuelo(
  val x: Float,
  val y: Float,
  val vx: Float,
  val vy: Float,
  val giro: Float,
)
