package expo.modules.petoverlay

/**
 * Agarres que la pantalla dejó tirados.
 *
 * Si la escena se calla más de un segundo seguido sin un solo dibujo, o ya no
 * hay escena, lo que hubiera agarrado se suelta solo.
 */
internal object AgarresHuerfanos {

  /** Cuánto puede callarse la escena antes de dar los agarres por muertos. */
  const val SIN_DIBUJO_MS = 1_000L

  /**
   * ¿Hay que cerrar esos agarres ahora?
   *
   * @param ahora el momento de este chequeo.
   * @param ultimoDibujo el último momento en que la escena avisó que estaba
   *   dibujando, o 0 si todavía no avisó nunca.
   * @param hayEscena si hay una escena viva.
   */
  fun hayQueCerrarlas(
    ahora: Long,
    ultimoDibujo: Long,
    hayEscena: Boolean,
  ): Boolean {
    // With no scene, grabs are closed whatever the timing.
    if (!hayEscena) return true
    // Nunca avisó: se espera a que dibuje antes de juzgar.
    if (ultimoDibujo <= 0L) return false
    val callada = ahora - ultimoDibujo
    // Un reloj que va para atrás no cuenta como silencio.
    if (callada < 0L) return false
    // The check is strictly greater. With the last draw at 5000 ms, 6000 keeps the grabs and 6001
    // closes them.
    return callada > SIN_DIBUJO_MS
  }
}
