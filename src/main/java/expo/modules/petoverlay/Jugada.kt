package expo.modules.petoverlay

/**
 * El guion de los pases de un partido: quién le pasa a quién y con qué
 * jugada, siguiendo los puntos que decide [Partido.puntos].
 *
 * Cada punto ocupa [CICLO] pases: en el primero la pelota va del que
 * pierde el punto al que lo gana, y en el segundo el ganador lo define
 * con la jugada de ese juego.
 */
object Jugada {
  private const val CICLO = 3

  const val AL_ARCO = -1

  /** En qué momento del vuelo de la pelota se define el punto, según la jugada. */
  const val MOMENTO_DEL_PISO = 0.80f
  const val MOMENTO_DEL_SEGUNDO_PIQUE = 0.82f
  const val MOMENTO_DEL_ARCO = 0.86f

  fun pelotazo(
    juego: Juego,
    participantes: Int,
    semilla: Int,
    pase: Int,
    ganadorForzado: Int? = null,
  ): Pelotazo {
    val porDefecto = Pelotazo(VisitJuego.jugadorDelTurno(juego, participantes, pase), VisitJuego.jugadorDelTurno(juego, participantes, pase + 1), TipoDeJugada.Pase)

    if (!Partido.hayMarcador(juego) || participantes < 2 || pase < 0) {
      return porDefecto
    }

    val ganadores = Partido.puntos(semilla, ganadorForzado)
    val ronda = pase / CICLO

    // Ya no quedan puntos por jugar: pases comunes.
    if (ronda >= ganadores.size) {
      return porDefecto
    }

    val quien = ganadores[ronda]
    val ganador = jugadorDe(quien, participantes, ronda)
    val perdedor = jugadorDe(1 - quien, participantes, ronda)

    return when (pase % CICLO) {
      0 ->
        // El que va a perder el punto se la pasa al que lo gana.
        Pelotazo(perdedor, ganador, TipoDeJugada.Pase)

      1 -> Pelotazo(ganador, jugadorDe(1 - quien, participantes, ronda + 1), tipoDecisivo(juego))

      else -> porDefecto
    }
  }

  /** Con qué jugada se define un punto en cada juego. */
  fun tipoDecisivo(juego: Juego): TipoDeJugada =
    when (juego) {
      Juego.Voley -> TipoDeJugada.AlPiso

      Juego.Padel -> TipoDeJugada.DosPiques

      Juego.Futbol -> TipoDeJugada.AlArco

      else -> TipoDeJugada.Pase
    }

  /** En qué momento del vuelo se define el punto; null si la jugada no define nada. */
  fun momentoDelPunto(tipo: TipoDeJugada): Float? =
    when (tipo) {
      TipoDeJugada.Pase -> null

      TipoDeJugada.AlPiso -> MOMENTO_DEL_PISO

      TipoDeJugada.DosPiques -> MOMENTO_DEL_SEGUNDO_PIQUE

      TipoDeJugada.AlArco -> MOMENTO_DEL_ARCO
    }

  /** Un jugador del equipo, elegido por `variante` entre los que lo forman. */
  fun jugadorDe(
    equipo: Int,
    participantes: Int,
    variante: Int,
  ): Int {
    if (participantes <= 1) {
      return 0
    }

    val delEquipo = (0 until participantes).filter { Partido.equipoDe(it, participantes) == equipo }
    if (delEquipo.isEmpty()) {
      return 0
    }

    return delEquipo[Math.floorMod(variante, delEquipo.size)]
  }
}
