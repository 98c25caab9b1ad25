package expo.modules.petoverlay

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * El relleno vivo del parque: el desplazamiento del agua y su espuma, la pelota,
 * las nubes y los bichos que vuelan. Puro Kotlin sin Android.
 */
object EfectosDelParque {
    // --- AGUA ---------------------------------------------------------------

    const val DERIVA_DE_LAS_OLAS = -0.011f

    const val CAIDA_DE_LA_CASCADA = 0.9f

    const val DERIVA_DEL_AGUA = 0.018f

    /** Los canteros alrededor de los que revolotean las mariposas. */
    val CANTEROS = listOf(Parque.Punto(-2.3f, 3.95f), Parque.Punto(2.3f, 3.95f))

    /** Posición de la pelota en su ida y vuelta entre dos puntos. */
    data class Bote(val x: Float, val y: Float, val z: Float)

    /**
     * For example, t = -0.6 with the default period gives phase 0.75 and s = 0.5, halfway back.
     */
    fun pelota(
        t: Float,
        desde: Parque.Punto,
        hasta: Parque.Punto,
        alto: Float,
        periodo: Float = 2.4f,
    ): Bote {
        // Fase en 0..1, también para tiempos negativos.
        val faseReal = ((t / periodo) % 1f + 1f) % 1f
        // Ida en la primera mitad, vuelta en la segunda.
        val s = (if (faseReal < 0.5f) faseReal else 1f - faseReal) * 2f
        // The arc is a parabola from 0.2 at both ends up to alto + 0.2 midway: with alto = 1, s =
        // 0.5 gives y = 1.2.
        return Bote(desde.x + (hasta.x - desde.x) * s, alto * 4f * s * (1f - s) + 0.2f, desde.z + (hasta.z - desde.z) * s)
    }

    /** La altura de la espuma de la fila `i` en el instante `t`. */
    fun espuma(t: Float, i: Int): Float =
        sin(t * 3f + i * 1.1f) * 0.08f

    // --- EL CIELO -----------------------------------------------------------

    const val NUBES = 6

    data class Nube(
        val x: Float,
        val y: Float,
        val z: Float,
        val escala: Float,
    )
    const val RADIO_DE_PELOTA = 0.2f

    fun nube(t: Float, i: Int): Nube {
        // i*37 % 6 and i*5 % 6 run through 0..5 without repeats for six clouds, giving radii 45–70
        // and heights 20–32.
        val radio = 45f + (i * 37 % NUBES) * 5f
        val altura = 20f + (i * 5 % NUBES) * 2.4f
        val velocidad = 0.0018f + i * 0.0004f
        // A 1.047 step spreads the six clouds about a full turn.
        val ang = i * 1.047f + t * velocidad
        return Nube(
            x = radio * cos(ang),
            y = altura,
            z = radio * sin(ang),
            escala = 1f + (i % 3) * 0.3f,
        )
    }

    /** Dónde anda algo que vuela, hacia dónde encara y cuánto abre las alas. */
    data class Vuelo(val x: Float, val y: Float, val z: Float, val giro: Float, val aleteo: Float)

    const val LUCIERNAGAS = 5

    fun mariposa(t: Float, i: Int): Vuelo {
        val canteros = CANTEROS
        // With two beds, even indices circle one and odd the other.
        val casa = canteros[i % canteros.size]
        val k = i.toFloat()
        val radio = sin(0.37f * t + k) * 0.18f + 0.35f
        val ang = (0.13f * k + 0.5f) * t + 2.1f * k
        val x = casa.x + cos(ang) * radio + sin(0.23f * t + 1.7f * k) * 0.25f
        val z = casa.z + radio * sin(ang) * 0.7f
        val y = sin(1.9f * t + 2.0f * k) * 0.14f + 0.62f
        var dx = -cos(ang)
        var dz = -sin(ang)
        // A quarter turn off the inward direction, so it faces along its circle.
        val giro = kotlin.math.atan2(dx.toDouble(), dz.toDouble()).toFloat() + (PI / 2.0).toFloat()
        // Always between 0.35 and 1.
        val aleteo = kotlin.math.abs(sin(t * 7f + k * 1.3f)) * 0.65f + 0.35f
        return Vuelo(x, y, z, giro, aleteo)
    }

    fun luciernaga(t: Float, i: Int): Vuelo {
        val k = i.toFloat()
        val radio = (i % 3) * 0.6f + 4.3f
        val vuelta = (0.017f * k + 0.13f) * t + 1.27f * k
        val x = radio * cos(vuelta)
        val z = radio * sin(vuelta) * 0.55f + 1.2f
        val y = sin(t * (0.11f * k + 0.7f) + k) * 0.35f + 0.6f
        return Vuelo(x, y, z, 0f, 1f)
    }

    fun pajaro(t: Float, i: Int): Vuelo {
        val k = i.toFloat()
        val radio = 10f + i * 2f
        val vuelta = (0.03f * k + 0.22f) * t + 1.6f * k
        val x = radio * cos(vuelta)
        val z = radio * sin(vuelta)
        var dx = -cos(vuelta)
        var dz = -sin(vuelta)
        var giro = kotlin.math.atan2(dx.toDouble(), dz.toDouble()).toFloat() + (PI / 2.0).toFloat()
        val aleteoBase = sin(t * 9f + k) * 0.38f + 0.62f
        return Vuelo(x, 17f + i * 1.5f, z, giro, aleteoBase)
    }

    /** El corrimiento de una textura en 0..1, nunca negativo. */
    fun corrimiento(t: Float, vueltasPorSegundo: Float): Float {
        // Kotlin's % keeps the sign of t, so a negative remainder is shifted up by one: -0.25
        // becomes 0.75.
        val s = (t.toDouble() * vueltasPorSegundo) % 1.0
        return (if (s < 0.0) s + 1.0 else s).toFloat()
    }
}
