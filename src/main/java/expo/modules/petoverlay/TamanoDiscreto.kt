package expo.modules.petoverlay

import kotlin.ranges.coerceIn

/**
 * Cuándo la notificación se encoge y se queda a un lado sin molestar.
 *
 * Lo logra el cambio de tamaño cuando nadie la atendió por un rato. Esto es el criterio
 * puro, para poder probarlo sin la ventana de por medio:
 *  - Una atención reciente la mantiene a tamaño completo.
 *  - Pasado el periodo de calma, se encoge poco a poco hasta un tamaño discreto.
 *  - Sin ninguna atención registrada, queda en el tamaño discreto.
 */
object TamanoDiscreto {

    /** Cuánto tiempo sin atenderla antes de empezar a encogerla. */
    const val CALMA_MS = 5_000L

    /** Cuánto dura el encogimiento suave. */
    const val TRANSICION_MS = 260L

    /** A cuánto se asienta: 64 % de su tamaño de siempre. */
    const val ENCOGIDA = 0.64f

    /**
     * Multiplicador del tamaño: 1f completa, [ENCOGIDA] discreta. Interpola con curva
     * suave entre ambos al cumplirse la calma.
     */
    fun escala(ahora: Long, ultimaAtencion: Long): Float {
        // Zero or negative means no attention was ever recorded, so it stays discrete.
        if (ultimaAtencion <= 0L) return ENCOGIDA
        val desdeAtender = ahora - ultimaAtencion
        // An attention stamped after `ahora` keeps full size instead of shrinking.
        if (desdeAtender < 0) return 1f
        if (desdeAtender < CALMA_MS) return 1f
        // Example: 5_130 ms since attention gives t = 130 / 260 = 0.5, smoothed 0.5, scale 1 − 0.5
        // × 0.36 = 0.82. From 5_260 ms on, t stays at 1.
        val t = ((desdeAtender - CALMA_MS).toFloat() / TRANSICION_MS).coerceIn(0f, 1f)
        return 1f - suave(t) * (1f - ENCOGIDA)
    }

    /**
     * Si el instante cae entre la última atención y el fin de la calma más la transición.
     * Sin atención registrada, o ya asentada en el tamaño discreto, no entra.
     */
    fun estaEnMovimiento(ahora: Long, ultimaAtencion: Long): Boolean {
        if (ultimaAtencion <= 0L) return false
        val desde = ahora - ultimaAtencion
        // The end is exclusive. At 5_260 ms `escala` already returns ENCOGIDA, so it no longer
        // counts as moving.
        return desde in 0..<(CALMA_MS + TRANSICION_MS)
    }

    private fun suave(x: Float): Float {
        val t = x.coerceIn(0f, 1f)
        // Smoothstep: zero slope at 0 and 1, so the shrink starts and stops without a jump.
        return t * t * (3f - 2f * t)
    }
}
