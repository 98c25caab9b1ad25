package expo.modules.petoverlay

import kotlin.math.abs

/**
 * Adentro: con quién está jugando cada mascota, y qué se devuelve de eso.
 *
 * Se llama en cada frame, así que todo acá es cuenta pura: no pide
 * memoria, no busca archivos ni toca la red.
 */
internal object VisitInteraccion {

    const val LEGIBLES = 10

    /** Qué tan separada queda la pareja, como múltiplo del tamaño de la mascota. */
    const val SEPARACION_MINIMA = 0.62f

    /** Sin pareja. */
    internal const val SOLA = -1

    /** Cuánto dura un intercambio, en segundos. */
    internal const val TURNO = 6.5f

    /** Cuánto tarda UN golpe, en segundos. */
    val RITMO_DEL_GOLPE = Combate.CICLO

    private const val CESION = 0.55f

    /** Debajo de esto el revuelo es cero; arriba crece con la fuerza. */
    private const val UMBRAL_REVUELO = 0.18f

    /**
     * Con quién juega cada una, o [SOLA] si no le toca nadie.
     *
     * La pareja rota con cada [TURNO]. Si la cuenta cae sobre sí misma, con
     * un total par se empareja con la de enfrente; con un total impar queda
     * sola.
     */
    fun parejaDe(indice: Int, total: Int, elapsed: Float): Int {
        if (total < 2 || indice !in 0 until total) return SOLA
        // El lugar que DA la pelota, rotando por turnos.
        val dador = ((elapsed / TURNO).toInt() - indice).mod(total)
        // Applying this twice gives back indice, so if A gets B then B gets A. With an even total,
        // either no place or two places total/2 apart land on themselves, and pairing those two
        // keeps it mutual. With an odd total exactly one place lands on itself.
        if (dador != indice) return dador
        // Y el que recibe no puede ser él.
        return if (total % 2 == 0) (indice + total / 2).mod(total) else SOLA
    }

    /**
     * ¿Toca embestir, o toca aguantar?
     *
     * Dentro de una pareja, uno arremete y el otro aguanta, y los roles se
     * alternan con cada golpe.
     */
    fun leTocaEmbestir(indice: Int, pareja: Int, elapsed: Float): Boolean {
        if (pareja == SOLA) return false
        // Los turnos van por el ritmo del golpe, no por el del juego.
        val turno = (elapsed / RITMO_DEL_GOLPE).toInt()
        val manoPar = (indice + pareja) % 2 == 0
        val enEsteLado = turno.mod(2) == 0
        val esElDeArriba = indice < pareja
        // For the partner, manoPar and enEsteLado are the same and esElDeArriba flips. So exactly
        // one of the two attacks in each beat, and roles swap every RITMO_DEL_GOLPE seconds.
        // manoPar only decides which one starts.
        return if (manoPar) esElDeArriba == enEsteLado else esElDeArriba != enEsteLado
    }

    /**
     * Qué tanto le toca el choque a cada una.
     *
     * El momento del golpe lo da `Combate`; la que embiste toma la parte del
     * atacante y la otra la del defensor.
     */
    fun impulso(indice: Int, pareja: Int, elapsed: Float, kind: String): Float {
        if (pareja == SOLA) return 0f
        return Combate.momentoDe(elapsed, fuerzaDe(kind)).let {
            if (leTocaEmbestir(indice, pareja, elapsed)) it.atacante else it.defensor
        }
    }

    /**
     * Lo que una mascota AGREGA a su pose cuando recibe un golpe.
     *
     * Un impulso no negativo no cambia nada; uno negativo la agranda y la
     * corre hacia el lado que mira, en proporción al golpe.
     */
    fun reaccion(recibido: Float, haciaLaDerecha: Boolean): Pose =
        if (!(recibido >= 0f)) {
            // The test is negated, so NaN lands here as well as negative values. Example: -0.5
            // facing right gives squash 1.275, headTilt +17, rotacion +8.
            val s = abs(recibido)
            val dir = if (haciaLaDerecha) 1f else -1f
            Pose(
                squash = 1f + s * 0.55f,
                hop = 0f,
                headTilt = dir * s * 34f,
                rotacion = dir * s * 16f,
                dx = 0f,
            )
        } else {
            Pose()
        }

    /** La importancia del encontronazo, por lo que hacen. */
    fun fuerzaDe(kind: String): Float = when (kind) {
        "Roughhoused" -> 0.34f
        "Chased" -> 0.26f
        "Avoided" -> -0.08f
        "Sniffed" -> 0.14f
        "Cuddled" -> 0.1f
        else -> 0.16f
    }

    /**
     * Qué está actuando, según el rol que le tocó: una arremete y la otra
     * aguanta.
     */
    fun animacionDe(indice: Int, pareja: Int, elapsed: Float, kind: String): PetAnimation {
        if (pareja == SOLA) return PetAnimation.LookingAround
        // Recelan: no juegan.
        if (kind == "Avoided") return PetAnimation.Wary
        val leTocaEmbestir = leTocaEmbestir(indice, pareja, elapsed)
        return when (kind) {
            "Roughhoused" -> Combate.let {
                val fase = it.momentoDe(elapsed).fase
                if (leTocaEmbestir) it.animacionDelAtacante(fase) else it.animacionDelDefensor(fase)
            }
            "Chased" -> if (leTocaEmbestir) PetAnimation.Pouncing else PetAnimation.Zoomies
            "Sniffed" -> if (leTocaEmbestir) PetAnimation.Sniffing else PetAnimation.LookingAround
            "Cuddled" -> if (leTocaEmbestir) PetAnimation.Hugging else PetAnimation.Grooming
            else -> if (leTocaEmbestir) PetAnimation.Playing else PetAnimation.Greeting
        }
    }

    /**
     * Se separan hasta [SEPARACION_MINIMA] entre las dos, si están más cerca
     * que eso.
     */
    fun separarPar(a: Float, b: Float, tamano: Float): Pair<Float, Float> {
        val separacion = tamano * SEPARACION_MINIMA
        val distancia = b - a
        if (abs(distancia) >= separacion) return a to b
        // Se las reparte hacia afuera del punto medio.
        val medio = (a + b) / 2f
        val lado = if (distancia >= 0f) 1f else -1f
        // Keeps the midpoint and the order of the two; at equal positions a goes left. Example: a
        // 10, b 12, tamano 10 gives separation 6.2 and results 7.9 and 14.1.
        return (medio - lado * separacion / 2f) to (medio + lado * separacion / 2f)
    }

    /**
     * Corre [x] hasta quedar a [SEPARACION_MINIMA] de [otro], del lado en que
     * ya estaba, si están más cerca que eso.
     */
    fun sinSuperponer(x: Float, otro: Float, tamano: Float): Float {
        val separacion = tamano * SEPARACION_MINIMA
        val distancia = x - otro
        // Only x moves. At equal positions x goes to the right. Example: x 5, otro 3, tamano 10
        // gives 9.2.
        return if (abs(distancia) >= separacion) x
        else otro + (if (distancia >= 0f) 1f else -1f) * separacion
    }

    /**
     * El empujón de una compañera cercana.
     *
     * Debajo de [UMBRAL_REVUELO] devuelve cero; arriba crece con la fuerza,
     * con el signo del lado que mira.
     */
    fun revuelo(fuerzaCercana: Float, haciaLaDerecha: Boolean): Float {
        if (fuerzaCercana < UMBRAL_REVUELO) return 0f
        // Exactly at the threshold it still gives 0. Example: Roughhoused's 0.34 gives 0.16 · 46 =
        // 7.36, and Sniffed's 0.14 gives 0.
        val empuje = (fuerzaCercana - UMBRAL_REVUELO) * 46f
        return if (haciaLaDerecha) empuje else -empuje
    }
}
