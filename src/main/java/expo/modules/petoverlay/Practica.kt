package expo.modules.petoverlay

/**
 * La práctica de pelotazo: una serie al mejor de tres puntos, de tres
 * pases cada uno. Los primeros puntos suman un pase de festejo, y
 * llegar a dos puntos cierra la práctica.
 */
class Practica(private val participantes: Int) {

    /** Qué equipo metió cada punto, en orden. */
    private val decididos = mutableListOf<Int>()

    /** El equipo del último participante. */
    private val equipoDeCasa = Partido.equipoDe(participantes - 1, maxOf(participantes, 2))

    /** Qué equipo metió cada punto, en orden. */
    fun puntos(): List<Int> = decididos.toList()

    fun marcador(): Pair<Int, Int> =
        decididos.count { it == 0 } to decididos.count { it == 1 }

    /**
     * Two points end the match, and paso stops recording once this is true, so at most three
     * points are ever stored.
     */
    fun termino(): Boolean {
        val (ceros, unos) = marcador()
        return ceros >= PARA_GANAR || unos >= PARA_GANAR
    }

    /** Quién tiene la copa: 0, 1 o, si nadie la llevó todavía, null. */
    fun ganador(): Int? {
        val (ceros, unos) = marcador()
        return when {
            ceros >= PARA_GANAR -> 0
            unos >= PARA_GANAR -> 1
            else -> null
        }
    }

    /** ¿La ganó el equipo de casa? null mientras siga. */
    fun ganoLaDeCasa(): Boolean? = ganador()?.let { it == equipoDeCasa }

    /**
     * En qué pase del punto [indice] entra el gol: 1 si lo metió el
     * equipo de casa, 2 si no; null si el punto no se decidió.
     */
    fun paseDelGolDelPunto(indice: Int): Int? = when (decididos.getOrNull(indice)) {
        null -> null
        equipoDeCasa -> 1
        else -> 2
    }

    /** El segundo en que se ve el gol del punto [indice]. */
    fun segundoDelPunto(indice: Int, turno: Float): Float? =
        paseDelGolDelPunto(indice)?.let { gol -> (arranqueDelPunto(indice) + gol + Jugada.MOMENTO_DEL_ARCO) * turno }

    /**
     * Qué tanto va el grito del último gol que ya se vio en el segundo
     * [elapsed]: 0 recién marca, 1 al terminar; null si no hay grito en curso.
     */
    fun avanceDelGrito(elapsed: Float, turno: Float): Float? {
        if (turno <= 0f || !elapsed.isFinite()) return null
        // Goal times grow with the point index, so the first visible goal found from the end is
        // the latest, and if its shout has expired none is running. With turno 0.5, an away goal
        // in point 1 shows at (4 + 2 + 0.86) × 0.5 = 3.43 s; at 4.18 s the shout is at 0.75 / 1.5
        // = 0.5.
        for (i in decididos.indices.reversed()) {
            val momento = segundoDelPunto(i, turno) ?: continue
            if (elapsed < momento) continue
            val tras = elapsed - momento
            return if (tras < GRITO) (tras / GRITO).coerceIn(0f, 1f) else null
        }
        return null
    }

    /**
     * El marcador como se ve en el segundo [elapsed]: cada punto cuenta
     * desde que se ve su gol.
     */
    fun marcadorVisible(elapsed: Float, turno: Float): Pair<Int, Int> {
        // Unlike marcador, a point counts only once its goal time has passed.
        var ceros = 0
        var unos = 0
        for (i in decididos.indices) {
            val momento = segundoDelPunto(i, turno) ?: continue
            if (elapsed < momento) continue
            if (decididos[i] == 0) ceros++ else unos++
        }
        return ceros to unos
    }

    /**
     * Cuántos segundos pasaron desde el último gol si el partido ya
     * terminó; null si sigue o si ese gol todavía no se vio.
     */
    fun desdeElFinal(elapsed: Float, turno: Float): Float? {
        // termino needs at least two points, so decididos.size - 1 is a valid index here.
        if (!termino() || !elapsed.isFinite()) return null
        val momento = segundoDelPunto(decididos.size - 1, turno) ?: return null
        return (elapsed - momento).takeIf { it >= 0f }
    }

    /**
     * Point 0 takes passes 0–2, pass 3 celebrates, point 1 takes 4–6, pass 7 celebrates, and point
     * 2 takes 8–10: 3 × 3 + 2 = 11 passes.
     */
    companion object {
        const val PASES_POR_PUNTO = 3
        const val PARA_GANAR = 2
        const val AL_MEJOR_DE = 3
        /** Los pases que dura un partido completo. */
        fun pasesTotalesMaximos() = AL_MEJOR_DE * PASES_POR_PUNTO + FESTEJOS_INTERMEDIOS
        /** Desde qué pase del punto se decide quién lo gana. */
        const val PASE_DEL_MOMENTO = 1
        /** Cuánto dura el grito de un gol, en segundos. */
        private const val GRITO = 1.5f
        /** Cuántos puntos llevan un pase extra de festejo al final. */
        const val FESTEJOS_INTERMEDIOS = 2
    }

    /** Qué punto se juega en el pase [pase]; null entre puntos o después del último. */
    fun puntoEnJuego(pase: Int): Int? {
        for (i in 0 until AL_MEJOR_DE) {
            val arranque = arranqueDelPunto(i)
            if (arranque <= pase && pase < arranque + PASES_POR_PUNTO) return i
        }
        return null
    }

    /** El pase en que empieza el punto [indice]: los primeros puntos suman un pase de festejo. */
    fun arranqueDelPunto(indice: Int): Int {
        var arranque = 0
        for (j in 0 until indice) arranque += PASES_POR_PUNTO + if (j < FESTEJOS_INTERMEDIOS) 1 else 0
        return arranque
    }

    /**
     * Registra el pase [pase]: desde el [PASE_DEL_MOMENTO] del punto en
     * juego, el punto es del equipo de casa si [alentada], si no del otro.
     */
    fun paso(pase: Int, alentada: Boolean) {
        if (termino()) return
        val indice = puntoEnJuego(pase) ?: return
        // Only the next undecided point is recorded, so later calls in the same point keep the
        // first result.
        if (indice != decididos.size) return
        // The opening pass of a point never decides it; the first call from pass 1 on does.
        if (pase - arranqueDelPunto(indice) < PASE_DEL_MOMENTO) return
        decididos.add(if (alentada) equipoDeCasa else 1 - equipoDeCasa)
    }

    /**
     * Qué equipo festeja en el pase [pase]: el que metió el punto en juego
     * una vez pasado su gol o, entre puntos, el que metió el último; null
     * si nadie.
     */
    fun festejando(pase: Int): Int? {
        val indice = puntoEnJuego(pase)
        if (indice == null) {
            // This counts the points whose passes have ended. At pass 3 the count is 1, so the
            // winner of point 0 celebrates, or null if that point was never decided.
            val mientrasTanto = (0 until AL_MEJOR_DE).count {
                arranqueDelPunto(it) + PASES_POR_PUNTO <= pase
            }
            return decididos.getOrNull(mientrasTanto - 1)
        }
        val equipoDelPunto = decididos.getOrNull(indice) ?: return null
        val corre = pase - arranqueDelPunto(indice)
        val gol = paseDelGolDelPunto(indice) ?: return null
        // An away goal on pass 2, the last of its point, is celebrated only on the pass after the
        // point.
        return if (corre > gol) equipoDelPunto else null
    }

    /** ¿Hay pelota en cancha en el pase [pase]? Mientras no terminó y nadie festeja. */
    fun hayPelota(pase: Int): Boolean =
        !termino() && festejando(pase) == null

    /** Cómo se ve el pase [pase]. */
    fun pelotazo(pase: Int): Pelotazo {
        // The shot comes on the pass that paseDelGolDelPunto gives: pass 1 for the home team and
        // pass 2 for the other. Outside a point, or while the point is undecided, it is a plain
        // pass.
        val conLaPelota = participantes - 1
        val indice = puntoEnJuego(pase)
            ?: return Pelotazo(0, conLaPelota, TipoDeJugada.Pase)
        val corre = pase - arranqueDelPunto(indice)
        val equipoDelPunto = decididos.getOrNull(indice)
        return when {
            // primer pase del punto
            corre == 0 -> Pelotazo(0, conLaPelota, TipoDeJugada.Pase)
            // segundo pase: al arco si el punto es del equipo de casa
            corre == 1 && equipoDelPunto == equipoDeCasa ->
                Pelotazo(conLaPelota, -1, TipoDeJugada.AlArco)
            corre == 1 -> Pelotazo(conLaPelota, 0, TipoDeJugada.Pase)
            // después: al arco si el punto es del otro equipo
            equipoDelPunto == null || equipoDelPunto == equipoDeCasa ->
                Pelotazo(0, conLaPelota, TipoDeJugada.Pase)
            else -> Pelotazo(0, -1, TipoDeJugada.AlArco)
        }
    }

}
