package expo.modules.petoverlay

/**
 * A dónde se mueve el centro de la escena cuando hay (o deja de haber)
 * un partido. Objetivo más lerp.
 */
object CentroDeEscena {

    /**
     * Dónde se para horizontalmente: el ancla si la hay; si no, en una
     * pelea el centro del ancho; si no, el origen del host.
     */
    fun deseado(anclaX: Float, hostX: Float, ancho: Float, esPelea: Boolean): Float =
        when {
            // NaN means there is no anchor. An anchor wins even during a fight.
            !anclaX.isNaN() -> anclaX
            esPelea -> ancho / 2f
            else -> hostX
        }

    /**
     * Dónde se para verticalmente: el ancla (o el origen del host si es
     * NaN), acotada a la franja del partido cuando lo hay. Horizontal es
     * [deseado].
     */
    fun deseadoY(anclaY: Float, hostY: Float, alto: Float, hayPartido: Boolean): Float {
        val ancla = if (anclaY.isNaN()) hostY else anclaY
        // A negative alto would make coerceIn's range inverted, which throws.
        if (!hayPartido || alto <= 0f) return ancla
        // With alto 1000, the centre is kept within 280..720.
        return ancla.coerceIn(TECHO_DEL_PARTIDO * alto, PISO_DEL_PARTIDO * alto)
    }

    /** Fracciones del alto entre las que se acota el centro durante un
        partido. */
    const val TECHO_DEL_PARTIDO = 0.28f
    const val PISO_DEL_PARTIDO = 0.72f

    /**
     * Fracción de la distancia al destino que se recorre en cada paso.
     */
    const val SUAVIZADO = 0.12f

    /** Un paso hacia [destino]. NaN → aterrizar de una. */
    fun acercar(actual: Float, destino: Float): Float =
        if (actual.isNaN()) destino else actual + (destino - actual) * SUAVIZADO
}
