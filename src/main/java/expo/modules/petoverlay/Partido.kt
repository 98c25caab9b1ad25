package expo.modules.petoverlay

/**
 * El partido entre dos equipos: 0 = Casa, 1 = Visita.
 *
 * Sin estado ni tiempo: todo sale de la semilla.
 */
object Partido {

    /** Lo que dura el grito del gol, en segundos. */
    const val GRITO_S = 1.5f

    /** Lo que dura el lamento, en segundos. */
    const val LAMENTO_EN_S = 0.35f

    /** Cuantos pases dura el festejo de un punto. */
    const val FESTEJO_EN_PASES = 1

    /** Cuantos goles hacen falta para ganar el partido. */
    const val PARA_GANAR = 2

    /** Cuantos pases se juegan antes de cada punto. */
    const val PASES_POR_PUNTO = 2

    /** Los tipos de juego que cuentan con un marcador. */
    fun hayMarcador(juego: Juego): Boolean =
        juego == Juego.Futbol || juego == Juego.Padel || juego == Juego.Voley

    /** A que equipo le toca cada indice de contendiente. La primera mitad entra por casa. */
    fun equipoDe(indice: Int, participantes: Int): Int =
        if (participantes <= 1 || indice < participantes / 2) 0 else 1

    /** Que equipo gana el partido segun la semilla. 0 = Casa, 1 = Visita. */
    fun ganador(semilla: Int): Int = Math.floorMod(semilla, 2)

    /**
     * El ganador cuando ya se dijo si gano el de casa; si no se dijo, el que sale de la semilla.
     */
    fun ganadorDicho(ganoElDeCasa: Boolean?, equipoDeCasa: Int, semilla: Int): Int =
        when (ganoElDeCasa) {
            true -> equipoDeCasa
            // This assumes equipoDeCasa is 0 or 1.
            false -> 1 - equipoDeCasa
            null -> ganador(semilla)
        }

    /**
     * La lista de equipos que marcan los goles, en el orden en que se hacen. Segun el segundo bit
     * de la semilla, el partido es liso o el perdedor descuenta en el medio.
     */
    fun puntos(semilla: Int, ganadorForzado: Int? = null): List<Int> {
        val ganador = ganadorForzado ?: ganador(semilla)
        val perdedor = 1 - ganador
        // The shape depends on semilla / 2. Seed 0 gives [0, 0], seed 2 gives [0, 1, 0] and seed 3
        // gives [1, 0, 1]. Either way the winner ends on exactly PARA_GANAR goals and the loser on
        // at most one.
        return if (Math.floorMod(semilla / 2, 2) == 1) {
            listOf(ganador, perdedor, ganador)
        } else {
            listOf(ganador, ganador)
        }
    }

    /** En cuantos pases se juega todo el partido: los de cada punto mas el del festejo. */
    fun pasesTotales(semilla: Int, ganadorForzado: Int? = null): Int =
        puntos(semilla, ganadorForzado).size * (PASES_POR_PUNTO + 1)

    /** El marcador (casa, visita) despues de [pasesJugados] pases. */
    fun marcador(semilla: Int, pasesJugados: Int, ganadorForzado: Int? = null): Pair<Int, Int> {
        var casa = 0
        var visita = 0
        for ((indice, equipo) in puntos(semilla, ganadorForzado).withIndex()) {
            // Goal passes grow with the index, so the first goal not yet reached ends the count.
            if (pasesJugados < pasesDelGol(indice)) break
            if (equipo == 0) casa++ else visita++
        }
        return casa to visita
    }

    /**
     * El segundo en que cae el punto [indice], segun el momento del punto de la jugada decisiva.
     * [turno] es lo que dura un pase.
     */
    fun segundoDelPunto(indice: Int, turno: Float, juego: Juego): Float {
        val momento = Jugada.momentoDelPunto(Jugada.tipoDecisivo(juego)) ?: 1f
        // The point lands inside the pass just before the goal pass. With indice 0, momento 0.5
        // and turno 2, that gives (2 - 1 + 0.5) * 2 = 3 seconds. With no momento it falls on the
        // goal pass itself.
        return (pasesDelGol(indice) - 1 + momento) * turno
    }

    /**
     * Adelanta [elapsed] lo que queda del pase despues del momento del punto de la jugada
     * decisiva. Sin ese momento, o con valores no validos, lo devuelve igual.
     */
    fun relojDelPartido(elapsed: Float, turno: Float, juego: Juego): Float {
        if (!elapsed.isFinite() || !turno.isFinite() || turno <= 0f) return elapsed
        val momento = Jugada.momentoDelPunto(Jugada.tipoDecisivo(juego)) ?: return elapsed
        // This shifts the clock so the moment the point is shown lines up with the start of the
        // goal pass. With momento 0.5 and turno 2 it adds 1 second, so 3 becomes 4, which is 2
        // passes * 2.
        return elapsed + (1f - momento.coerceIn(0f, 1f)) * turno
    }

    /** El grito del gol, segun el deporte. */
    fun gritoDelGol(juego: Juego): String = when (juego) {
        Juego.Padel, Juego.Voley -> "¡PUNTO!"
        else -> "¡GOL!"
    }

    /** El pase en que se marca el gol [indice]. */
    fun pasesDelGol(indice: Int): Int = (indice + 1) * PASES_POR_PUNTO + indice

    /** Que equipo esta festejando en este pase, o null si nadie. */
    fun festejando(semilla: Int, pasesJugados: Int, ganadorForzado: Int? = null): Int? {
        for ((indice, equipo) in puntos(semilla, ganadorForzado).withIndex()) {
            // Goals fall on passes 2, 5 and 8. Each point takes two playing passes plus one pass
            // of celebration.
            val inicio = pasesDelGol(indice)
            if (inicio <= pasesJugados && pasesJugados < inicio + FESTEJO_EN_PASES) {
                return equipo
            }
        }
        return null
    }

    /** El avance del festejo en este pase, o null si no hay festejo. */
    fun avanceDelFestejo(semilla: Int, pasesJugados: Int, avanceDelPase: Float): Float? {
        // The winner only changes who scores, not when, so leaving out ganadorForzado still finds
        // the same celebration passes.
        val equipo = festejando(semilla, pasesJugados) ?: return null
        if (equipo < 0) return null
        return avanceDelPase.coerceIn(0f, 1f)
    }

    /**
     * El avance del grito del ultimo gol ya marcado, de 0 a 1. Null si no hubo gol todavia o si
     * el grito ya paso.
     */
    fun avanceDelGrito(
        semilla: Int,
        elapsed: Float,
        turno: Float,
        ganadorForzado: Int? = null,
    ): Float? {
        // The range check also rejects a NaN or infinite elapsed.
        if (turno <= 0f || elapsed !in 0f..Float.MAX_VALUE) return null
        val puntos = puntos(semilla, ganadorForzado)
        // It walks back from the newest goal, so a later goal cuts off an earlier shout that is
        // still running.
        for (indice in puntos.indices.reversed()) {
            val inicio = pasesDelGol(indice) * turno
            if (elapsed >= inicio) {
                val enElPase = elapsed - inicio
                return if (enElPase < GRITO_S) (enElPase / GRITO_S).coerceIn(0f, 1f) else null
            }
        }
        return null
    }

    /** Si algun equipo ya llego a [PARA_GANAR] goles. */
    fun termino(semilla: Int, pasesJugados: Int, ganadorForzado: Int? = null): Boolean {
        val (casa, visita) = marcador(semilla, pasesJugados, ganadorForzado)
        return casa >= PARA_GANAR || visita >= PARA_GANAR
    }

    /**
     * Que hace una mascota del [equipo] cuando termina el partido: baila si gano, se sienta si
     * perdio. Null mientras se juega.
     */
    fun alFinal(
        semilla: Int,
        pasesJugados: Int,
        equipo: Int,
        ganadorForzado: Int? = null,
    ): PetAnimation? = when {
        !termino(semilla, pasesJugados, ganadorForzado) -> null
        // The winner is chosen the same way as in puntos, so it is always the team that reached
        // PARA_GANAR.
        equipo == (ganadorForzado ?: ganador(semilla)) -> PetAnimation.Dancing
        else -> PetAnimation.Sitting
    }

    /** Los segundos que pasaron desde el ultimo gol, o null si todavia no llego. */
    fun desdeElFinal(
        semilla: Int,
        elapsed: Float,
        turno: Float,
        ganadorForzado: Int? = null,
    ): Float? {
        if (turno !in 0f..Float.MAX_VALUE || turno <= 0f || elapsed !in 0f..Float.MAX_VALUE) {
            return null
        }
        val ultimoPunto = puntos(semilla, ganadorForzado).size - 1
        if (ultimoPunto < 0) return null
        val desde = elapsed - pasesDelGol(ultimoPunto) * turno
        return if (desde >= 0f) desde else null
    }

    /** El marcador tal como lo mira este equipo: el propio, primero. */
    fun tanteador(
        semilla: Int,
        pasesJugados: Int,
        equipoDeCasa: Int,
        ganadorForzado: Int? = null,
    ): String {
        val (casa, visita) = marcador(semilla, pasesJugados, ganadorForzado)
        return if (equipoDeCasa == 0) "$casa - $visita" else "$visita - $casa"
    }
}
