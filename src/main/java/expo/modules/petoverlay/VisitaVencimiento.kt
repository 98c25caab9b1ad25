package expo.modules.petoverlay

/**
 * Plazo de respaldo para la visita: lo que le falta de recorrido a la
 * velocidad dada, más un margen, con un techo.
 */
internal object VisitaVencimiento {

    /** Margen sobre el recorrido, en segundos. */
    internal const val MARGEN_S = 12f

    /** El techo del plazo, en segundos. */
    internal const val MAXIMO_S = 300f

    /**
     * Milisegundos que le quedan a la caminata, más el margen y acotado al
     * techo. Un tiempo o una velocidad no válidos caen a valores seguros.
     */
    fun plazoMs(secondsLeft: Float, velocidad: Float): Long {
        // The 0.05 floor keeps the walk time at most 20 times secondsLeft.
        val vel = if (velocidad.isFinite() && velocidad > 0f) velocidad.coerceAtLeast(0.05f) else 1f
        val seconds = if (secondsLeft.isFinite() && secondsLeft > 0f) secondsLeft else 0f
        // Example: 30 s at 0.5 gives 60 + 12 = 72 s, or 72000 ms. With nothing left it is still
        // 12000.
        val recorrido = seconds / vel + MARGEN_S
        return (recorrido.coerceAtMost(MAXIMO_S) * 1000f).toLong()
    }
}
