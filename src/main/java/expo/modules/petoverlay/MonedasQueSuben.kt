package expo.modules.petoverlay

/**
 * Las monedas que salen de la BOCA del héroe cuando suman, no de la cabeza.
 */
object MonedasQueSuben {

  /** Cuántas se dibujan como máximo. */
  const val CUANTAS_MAXIMO = 5

  /** Cuánto dura la animación entera. */
  const val DURACION_MS = 600L

  /** Una moneda afuera, lista para pintarse. */
  data class Moneda(
    val x: Float,
    val y: Float,
    val radio: Float,
    /** 0..255. */
    val alfa: Int,
  )

  fun avance(
    desdeMs: Long,
    ahoraMs: Long,
  ): Float = (ahoraMs - desdeMs).toFloat() / DURACION_MS

  /**
   * Dónde está cada moneda ahora, a partir de dónde salen.
   *
   * Sale rápido y frena: el movimiento grande al principio y suave al final. Arrancan
   * escalonadas para no verse pegotes, todas cerca de la boca.
   *
   * @param bocaX, bocaY dónde está la boca del héroe.
   * @param u unidad de tamaño con la que se escalan distancias y radio.
   */
  fun cuadro(
    avance: Float,
    cuantas: Int,
    bocaX: Float,
    bocaY: Float,
    u: Float,
  ): List<Moneda> {
    // Outside 0..1 nothing is drawn.
    if (avance < 0f || avance > 1f || cuantas <= 0) return emptyList()
    val total = cuantas.coerceAtMost(CUANTAS_MAXIMO)
    // With the cap of 5, the last coin starts at 4 × 0.13 = 0.52 of the run.
    val demora = 0.13f
    return List(total) { i ->
      // Cada una arranca un poco después; así no salen todas pegadas.
      val local = ((avance - i * demora) / (1f - i * demora)).coerceIn(0f, 1f)
      // Before its own start the coin is left out, so early on fewer than total coins are drawn.
      if (local <= 0f) return@List null
      val ida = 1f - (1f - local) * (1f - local)
      // Se abren en abanico, una a cada lado, para que no tapen a las de al lado.
      val lado = if (i % 2 == 0) 1f else -1f
      Moneda(
        x = bocaX + ((i + 1) / 2) * 4.6f * u * lado * ida,
        y = bocaY - 26f * u * ida, // sube
        radio = 3.2f * u,
        alfa = ((entraYSeVa(local)) * 255f).toInt().coerceIn(0, 255),
      )
    }.filterNotNull()
  }

  /** Aparecen rápido y se desvanecen hacia el final, para no quedarse estorbando. */
  private fun entraYSeVa(t: Float): Float = when {
    t < 0.12f -> t / 0.12f
    t > 0.65f -> (1f - t) / 0.35f
    else -> 1f
  }
}
