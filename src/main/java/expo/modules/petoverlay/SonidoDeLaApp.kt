package expo.modules.petoverlay

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Sonido de la aplicación, no del animal.
 *
 * Tono único, envolvente suave, un armónico tenue y sin voz encima: no pasa
 * por la voz del pet.
 */
object SonidoDeLaApp {

    private const val SR = Sintetizador.MUESTRAS_POR_SEGUNDO

    /** Los gestos de la app que suenan. */
    enum class Gesto { TOQUE, MONEDA, COMPRA, DESBLOQUEO }

    /**
     * Case-insensitive: "Moneda" and "MONEDA" both match. Any other name gives null.
     */
    fun gestoDe(nombre: String): Gesto? = when (nombre.lowercase()) {
        "toque" -> Gesto.TOQUE
        "moneda" -> Gesto.MONEDA
        "compra" -> Gesto.COMPRA
        "desbloqueo" -> Gesto.DESBLOQUEO
        else -> null
    }

    fun muestras(gesto: Gesto): FloatArray = when (gesto) {
        Gesto.TOQUE -> toque()
        Gesto.MONEDA -> moneda()
        Gesto.COMPRA -> compra()
        Gesto.DESBLOQUEO -> desbloqueo()
    }

    /** Un seno corto con su octava apenas audible. */
    private fun toque(): FloatArray {
        // 0.07 × 22050 = 1543.5, truncated to 1543 samples.
        val n = (SR * 0.07f).toInt()
        return FloatArray(n) { i ->
            val t = i / SR.toFloat()
            val k = i / n.toFloat()
            val f = 660f
            val onda = sin(2f * PI.toFloat() * f * t) + 0.35f * sin(2f * PI.toFloat() * f * 2f * t)
            // The peak stays below 0.5 × 1.35 = 0.675. exp(−14k) has fallen to about e^−14 by the
            // end.
            0.5f * onda * exp(-14f * k) * bordes(k)
        }
    }

    /** Dos notas que suben: algo entró en el monedero. */
    private fun moneda(): FloatArray = pegar(
        nota(1567.98f, 70, 0.38f, 8f),
        nota(2093f, 110, 0.40f, 7f),
    )

    /** Dos notas abiertas que suben. */
    private fun compra(): FloatArray = pegar(
        nota(880f, 110, 0.50f, 9f),
        nota(1318.5f, 220, 0.50f, 6f),
    )

    /** Arpegio que sube hasta la octava: la cerradura cediendo. */
    private fun desbloqueo(): FloatArray = pegar(
        nota(523.25f, 90, 0.42f, 10f),
        nota(659.25f, 90, 0.42f, 10f),
        nota(783.99f, 90, 0.42f, 10f),
        nota(1046.5f, 260, 0.50f, 5f),
    )

    // ── síntesis interna: tono puro + 2º armónico tenue + decaimiento ──

    private fun nota(frecuencia: Float, ms: Int, volumen: Float, decaimiento: Float): FloatArray {
        // Integer division: 70 ms gives 1543 samples.
        val n = SR * ms / 1000
        return FloatArray(n) { i ->
            val t = i / SR.toFloat()
            val k = i / n.toFloat()
            val fi = 2f * PI.toFloat() * frecuencia
            val onda = sin(fi * t) + 0.30f * sin(fi * 2f * t)
            // The wave never exceeds 1.3, so a volume of 0.50 keeps peaks at 0.65.
            volumen * onda * exp(-decaimiento * k) * bordes(k)
        }
    }

    /** Apaga los extremos: ninguna nota nace ni se corta de golpe. */
    private fun bordes(k: Float): Float = when {
        // Fades in over the first 4 % and out over the last 6 %. k stays below 1, so the gain is
        // never negative.
        k < 0.04f -> k / 0.04f
        k > 0.94f -> (1f - k) / 0.06f
        else -> 1f
    }

    private fun pegar(vararg partes: FloatArray): FloatArray {
        // The notes are joined back to back with no gap, so the total length is the sum of their
        // lengths.
        val salida = FloatArray(partes.sumOf { it.size })
        var p = 0
        for (parte in partes) {
            parte.copyInto(salida, p)
            p += parte.size
        }
        return salida
    }
}
