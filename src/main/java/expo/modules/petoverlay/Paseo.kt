package expo.modules.petoverlay

import expo.modules.petoverlay.Parque.Plano
import expo.modules.petoverlay.Parque.Punto
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * UN PASEO ES UN VIAJE DEFINIDO.
 *
 * Una ruta con nombre: a dónde vas, por qué punto del sendero sale y vuelve, cuánto
 * tarda cada tramo, y qué trae de vuelta cuando lo trae.
 */
class Paseo(
    val nombre: String,
    val objetos: String,                  // lo que trae de vuelta ("" si no trae nada)
    val destino: Punto,
    val puntoDelSendero: Punto,             // donde deja el sendero y donde vuelve a él
    val ida: Float,            // segundos de ida, quieta en el destino y de vuelta
    val quieta: Float,
    val vuelta: Float,
    val seVeQuieta: Boolean,
    val conObjeto: Float,      // segundos que trae el objeto desde que sale del destino
    val turno: Int,
    val paradas: List<Punto> = emptyList(),
    val alturaEn: (Float, Float) -> Float = { _, _ -> 0f },  // altura del piso en (x, z)
    // Hacia dónde mira mientras está quieta en el destino; si es null, mira con el
    // rumbo del último tramo.
    val mirarQuieta: Punto? = null
) {
    val duracion get() = ida + quieta + vuelta

    /** Dónde está en un instante del paseo, si se ve y hacia dónde mira. */
    data class Desvio(
        val x: Float,
        val y: Float,
        val z: Float,
        val visible: Boolean,
        val rumboX: Float,         // hacia dónde mira
        val rumboZ: Float
    )

    /** El recorrido va del sendero, por las paradas, al destino; cada tramo guarda el
     *  largo entre dos puntos seguidos. */
    private val recorrido = listOf(puntoDelSendero) + paradas + destino
    private val tramos = FloatArray(recorrido.size - 1) { i ->
        val a = recorrido[i]; val b = recorrido[i + 1]
        sqrt((b.x - a.x) * (b.x - a.x) + (b.z - a.z) * (b.z - a.z))
    }
    private val largoDelRecorrido = tramos.sum()

    /** Dónde cae la fracción del recorrido, y el rumbo del tramo donde cae. */
    private fun enElRecorrido(fraccion: Float): Triple<Punto, Float, Float> {
        var resto = fraccion.coerceIn(0f, 1f) * largoDelRecorrido
        for (i in tramos.indices) {
            // The last segment also takes whatever float rounding leaves over, so a fraction of 1
            // always lands on the destination.
            if (resto <= tramos[i] || i == tramos.lastIndex) {
                val a = recorrido[i]; val b = recorrido[i + 1]
                // A segment shorter than 1e-5 counts as already crossed, so the position lands on
                // its end instead of dividing by almost zero.
                val k = if (tramos[i] > 1e-5f) (resto / tramos[i]).coerceIn(0f, 1f) else 1f
                return Triple(
                    Punto(a.x + (b.x - a.x) * k, a.z + (b.z - a.z) * k),
                    (b.x - a.x) / tramos[i], (b.z - a.z) / tramos[i]
                )
            }
            resto -= tramos[i]
        }
        return Triple(destino, 0f, 1f)
    }

    fun desvio(s: Float): Desvio? {
        if (s < 0f || s >= duracion) return null
        if (s < ida) {
            // s < ida only holds when ida > 0, so this never divides by zero. Likewise the return
            // branch is only reached when vuelta > 0.
            val (p, rx, rz) = enElRecorrido(s / ida)
            return Desvio(p.x, alturaEn(p.x, p.z), p.z, true, rx, rz)
        }
        if (s < ida + quieta) {
            val (_, rx, rz) = enElRecorrido(1f)
            val mirar = mirarQuieta
            return Desvio(destino.x, alturaEn(destino.x, destino.z), destino.z, seVeQuieta,
                mirar?.x ?: rx, mirar?.z ?: rz)
        }
        // The return walks the same route backwards: k falls from 1 to 0 and the heading is
        // negated. In ESCENARIO, s = 10.8 gives k = 1 - 1.6 / 3.2 = 0.5.
        val k = 1f - (s - ida - quieta) / vuelta
        val (p, rx, rz) = enElRecorrido(k)
        return Desvio(p.x, alturaEn(p.x, p.z), p.z, true, -rx, -rz)
    }

    /** ¿Trae el objeto? Desde que deja el destino, durante conObjeto segundos. */
    fun llevaObjeto(s: Float) = s >= (ida + quieta) && s < (ida + quieta + conObjeto)

    fun quietaEnElLugar(s: Float) = s >= ida && s < ida + quieta

    /** En qué punto de la ruta de este plano cae el puntoDelSendero: el `t` más cercano
     *  entre 720 muestras de la ruta. */
    fun dondeEnElSendero(plano: Plano): Float {
        var mejorT = 0f; var mejorD2 = Float.MAX_VALUE
        // Samples t from 0 up to just before largo in steps of largo / 720. On equal distances the
        // earliest sample wins because the comparison is strict.
        for (i in 0 until 720) {
            val t = plano.largo * i / 720
            val p = plano.posicionEn(t).punto
            val d2 = (p.x - puntoDelSendero.x) * (p.x - puntoDelSendero.x) +
                (p.z - puntoDelSendero.z) * (p.z - puntoDelSendero.z)
            if (d2 < mejorD2) { mejorD2 = d2; mejorT = t }
        }
        return mejorT
    }

    companion object {
        const val CUPO = 3
        const val ESCENARIO_X = 8.2f
        const val ESCENARIO_Z = 0.8f
        const val PUENTE_ALTO = 0.75f
        const val PUENTE_MEDIO_LARGO = 3.9f
        const val PUENTE_Z = 0.9f

        /**
         * ¿Pasó por el punto `dPunto` de una ruta circular de largo `largo` al avanzar de
         * `antes` a `ahora`? Cuenta las vueltas completas hasta ese punto en cada instante.
         */
        fun pasaPorEnfrente(antes: Float, ahora: Float, largo: Float, dPunto: Float): Boolean {
            // Standing still or moving backwards never counts as passing.
            if (ahora <= antes) return false
            // Counts how many times dPunto has been passed since t = 0. With largo 10 and dPunto
            // 3, going from 2 to 4 moves the count from -1 to 0, so it passes. Several laps in one
            // step still give a single true.
            val cruzadosAhora = floor((ahora - dPunto) / largo)
            val cruzadosAntes = floor((antes - dPunto) / largo)
            return cruzadosAhora > cruzadosAntes
        }

        /**
         * QUÉ TAN BRILLANTE BRILLA EL ESCENARIO: apagado si no hay nadie adentro; si hay
         * alguien, late entre 0.65 y 1.
         */
        fun resplandor(adentro: Int, t: Float): Float {
            if (adentro <= 0) return 0f
            // |sin| repeats every pi / 2.2, about 1.43 s, so the result stays in [0.65, 1].
            val respira = kotlin.math.abs(sin(t * 2.2f)) * 0.35f + 0.65f
            return respira.coerceAtMost(1f)
        }

        const val ALTO_DE_LA_TARIMA = 0.66f

        val CUEVA = Paseo("cueva", "hallazgo", Punto(3.15f, -2.05f),
            puntoDelSendero = Punto(6.0f, 0.09f), ida = 2.8f, quieta = 9.0f, vuelta = 2.8f, seVeQuieta = false, conObjeto = 9.0f, turno = 0)
        val KIOSCO = Paseo("kiosco", "helado", Punto(-5.64f, -4.49f),
            puntoDelSendero = Punto(-4.7f, -3.74f), ida = 1.3f, quieta = 4.0f, vuelta = 1.3f, seVeQuieta = true, conObjeto = 14f, turno = 2)

        // El escenario: se llega por el sendero, sube por dos escalones a la tarima y se
        // queda mirando al frente.
        val ESCENARIO = Paseo("escenario", "", Punto(7.75f, 1.25f),
            puntoDelSendero = Punto(5.95f, 0.80f), ida = 3.2f, quieta = 6.0f, vuelta = 3.2f, seVeQuieta = true, conObjeto = 0f, turno = 3,
            paradas = listOf(Punto(6.45f, 0.80f), Punto(6.75f, 0.80f), Punto(7.20f, 0.80f)),
            // la tarima entera y, del lado del sendero, dos escalones angostos
            alturaEn = { x, z ->
                when {
                    z <= -0.30f || z >= 1.9000001f -> 0f
                    // The first matching branch wins, so the platform must be checked before the
                    // steps. The stops at x 6.45, 6.75 and 7.20 stand at heights 0.2, 0.4 and
                    // 0.66.
                    x >= 6.90f && x <= 9.50f -> ALTO_DE_LA_TARIMA
                    x >= 6.60f && x < 6.90f -> {
                        if (kotlin.math.abs(z - 0.80f) < 0.60f) 0.4f else 0f
                    }
                    x >= 6.30f && x < 6.60f -> {
                        if (kotlin.math.abs(z - 0.80f) < 0.60f) 0.2f else 0f
                    }
                    else -> 0f
                }
            },
            mirarQuieta = Punto(0f, 1f))
        // El puente: se llega por una parada en su extremo y se queda en el medio.
        val PUENTE = Paseo("puente", "", Punto(0f, 0.90f),
            puntoDelSendero = Punto(-5.85f, 1.35f), ida = 4.5f, quieta = 6.0f, vuelta = 4.5f, seVeQuieta = true, conObjeto = 0f, turno = 1,
            paradas = listOf(Punto(-3.9f, 0.90f)),
            // el arco del puente: sube de 0 en los extremos a 0.75 en el medio
            alturaEn = { x, z ->
                if (kotlin.math.abs(z - 0.90f) < 0.70f && kotlin.math.abs(x) < PUENTE_MEDIO_LARGO) {
                    // Parabola: 0.75 at x = 0, 0 at x = ±3.9, and 0.5625 at x = ±1.95.
                    val k = x / PUENTE_MEDIO_LARGO
                    (1f - k * k) * PUENTE_ALTO
                } else 0f
            },
            mirarQuieta = Punto(0f, 1f))

        /**
         * This order is not the turno order; the turno values run 0, 2, 1, 3.
         */
        val TODOS = listOf(CUEVA, KIOSCO, PUENTE, ESCENARIO)
    }
}
