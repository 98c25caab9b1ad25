package expo.modules.petoverlay

import kotlin.math.min

/**
 * Traduce cada intención en un patrón para el vibrador.
 */
object Vibracion {

    /** Lo más fuerte que llega a pedir un toque. */
    const val MAS_FUERTE = 180

    /** Duración máxima de un toque, en ms. */
    const val MAXIMO_MS = 420L

    /** Un patrón listo para el vibrador: tiempos en ms y amplitud por escalón (0 = pausa). */
    data class Patron(val tiempos: LongArray, val fuerzas: IntArray) {
        /**
         * Includes the leading 0 and every pause.
         */
        val duracionMs: Long get() = tiempos.sum()

        /**
         * A data class would compare arrays by reference. Comparing contents makes equal patterns
         * equal, and hashCode matches.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Patron) return false
            return tiempos.contentEquals(other.tiempos) && fuerzas.contentEquals(other.fuerzas)
        }

        override fun hashCode(): Int = tiempos.contentHashCode() * 31 + fuerzas.contentHashCode()
    }

    /**
     * Arma el patrón. La voz de la especie pinta el toque: una voz más grave da pulsos más
     * largos y más fuertes. Las intenciones sin patrón propio salen de su frase.
     */
    fun patronDe(intencion: Intencion, semilla: Int = 0): Patron {
        val registro = LaVoz.de(semilla)
        // Sin voz conocida se toma un registro intermedio.
        val grueso = registro?.let { 1f - (it.fundamental - 520f) / 780f } ?: 0.5f
        // Grueso 0 to 1 maps to 0.8 to 1.3; grueso 0.5 gives 1.05.
        val escala = 0.8f + 0.5f * grueso
        // Grueso 1 reaches MAS_FUERTE (180). Grueso 0.5 gives 154, and suave 69.
        val fuerte = (MAS_FUERTE * (0.72f + 0.28f * grueso)).toInt()
        val suave = (fuerte * 0.45f).toInt()

        // Keeps every scaled step at least 1 ms. The leading 0L is not scaled.
        fun tiempo(base: Long) = (base * escala).toLong().coerceAtLeast(1)

        // Each pattern keeps timings and amplitudes the same length, which createWaveform
        // requires.
        return when (intencion) {
            Intencion.Saludo -> Patron(
                longArrayOf(0L, tiempo(35), tiempo(70), tiempo(35)),
                intArrayOf(0, fuerte, 0, fuerte),
            )
            Intencion.Pregunta -> Patron(
                longArrayOf(0L, tiempo(30), tiempo(60), tiempo(70)),
                intArrayOf(0, suave, 0, fuerte),
            )
            Intencion.Mimo -> Patron(
                longArrayOf(0L, tiempo(90), tiempo(40), tiempo(140)),
                intArrayOf(0, suave, 0, (suave * 0.7f).toInt()),
            )
            Intencion.Susto -> Patron(
                longArrayOf(0L, tiempo(55)),
                intArrayOf(0, fuerte),
            )
            Intencion.Alegria -> Patron(
                longArrayOf(0L, tiempo(28), tiempo(45), tiempo(28), tiempo(45), tiempo(45)),
                intArrayOf(0, suave, 0, (fuerte * 0.8f).toInt(), 0, fuerte),
            )
            Intencion.Queja -> Patron(
                longArrayOf(0L, tiempo(80), tiempo(50), tiempo(110)),
                intArrayOf(0, (fuerte * 0.7f).toInt(), 0, (suave * 0.5f).toInt()),
            )
            else -> derivadoDeLaFrase(intencion, ::tiempo, fuerte, suave)
        }
    }

    /**
     * Sale de las sílabas de la frase de la intención: cada sílaba es un pulso cuya fuerza
     * depende del volumen y del aire, seguido de su silencio si lo tiene. Si la frase pasa de
     * 320 ms, se encoge el ritmo entero.
     */
    private fun derivadoDeLaFrase(
        intencion: Intencion, t: (Long) -> Long, fuerte: Int, suave: Int,
    ): Patron {
        val frase = Lenguaje.decir(intencion)
        val ritmo = frase.sumOf { it.duracionMs + it.silencioMs }
        // Example: a 640 ms phrase gives m = 0.5. An empty phrase divides by 0 and yields
        // Infinity, so m is 1. Scaling by `t` afterwards can push the total past 320 ms.
        val m = min(1f, 320f / ritmo)
        val tiempos = mutableListOf<Long>()
        val fuerzas = mutableListOf<Int>()
        tiempos.add(0L); fuerzas.add(0)
        for (silaba in frase) {
            // Volumen 1 with aire 0 gives `fuerte`, and volumen 0 gives `suave`. Full aire halves
            // the span above `suave`.
            tiempos.add(t((silaba.duracionMs * m).toLong())); fuerzas.add((suave + (fuerte - suave) * silaba.volumen * (1f - silaba.aire * 0.5f)).toInt())
            // Silence is added only when positive, so no zero-length off steps.
            if (silaba.silencioMs > 0) { tiempos.add(t((silaba.silencioMs * m).toLong())); fuerzas.add(0) }
        }
        return Patron(tiempos.toLongArray(), fuerzas.toIntArray())
    }
}
