package expo.modules.petoverlay

import kotlin.math.PI
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * Los sonidos de la ceremonia, en el tono de la voz de cada animal.
 */
object SonidoDeLaCeremonia {

    private const val SR = Sintetizador.MUESTRAS_POR_SEGUNDO

    /** Los momentos de la ceremonia que suenan. */
    enum class Momento { SE_DESHACE, SE_INCORPORA, REVELACION }

    /**
     * Las muestras de un momento, en la fundamental de la voz que corresponde
     * a la semilla (220 Hz si no hay voz).
     */
    fun muestras(momento: Momento, semilla: Int): FloatArray {
        val voz = LaVoz.de(semilla)
        // A seed with no voice falls back to 220 Hz.
        val fundamental = voz?.fundamental ?: 220f
        return when (momento) {
            Momento.SE_DESHACE -> seDeshace(fundamental)
            Momento.SE_INCORPORA -> seIncorpora(fundamental)
            Momento.REVELACION -> revelacion(fundamental)
        }
    }

    /**
     * Parciales que entran uno tras otro mientras el tono sube hasta la mitad
     * más: el cuerpo se deshace.
     */
    private fun seDeshace(f0: Float): FloatArray {
        val n = (SR * 1.4f).toInt()
        val parciales = floatArrayOf(1f, 1.5f, 2.25f, 3f, 4.5f)
        return FloatArray(n) { i ->
            val t = i / SR.toFloat()
            val k = i / n.toFloat()
            val f = f0 * (1f + 0.5f * k)
            var s = 0f
            for (h in parciales.indices) {
                // Partial h starts at k = 0.13h and reaches full level 0.4 later. The last one
                // starts at 0.52 and is full at 0.92.
                val entrada = ((k - 0.13f * h) / 0.4f).coerceIn(0f, 1f)
                s += sin(f * (2 * PI) * parciales[h] * t).toFloat() * entrada / (1f + h)
            }
            0.16f * s * envolvente(k, 0.08f, 0.45f)
        }
    }

    /** Cuatro tonos que entran escalonados y sostienen un acorde: se abrió una puerta. */
    private fun seIncorpora(f0: Float): FloatArray {
        val n = (SR * 1.7f).toInt()
        val tramos = floatArrayOf(1f, 1.25f, 1.5f, 2f)
        return FloatArray(n) { i ->
            val t = i / SR.toFloat()
            val k = i / n.toFloat()
            var s = 0f
            for (h in tramos.indices) {
                // Tone h enters at k = 0.11h and reaches full 0.35 later, so all four sound
                // together from k = 0.68.
                val entrada = ((k - 0.11f * h) / 0.35f).coerceIn(0f, 1f)
                val td = t.toDouble()
                // pequeña vibración de 5,5 Hz sobre el tono
                val vibrato = sin(2 * PI * 5.5 * td).toFloat() * 0.004f + 1f
                s += sin(f0 * (2 * PI) * tramos[h] * vibrato * td).toFloat() * entrada / (h + 1.4f)
            }
            0.22f * s * envolvente(k, 0.25f, 0.35f)
        }
    }

    /**
     * Parciales inarmónicos sobre la fundamental que se apagan, cada uno más
     * rápido que el anterior: una chispa en el tono del animal.
     */
    private fun revelacion(f0: Float): FloatArray {
        val n = (SR * 0.90f).toInt()
        val parciales = floatArrayOf(2f, 3.01f, 4.97f, 7.4f)
        return FloatArray(n) { i ->
            val t = i / SR.toFloat()
            val k = i / n.toFloat()
            var s = 0f
            for (h in parciales.indices) {
                // Decay rate is 3.0 + 2.6h per second: 3.0 for the lowest partial and 10.8 for the
                // highest.
                val caida = (-t * (3.0f + h * 2.6f)).let { kotlin.math.exp(it) }
                s += sin(f0 * (2 * PI) * parciales[h] * t).toFloat() * caida / (1f + h)
            }
            0.20f * s * envolvente(k, 0.012f, 0.6f)
        }
    }

    /** Abre, sostiene y apaga: nada entra ni sale de golpe. */
    private fun envolvente(k: Float, ataque: Float, caida: Float): Float = when {
        k < ataque -> k / ataque
        // Clamped so the gain stays within [0, 1].
        k > 1f - caida -> ((1f - k) / caida).coerceIn(0f, 1f)
        else -> 1f
    }
}
