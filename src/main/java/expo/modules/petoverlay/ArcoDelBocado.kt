package expo.modules.petoverlay

/**
 * La curva del bocado desde la bandeja hasta la casa.
 *
 * Pura: el tiempo [t] va de 0 a 1 y no toca el reloj. Probada sin teléfono.
 */
object ArcoDelBocado {

  /** Duración del vuelo, en ms. */
  const val DURACION_MS = 300L

  /** Duración del vuelo en la casa, en ms. */
  const val DURACION_EN_LA_CASA_MS = 480L

  /** Qué tan alto sale el arco, como fracción de la distancia. */
  const val COMBA = 0.26f

  /** Cuánto se achica a lo largo del vuelo. */
  const val ACHIQUE = 0.45f

  /** Curva suave (ease-out): arranca vivo y afloja al llegar. */
  fun suavizado(t: Float): Float = 1f - (1f - t.coerceIn(0f, 1f)).let { it * it }

  /** Posición del bocado en el instante [t] (0→1). */
  fun x(t: Float, desdeX: Float, hastaX: Float): Float = desdeX + (hastaX - desdeX) * t

  fun y(t: Float, desdeY: Float, hastaY: Float, distancia: Float): Float {
    val recto = desdeY + (hastaY - desdeY) * t
    // The term 4t(1−t) peaks at 1 when t is 0.5. With a distance of 100 the arc rises 26 px above
    // the straight line. The subtraction is upward because screen y grows downward.
    return recto - COMBA * distancia * 4f * t * (1f - t)
  }

  /** Tamaño del bocado: lleno al salir, más chico al llegar. */
  fun escala(t: Float): Float = 1f - ACHIQUE * t

  /** Se desvanece recién en el último tramo. */
  fun opacidad(t: Float): Float = if (t < 0.8f) 1f else (1f - t) / 0.2f
}
