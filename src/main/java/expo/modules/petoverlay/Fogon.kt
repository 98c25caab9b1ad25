/*
 * Places characters around a campfire and animates it: encendido tells from the hour whether the
 * fire is lit, asiento gives one of up to ASIENTOS seats on a circle round CENTRO facing inward,
 * enCamino moves a walker toward a seat at constant speed, and llamas gives a flame scale over
 * time.
 */
package expo.modules.petoverlay

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

object Fogon {
    data class Lugar(val x: Float, val z: Float, val rumboX: Float, val rumboZ: Float)
    data class Paso(val x: Float, val z: Float, val rumboX: Float, val rumboZ: Float, val llego: Boolean)

    const val VELOCIDAD = 1.3f
    const val ASIENTOS = 8
    const val RADIO_DE_LA_RONDA = 1.25f

    // horario del fogón: prende a las 19 y apaga a la 01
    const val PRENDE = 19f
    const val APAGA = 1f

    fun encendido(hora: Float): Boolean {
        // Wraps any hour, negative included, into 0 to 24; -3 becomes 21. The lit span crosses
        // midnight, hence the OR.
        val h = ((hora % 24f) + 24f) % 24f
        return h >= PRENDE || h < APAGA
    }

    val CENTRO = Parque.Punto(10.3f, -2.8f)

    val LENGUAS = listOf(
        Parque.Punto(0f, 0f),
        Parque.Punto(0.14f, 0.08f),
        Parque.Punto(-0.12f, -0.1f),
    )

    /** k-ésimo de n lugares en la ronda, mirando al centro. */
    fun asiento(k: Int, n: Int): Lugar {
        val total = n.coerceIn(1, ASIENTOS)
        // Seats are evenly spaced from a quarter turn; with n 4, k 1 lands at PI. k is taken
        // modulo total, so larger indices wrap.
        val ang = k % total * (2 * PI).toFloat() / total + (PI / 2).toFloat()
        val x = CENTRO.x + cos(ang.toDouble()).toFloat() * RADIO_DE_LA_RONDA
        val z = CENTRO.z + sin(ang.toDouble()).toFloat() * RADIO_DE_LA_RONDA
        // The heading is the negated radial unit vector, so the seat faces the centre.
        return Lugar(x, z, -cos(ang.toDouble()).toFloat(), -sin(ang.toDouble()).toFloat())
    }

    fun enCamino(desdeX: Float, desdeZ: Float, hastaX: Float, hastaZ: Float, s: Float): Paso {
        val dx = hastaX - desdeX
        val dz = hastaZ - desdeZ
        val d = sqrt((dx * dx + dz * dz).toDouble()).toFloat()
        // Already at the target: heading defaults to +z and llego is true.
        if (d < 0.001f) return Paso(hastaX, hastaZ, 0f, 1f, true)
        // s times VELOCIDAD is the distance covered, taken as a clamped fraction of d; llego turns
        // true once it reaches d.
        val t = (s * VELOCIDAD / d).coerceIn(0f, 1f)
        return Paso(
            desdeX + dx * t,
            desdeZ + dz * t,
            dx / d,
            dz / d,
            t >= 1f,
        )
    }

    /** escala de las lenguas (ancho, alto) — respiran, no parpadean */
    fun llamas(t: Float): Pair<Float, Float> {
        // Height stays within 0.78 to 1.22 and width within 0.94 to 1.06, swinging smoothly with
        // t.
        val alto = 1f + 0.14f * sin(t * 11f) + 0.08f * sin(t * 17.3f + 1.1f)
        val ancho = 1f + 0.06f * sin(t * 9.1f + 0.4f)
        return Pair(ancho, alto)
    }
}
