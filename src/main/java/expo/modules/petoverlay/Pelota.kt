package expo.modules.petoverlay

import kotlin.math.abs
import kotlin.math.max

/**
 * La matemática del vuelo de la pelota, sin Android ni estado.
 *
 * Un vuelo se traza en tramos: uno por cada pique, cada uno con su rebote.
 * Acá no existe el tiempo, sólo t ∈ [0,1].
 */
object Pelota {

    /** Momento del vuelo en que pica, cuando pica. */
    const val CUANDO_PICA = 0.58f

    /** Qué tan alto rebota después de cada pique. */
    const val REBOTE = 0.42f

    const val ALTURA_DE_LA_PALETA = 0.30f

    private const val VENTANA_DEL_PIQUE = 0.05f

    const val GIRO_VISIBLE = 0.45f

    /** Opacidad de la sombra con la pelota en lo más alto. */
    const val SOMBRA_TENUE = 0.30f

    /** Escala de la sombra con la pelota en lo más alto. */
    const val SOMBRA_ALTA = 0.45f

    /**
     * NaN and infinities become 0; any other value is clamped to [0, 1].
     */
    private fun acotado(unit: Float) = if (unit.isFinite()) unit.coerceIn(0f, 1f) else 0f

    /** Grados que gira una pelota de `radio` al rodar `distancia`; 0 si no son válidos. */
    fun giroDeRodadura(distancia: Float, radio: Float): Float {
        if (!distancia.isFinite() || !radio.isFinite() || radio <= 0f) return 0f
        // The arc length equals radius times the angle in radians. For example, rolling 2πr gives
        // 360°.
        return Math.toDegrees((distancia / radio).toDouble()).toFloat()
    }

    /** Dónde pica un remate en el campo rival, según dónde cruzó la red. */
    fun piqueEnCampoRival(cruceDeLaRed: Float): Float =
        (acotado(cruceDeLaRed) + (1f - acotado(cruceDeLaRed)) * 0.45f)
            .coerceIn(0.05f, 0.95f)

    /**
     * Un tramo del vuelo: va de `arranque` a `cierre` en línea recta y le
     * suma una parábola que sube `arco` en el medio.
     */
    private fun tramo(u: Float, arranque: Float, cierre: Float, arco: Float): Float {
        val u = acotado(u)
        // Because 4u(1 − u) peaks at 1 when u = 0.5, the midpoint rises by arco above the straight
        // line.
        return (arranque + (cierre - arranque) * u + arco * 4f * u * (1f - u))
            .coerceAtLeast(0f)
    }

    /** Altura sobre la cancha en t; si `pica`, pica en [CUANDO_PICA]. */
    fun altura(t: Float, arco: Float, pica: Boolean): Float =
        altura(t, arco, if (pica) CUANDO_PICA else null)

    /** `cuandoPica` en `null` significa que no pica. */
    fun altura(t: Float, arco: Float, cuandoPica: Float?): Float =
        altura(t, arco, listOfNotNull(cuandoPica), muere = false)

    /**
     * Altura de una pelota que pica en cada uno de `piques`, rebotando más
     * bajo cada vez. Si `muere`, termina en el suelo.
     */
    fun altura(t: Float, arco: Float, piques: List<Float>, muere: Boolean): Float {
        val u = acotado(t)
        if (!arco.isFinite() || arco <= 0f) return 0f
        // Sorting makes the loop meet bounces in order. Duplicate bounces leave zero-length
        // segments.
        val piques = piques.filter { it.isFinite() }.map { it.coerceIn(0.05f, 0.95f) }.sorted()

        if (piques.isEmpty()) {
            // Sin piques: vuela de paleta a paleta, o cae si muere
            val arranque = arco * 0.30f
            return tramo(u, arranque, if (muere) 0f else arranque, arco)
        }

        var arranque = arco * 0.30f
        var cima = arco
        var desde = 0f
        for (hasta in piques) {
            if (u <= hasta) {
                // When a bounce repeats the previous one, t sits exactly on it, so the height is
                // ground.
                if (hasta <= desde) return 0f
                return tramo((u - desde) / (hasta - desde), arranque, 0f, cima)
            }
            desde = hasta
            // After the first bounce, each segment starts on the ground, and its peak shrinks by
            // REBOTE. For arco 10, the peaks are 10, 4.2 and 1.76.
            arranque = 0f
            cima *= REBOTE
        }
        if (desde >= 1f) return 0f
        // The last segment climbs back to 30% of arco, or stays down when muere is set.
        return tramo((u - desde) / (1f - desde), 0f, if (muere) 0f else arco * 0.30f, cima)
    }

    /** Cuánto se achata la pelota en t: 0 lejos del pique, 1 en el pique. */
    fun achatadoDelPique(t: Float, pica: Boolean): Float =
        achatadoDelPique(t, if (pica) CUANDO_PICA else null)

    fun achatadoDelPique(t: Float, cuandoPica: Float?): Float =
        achatadoDelPique(t, listOfNotNull(cuandoPica))

    fun achatadoDelPique(t: Float, piques: List<Float>): Float {
        var mejor = 0f
        for (pique in piques) {
            if (!pique.isFinite()) continue
            val cerca = acotado(t) - pique.coerceIn(0.05f, 0.95f)
            // The flattening ramps linearly within VENTANA_DEL_PIQUE of each bounce, and the
            // closest bounce wins. For example, t = 0.60 with a bounce at 0.58 gives 0.6. An empty
            // list gives 0.
            mejor = max(mejor, (1f - abs(cerca) / VENTANA_DEL_PIQUE).coerceIn(0f, 1f))
        }
        return mejor
    }

    /** Altura contra el arco: `0` en el suelo, `1` a la altura del arco o más. */
    fun alturaRelativa(alto: Float, arco: Float): Float {
        if (!arco.isFinite() || arco <= 0f || !alto.isFinite()) return 0f
        return (alto / arco).coerceIn(0f, 1f)
    }

    /** Escala de la sombra según qué tan alta anda la pelota. */
    fun escalaDeLaSombra(alto: Float, arco: Float): Float =
        1f - alturaRelativa(alto, arco) * (1f - SOMBRA_ALTA)

    /** Y su opacidad. */
    fun opacidadDeLaSombra(alto: Float, arco: Float): Float =
        1f - alturaRelativa(alto, arco) * (1f - SOMBRA_TENUE)
}
