package expo.modules.petoverlay

/** Resumen de un toque del dueño sobre la mascota, ya procesado de los datos crudos del táctil. */
internal data class Gesto(
  val duracionMs: Long,
  val recorrido: Float,
  val idasYVueltas: Int,
  val velocidad: Float = 0f,
  /** Cuántos puntos seguidos estuvieron sobre la mascota. */
  val seguidos: Int,
  /** Qué tan apretado fue el toque. */
  val presion: Float = 1f,
  /** Si [presion] trae un valor que sirve. */
  val presionUtil: Boolean = false,
)
