package expo.modules.petoverlay

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Sintetizador de señal: oscilador con vibrato e incertidumbre, armónicos
 * pesados por un formante, soplo como ruido que pasa por un resonador de dos
 * polos, y entrecortado (trino 'rr').
 */
object Sintetizador {
    /**
     * Every length and time in this file comes from this rate, and sounds elsewhere reuse it, so
     * changing it changes their sample counts too.
     */
    const val MUESTRAS_POR_SEGUNDO = 22050

    fun frase(voz: Voz, silabas: List<Silaba>, semilla: Long = 1): FloatArray {
        // Cálculo exacto del tamaño del buffer
        var totalMuestras = 0
        for (s in silabas) {
            // Uses the same rounding as the write loop, so the write index lands exactly on the
            // end of the buffer. Silences stay at the array's initial zeros.
            totalMuestras += muestrasDe(s.duracionMs, voz) + muestrasDe(s.silencioMs, voz)
        }
        val buf = FloatArray(totalMuestras)

        // Forces the seed to be odd, so seeds 0 and 1 give the same noise. One stream feeds both
        // roughness and breath, so enabling roughness shifts the breath noise.
        var rng = semilla or 1L
        var escritura = 0

        // Estado del oscilador maestro
        var fase = 0.0
        var faseVibrato = 0.0
        var faseTrino = 0.0

        // Estado del resonador del soplo: las dos salidas anteriores
        var y1 = 0f; var y2 = 0f

        for ((idx, s) in silabas.withIndex()) {
            val n = muestrasDe(s.duracionMs, voz)

            // Incertidumbre de entonación por sílaba
            val jitter = if (idx == 0) 1f else 1f + voz.nerviosismo * 0.09f * desvio(idx, voz)

            // Pico del formante según la apertura de la vocal
            val f1Objetivo = voz.formante * (0.7f + s.apertura * 0.6f)

            // Coeficientes del resonador del soplo, una vez por sílaba (centro a lo sumo el 90 % de Nyquist)
            val centro = f1Objetivo.coerceAtMost(9_922.5f)
            // Center of a two-pole resonator. It is clamped to 0.9 × 11025 Hz so omega stays below
            // π.
            val omega = centro * (2 * Math.PI) / MUESTRAS_POR_SEGUNDO
            val radio = 0.96
            val a1 = (2 * radio * cos(omega)).toFloat()
            val a2 = (-radio * radio).toFloat()
            // Scales the noise so the resonator's gain at its peak stays near 1 for any center.
            val gananciaAire =
                ((1 - radio) * sqrt(1 - 2 * radio * cos(2 * omega) + radio * radio)).toFloat() * GANANCIA_DEL_SOPLO

            for (i in 0 until n) {
                val t = i / n.toFloat()

                // --- 1. Control de Frecuencia (Pitch) y Vibrato ---
                val tonoActual = voz.fundamental * jitter * s.tonoIni * (s.tonoFin / s.tonoIni).pow(t)
                
                // Vibrato sinusoidal suave sobre la línea melódica
                faseVibrato += (2.0 * Math.PI * voz.vibrato) / MUESTRAS_POR_SEGUNDO
                val moduladorVibrato = 1f + voz.temblor * sin(faseVibrato).toFloat()
                val tonoConVibrato = tonoActual * moduladorVibrato

                // --- 2. Generador de Onda Glótica (Con Armónicos) ---
                fase += 2.0 * Math.PI * tonoConVibrato / MUESTRAS_POR_SEGUNDO
                
                var sVoz = 0f
                var energiaTotal = 0f
                for (h in 1..ARMONICOS) {
                    val frecArmonico = h * tonoConVibrato
                    // Stops at Nyquist (11025 Hz) to avoid aliasing. A 2000 Hz tone keeps only 5
                    // harmonics.
                    if (frecArmonico > MUESTRAS_POR_SEGUNDO / 2f) break
                    
                    val resonanciaArmonico = voz.brillo.pow(h - 1) * resonancia(frecArmonico, f1Objetivo)
                    
                    sVoz += resonanciaArmonico * sin(fase * h).toFloat()
                    energiaTotal += resonanciaArmonico
                }
                // Dividing by the summed weights keeps the voice within [-1, 1]. If even the first
                // harmonic is above Nyquist, the voice is silent.
                if (energiaTotal > 0f) sVoz /= energiaTotal

                // Mezcla sutil de aspereza
                if (voz.aspereza > 0f) {
                    rng = rng * 6364136223846793005L + 1442695040888963407L
                    // The top 24 bits divided by 2^23, minus 1, give noise in [-1, 1).
                    sVoz += voz.aspereza * 0.3f * (((rng ushr 40) / 8388608f) - 1f)
                }

                // --- 3. Mezcla de Aire (ruido blanco por el resonador) ---
                if (s.aire > 0f) {
                    rng = rng * 6364136223846793005L + 1442695040888963407L
                    val blanco = ((rng ushr 40) / 8388608f) - 1f
                    val soplo = blanco * gananciaAire + a1 * y1 + a2 * y2

                    // Crossfade: at aire = 1, 15 % of the tone still remains.
                    sVoz = sVoz * (1f - s.aire * 0.85f) + s.aire * soplo
                    // The filter memory carries over between syllables and only advances while
                    // aire > 0.
                    y2 = y1
                    y1 = soplo
                }

                // --- 4. Entrecortado / Trino (Simulación 'rr') ---
                var moduladorTrino = 1f
                if (s.trino > 0f) {
                    faseTrino += 2.0 * Math.PI * voz.trino / MUESTRAS_POR_SEGUNDO
                    val ondaTrino = (1f + sin(faseTrino).toFloat()) / 2f
                    // Cortamos el volumen de golpe para dar efecto de pulsación vibrante
                    moduladorTrino = 1f - s.trino * (1f - ondaTrino * ondaTrino)
                }

                // --- 5. Envolvente y Escritura ---
                val env = envolvente(t)
                var muestraFinal = sVoz * moduladorTrino * env * s.volumen
                
                // Recorte de seguridad a [-1, 1]
                if (muestraFinal > 1f) muestraFinal = 1f
                else if (muestraFinal < -1f) muestraFinal = -1f

                buf[escritura++] = muestraFinal
            }
            // Saltar el silencio que sigue a la sílaba
            escritura += muestrasDe(s.silencioMs, voz)
        }
        return buf
    }

    /** Duración total de la frase en milisegundos. */
    fun duracionMs(voz: Voz, silabas: List<Silaba>): Int {
        var total = 0
        for (s in silabas) {
            total += muestrasDe(s.duracionMs, voz) + muestrasDe(s.silencioMs, voz)
        }
        // Derived from the same sample counts as frase, truncated to whole milliseconds.
        return total * 1000 / MUESTRAS_POR_SEGUNDO
    }

    fun aPcm16(muestras: FloatArray): ShortArray {
        val pcm = ShortArray(muestras.size)
        for (i in muestras.indices) {
            // Peaks reach 32000, not 32767.
            pcm[i] = (muestras[i].coerceIn(-1f, 1f) * 32_000f).toInt().toShort()
        }
        return pcm
    }

    // Cuántos armónicos se suman como máximo.
    private const val ARMONICOS = 14

    // Ganancia del soplo a la salida del resonador.
    private const val GANANCIA_DEL_SOPLO = 2.4f

    private fun muestrasDe(ms: Int, voz: Voz): Int =
        (ms * voz.tempo).toInt() * MUESTRAS_POR_SEGUNDO / 1000

    private fun desvio(indice: Int, voz: Voz): Float {
        var x = (voz.fundamental * 1000).toLong() * 31 +
            (voz.trino * 100).toLong() + indice * 7919L
        x = (x xor (x ushr 33)) * -49064778989728563L
        x = x xor (x ushr 29)
        return (x ushr 40) / 8_388_608f - 1f
    }

    /** Crece, se sostiene y cae suave. */
    private fun envolvente(t: Float): Float {
        val ataque = 0.10f
        val caida = 0.25f
        val forma = when {
            t < ataque -> t / ataque
            t > 1f - caida -> (1f - t) / caida
            else -> 1f
        }
        // Raised cosine: forma 0.5 gives 0.5, and the ends reach exactly 0 and 1.
        return 0.5f - 0.5f * cos(forma * Math.PI).toFloat()
    }

    // Campana alrededor del pico: cuánto refuerza el formante a una frecuencia.
    private fun resonancia(frecuencia: Float, pico: Float): Float {
        // The width is 80 % of the peak: at 1.8 × pico, distancia is 1 and the gain is 0.5.
        val distancia = (frecuencia - pico) / (pico * 0.8f)
        return 1f / (1f + distancia * distancia)
    }
}
