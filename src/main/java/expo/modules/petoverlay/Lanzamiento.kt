package expo.modules.petoverlay

/**
 * Lanzamientos: el vuelo de la mascota cuando se la tira.
 *
 * Es pura, no conoce el view.
 */
object Lanzamiento {
  /** Gravedad del vuelo. */
  const val GRAVEDAD = 14f

  /** Velocidad mínima para que soltarla cuente como lanzamiento. */
  const val UMBRAL = 3f

  /** Cuánto gira por segundo mientras vuela. */
  const val GIRO = 640f

  /** Cuánto tarda, en segundos, en volver después de soltarla. */
  const val REGRESO_S = 0.45f

  /** Cuánto tiene que pasarse del borde para contar como afuera. */
  const val MARGEN = 1.5f

  /**
   * Un paso del vuelo: avanza con la velocidad y la gravedad la
   * va curvando hacia abajo.
   */
  fun paso(
    v: Vuelo,
    dt: Float,
  ): Vuelo =
    Vuelo(
      x = v.x + v.vx * dt,
      y = v.y + v.vy * dt + 0.5f * GRAVEDAD * dt * dt,
      vx = v.vx,
      vy = v.vy + GRAVEDAD * dt,
      // Gira hacia el lado al que va.
      giro = v.giro + dt * GIRO * if (v.vx >= 0f) 1f else -1f,
    )

  /**
   * Cuánto lleva del regreso, de 0 a 1: arranca rápido y frena al llegar.
   */
  fun avanceDelRegreso(desdeQueSolto: Float): Float {
    val linea = (desdeQueSolto / REGRESO_S).coerceIn(0f, 1f)
    return 1f - (1f - linea) * (1f - linea)
  }

  /** Si la velocidad al soltarla pasa el [UMBRAL]. */
  fun esLanzamiento(
    vx: Float,
    vy: Float,
  ): Boolean = vx * vx + vy * vy > UMBRAL * UMBRAL

  /** Si ya salió por un costado o por abajo. */
  fun estaAfuera(
    x: Float,
    y: Float,
    ancho: Float,
    alto: Float,
  ): Boolean = x < -MARGEN || x > ancho + MARGEN || y > alto + MARGEN
}
