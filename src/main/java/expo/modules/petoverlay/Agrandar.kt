package expo.modules.petoverlay

/**
 * El agrandamiento: una foto crece hasta ocupar la casa por un rato y vuelve.
 *
 * Entrar (300 ms), quedarse grande, y salir (300 ms). El zoom va de 0 (chiquito)
 * a 1 (ocupando toda la casa).
 */
object Agrandar {
  const val UN_RATO_MS = 15_000L
  const val ANIMACION_MS = 300L

  /**
   * This is true only once the exit animation has ended. A desde of 0 means the zoom never
   * started.
   */
  fun termino(ahora: Long, desde: Long, hasta: Long): Boolean = desde != 0L && ahora >= hasta + ANIMACION_MS

  /** 0..1: qué tan grande se ve. 0 chiquito, 1 ocupando la casa. Suavizado. */
  fun zoom(ahora: Long, desde: Long, hasta: Long): Float {
    if (desde == 0L) return 0f
    if (ahora < desde) return 0f
    // For example, with desde 1000 and ahora 1150, t is 0.5 and the zoom is 0.5.
    val t = (ahora - desde).toFloat() / ANIMACION_MS
    if (t < 1f) return suave(t) // entrando
    if (ahora < hasta) return 1f // grande
    val s = (ahora - hasta).toFloat() / ANIMACION_MS
    if (s < 1f) return 1f - suave(s) // volviendo
    return 0f
  }

  /** ¿Está del todo agrandado en este momento? */
  fun tocaElAgrandado(ahora: Long, desde: Long, hasta: Long): Boolean = zoom(ahora, desde, hasta) >= 1f

  /** Desde dónde crece el agrandado: dos columnas por dos filas. */
  fun origen(indice: Int, zoom: Float): Pair<Float, Float> {
    // Index 0..3 picks a quadrant: index 3 grows from (0.5, 0.5). The offset shrinks to 0 as the
    // zoom reaches 1.
    val gx = (indice % 2) * 0.5f
    val gy = (indice / 2) * 0.5f
    val retirada = 1f - zoom
    return (gx * retirada) to (gy * retirada)
  }

  private fun suave(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    // Smoothstep 3x²−2x³ has zero slope at both ends, so growth starts and stops gently.
    return x * x * (3f - 2f * x)
  }

  /** Zoom → escala: de la mitad (zoom 0) al tamaño entero (zoom 1). */
  fun escala(zoom: Float): Float = 0.5f + 0.5f * zoom
}
