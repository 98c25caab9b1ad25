/*
 * Simulates a scripted two-a-side football match from a seed, where the caller's quienMete, given
 * the number of goals so far, picks which team scores next. avanzar turns real elapsed time into
 * fixed 1/120 s steps, and paso runs a phase machine: kickoff, open play, celebration, then either
 * another kickoff or the end. In open play the team with the ball makes a random number of passes
 * (4 to 7), then shoots if it is the chosen scorer, or else rolls the ball to the nearest rival.
 * The fields tiene, destinataria, tirando and ultimaQuePateo record who holds the ball, who it is
 * meant for, and whether it is a shot. aMundo rotates pitch coordinates into map coordinates.
 */
package expo.modules.petoverlay

import expo.modules.petoverlay.PartidoDePadel.Equipo
import expo.modules.petoverlay.PartidoDePadel.Jugadora

/**
 * Fútbol dos contra dos, reusando [Jugadora] del pádel: pases, remate al arco y festejo, hasta
 * llegar a 3 goles.
 *
 * Lógica pura y determinista: [avanzar] hace paso fijo (120 Hz) y [aMundo] lleva las coordenadas
 * de la cancha al mapa. Pura, sin UI.
 */
class PartidoDeFutbol(
    private val cancha: Parque.Cancha,
    private val semilla: Int,
    private val quienMete: (Int) -> Equipo,
) {
    /**
     * Snapshot of one goal: the team, the clock when it was scored, where it crossed the line (z)
     * and at what height (y), the passes in that play, and the seconds since that play began.
     */
    data class Gol(
        val equipo: Equipo,
        val reloj: Float,
        val z: Float,
        val y: Float,
        val pases: Int,
        val duracion: Float,
    )

    private enum class Fase { Saque, EnJuego, Festejando, Terminado }

    private val medioLargo = cancha.largo / 2f
    private val medioAncho = cancha.ancho / 2f
    private val radio = cancha.radioPelota

    /**
     * The ball physics is bounded by the half extents and uses the pitch's floor bounce and
     * friction.
     */
    private val fisica = Fisica.Cancha(0f, 0f, medioLargo, medioAncho, 0f, cancha.rebotePiso, cancha.rozamiento)

    // Cuatro parches, dos por equipo; cada una arranca en su lugar de espera.
    val jugadoras: List<Jugadora> = listOf(
        Jugadora(Equipo.A, 0, 0f, 0f),
        Jugadora(Equipo.A, 1, 0f, 0f),
        Jugadora(Equipo.B, 0, 0f, 0f),
        Jugadora(Equipo.B, 1, 0f, 0f),
    ).onEach { val (x, z) = casaDe(it); it.x = x; it.z = z }
    /**
     * Starts resting on the centre spot with its bottom touching the floor (y equals the radius).
     */
    var pelota: Fisica.Bola = Fisica.Bola(0f, radio, 0f, 0f, 0f, 0f)
        private set

    private val _goles = ArrayList<Gol>()
    private var fase = Fase.Saque
    private var faseHasta = PAUSA_ANTES_DEL_SAQUE
    var reloj = 0f
        private set
    private var sacaA = Equipo.A
    private var tiene: Jugadora? = null
    private var destinataria: Jugadora? = null
    private var tirando = false
    private var ultimaQuePateo: Jugadora? = null
    private var pasesDeLaJugada = 0
    private var pasesQueFaltan = 0
    private var inicioDeLaJugada = 0f
    private var sosteniendoHasta = 0f
    private var sobra = 0f
    /**
     * Int arithmetic wraps modulo 2^32, so every later draw depends only on semilla.
     */
    private var azar: Int = semilla * 1103515245 + 12345

    // Cada equipo ataca hacia el lado opuesto al suyo.
    private fun ataque(e: Equipo) = -e.lado

    // Lugar de espera de cada una, en su propio lado.
    private fun casaDe(j: Jugadora): Pair<Float, Float> =
        if (j.indice == 0) (j.equipo.lado * 0.90f) to -0.5f
        else (j.equipo.lado * medioLargo * 0.62f) to 0.6f

    val goles: List<Gol> get() = _goles
    val marcador: Pair<Int, Int>
        get() = _goles.count { it.equipo == Equipo.A } to _goles.count { it.equipo == Equipo.B }
    /**
     * A is checked first, but play stops at the first goal that reaches the target, so both cannot
     * qualify at once.
     */
    val ganador: Equipo?
        get() = when {
            marcador.first >= GOLES_PARA_GANAR -> Equipo.A
            marcador.second >= GOLES_PARA_GANAR -> Equipo.B
            else -> null
        }
    val terminado: Boolean get() = fase == Fase.Terminado
    var jugadasForzadas = 0
        private set
    var salidas = 0
        private set

    /**
     * Returns a hop height between 0 and 0.45, only for the winners once the match is over. The
     * phase offset of 1.3 per index makes teammates bounce out of step.
     */
    fun festejo(j: Jugadora, t: Float): Float {
        if (!terminado || j.equipo != ganador) return 0f
        return kotlin.math.abs(kotlin.math.sin(t * 7f + j.indice * 1.3f)) * 0.45f
    }

    /**
     * Takes 16 bits from the middle of the state. ushr keeps the result non-negative, so the value
     * lies in [0, 1].
     */
    private fun sorteo(): Float {
        azar = azar * 1103515245 + 12345
        return ((azar ushr 8) and 0xFFFF) / 65535f
    }

    /**
     * dt is clamped to 0.5 s, so one call runs at most 60 steps. The leftover time carries over to
     * the next call; for example, dt 0.02 runs 2 steps and keeps about 0.0033 s.
     */
    fun avanzar(dt: Float) {
        sobra += dt.coerceIn(0f, 0.5f)
        // Paso fijo de 1/120 s.
        while (sobra >= 0.008333334f && fase != Fase.Terminado) {
            sobra -= 0.008333334f
            paso()
        }
    }

    private fun paso() {
        reloj += 0.008333334f
        // Counts down the kick timer that patear sets to 0.28 s.
        for (j in jugadoras) j.golpeando = (j.golpeando - 0.008333334f).coerceAtLeast(0f)

        when (fase) {
            Fase.Saque -> {
                for (j in jugadoras) {
                    val (cx, cz) = casaDe(j); moverHacia(j, cx, cz)
                }
                // The ball is reset every step of the kickoff phase, so nothing can move it before
                // sacar runs.
                pelota = Fisica.Bola(0f, radio, 0f, 0f, 0f, 0f)
                if (reloj >= faseHasta) sacar()
            }
            Fase.EnJuego -> jugar()
            Fase.Festejando -> {
                pelota = Fisica.paso(pelota, fisica, radio)
                // Stops the ball at the back of the net: vx is zeroed and vz is cut to 20%.
                if (kotlin.math.abs(pelota.x) > medioLargo + FONDO_DE_RED) {
                    pelota = pelota.copy(x = (if (pelota.x > 0) 1f else -1f) * (medioLargo + FONDO_DE_RED), vx = 0f, vz = pelota.vz * 0.2f)
                }
                for (j in jugadoras) {
                    val (cx, cz) = casaDe(j); moverHacia(j, cx, cz, lento = true)
                }
                if (reloj >= faseHasta) despuesDelGol()
            }
            Fase.Terminado -> Unit
        }
    }

    private fun sacar() {
        // The serving team's index-0 player is teleported to the centre and holds the ball for
        // SOSTIENE seconds.
        val saca = jugadoras.first { it.equipo == sacaA && it.indice == 0 }
        saca.x = 0f; saca.z = 0f
        tiene = saca
        sosteniendoHasta = reloj + SOSTIENE
        inicioDeLaJugada = reloj
        nuevaPosesion()
        fase = Fase.EnJuego
    }

    private fun nuevaPosesion() {
        // Gives a count from 4 to 7. sorteo can return exactly 1.0, which would give 4, so the cap
        // keeps the count at 7. For example, 0.5 gives 4 + 2 = 6.
        pasesQueFaltan = PASES_MINIMOS + (sorteo() * (PASES_MAXIMOS - PASES_MINIMOS + 1)).toInt().coerceAtMost(PASES_MAXIMOS - PASES_MINIMOS)
        pasesDeLaJugada = 0
    }

    private fun jugar() {
        val t = tiene
        if (t != null) {
            // A held ball sits 0.25 ahead of the holder, toward the goal she attacks.
            pelota = Fisica.Bola(t.x + ataque(t.equipo) * 0.25f, radio, t.z, 0f, 0f, 0f)
            moverSinPelota()
            if (reloj >= sosteniendoHasta) patear(t)
        } else {
            val antes = pelota
            pelota = Fisica.paso(pelota, fisica, radio)
            moverSinPelota()
            // A goal needs the ball to cross an end line during this step, pass between the posts
            // with room for its radius, and stay below the bar. A crossing at the +x end is
            // credited to A.
            val entraA = pelota.x > medioLargo && antes.x <= medioLargo
            val entraB = pelota.x < -medioLargo && antes.x >= -medioLargo
            if ((entraA || entraB) && kotlin.math.abs(pelota.z) < MEDIO_ARCO - radio && (pelota.y + radio) < ALTO_DE_ARCO) {
                gol(if (entraA) Equipo.A else Equipo.B, pelota.z, pelota.y)
                return
            }
            // Past 0.6 beyond an end or 0.3 beyond a side, the ball goes straight to the intended
            // receiver, or to the player nearest the centre if there is none.
            if (kotlin.math.abs(pelota.x) > medioLargo + 0.6f || kotlin.math.abs(pelota.z) > medioAncho + 0.3f) {
                salidas++
                recibir((destinataria ?: jugadoras.minBy { distancia2(it.x, it.z, 0f, 0f) }))
                return
            }
            if (!tirando) {
                val d = destinataria
                // A pass is controlled once the ball is within CONTROL (0.45) of its receiver.
                // Squared distances are compared.
                if (d != null && distancia2(d.x, d.z, pelota.x, pelota.z) < (CONTROL * CONTROL)) recibir(d)
            }
        }
        // Any play longer than 40 s ends with a forced goal for the team quienMete picks, recorded
        // at z 0 and height radius.
        if (reloj - inicioDeLaJugada > TOPE_DE_UNA_JUGADA) {
            jugadasForzadas++
            gol(quienMete(_goles.size), 0f, radio)
        }
    }

    private fun recibir(j: Jugadora) {
        // Possession changes when nobody has kicked yet or the last kicker was on the other team.
        // Only then is the pass count redrawn.
        val cambio = ultimaQuePateo == null || ultimaQuePateo!!.equipo != j.equipo
        tiene = j
        destinataria = null
        tirando = false
        // The hold time is between 0.8 and 1.05 s.
        sosteniendoHasta = reloj + SOSTIENE + sorteo() * 0.25f
        if (cambio) nuevaPosesion()
    }

    /**
     * Shoots once the passes run out and this team is due to score. If the passes run out and it
     * is not due, she gives the ball to the nearest rival. Otherwise she passes to her teammate.
     */
    private fun patear(j: Jugadora) {
        val compa = jugadoras.first { it.equipo == j.equipo && it !== j }
        val cobrar = quienMete(_goles.size) == j.equipo

        tiene = null
        ultimaQuePateo = j
        j.golpeando = 0.28f
        pasesDeLaJugada++

        if (pasesQueFaltan <= 0 && cobrar) {
            val gx = ataque(j.equipo) * (medioLargo + FONDO_DE_RED)
            // Aims at the back of the net on a random side, at 35% to 65% of the half goal width
            // (0.28 to 0.52).
            val gz = (if (sorteo() < 0.5f) -1f else 1f) * MEDIO_ARCO * (sorteo() * 0.3f + 0.35f)
            // Flight time is distance divided by 8; a 4 m shot takes 0.5 s.
            val vuelo = distancia2(gx, gz, pelota.x, pelota.z).let { kotlin.math.sqrt(it) } / VELOCIDAD_DE_TIRO
            pelota = Fisica.golpeHacia(pelota.copy(y = radio), gx, radio, gz, vuelo)
            tirando = true
            destinataria = null
            return
        }

        if (pasesQueFaltan <= 0) {
            // Uses a short margin of 0.2 so the rival picks the ball up, which triggers a new
            // possession in recibir.
            val rival = jugadoras.filter { it.equipo != j.equipo }.minBy { distancia2(it.x, it.z, j.x, j.z) }
            rodarHacia(rival.x, rival.z, 0.2f)
            destinataria = rival
            return
        }

        pasesQueFaltan--
        rodarHacia(compa.x, compa.z, 0.6f)
        destinataria = compa
    }

    private fun rodarHacia(tx: Float, tz: Float, margen: Float) {
        val dx = tx - pelota.x
        val dz = tz - pelota.z
        // The 0.3 floor keeps the direction division finite when the target sits on the ball.
        val d = kotlin.math.sqrt(dx * dx + dz * dz).coerceAtLeast(0.3f)
        // Uses the speed that a constant deceleration equal to rozamiento would use up over d +
        // margen, plus 0.3, capped at 4. For example, rozamiento 2, d 3 and margin 0.6 give √14.4
        // + 0.3 ≈ 4.09, so the speed is 4.
        val velocidad = (kotlin.math.sqrt(2f * fisica.rozamiento * (d + margen)) + 0.3f).coerceAtMost(VELOCIDAD_DE_PASE)
        pelota = Fisica.Bola(pelota.x, radio, pelota.z, dx / d * velocidad, 0f, dz / d * velocidad)
        tirando = false
    }

    private fun moverSinPelota() {
        val t = tiene
        // The attacking side is the holder's team, else the last kicker's team, else the serving
        // team.
        val equipo = t?.equipo ?: ultimaQuePateo?.equipo ?: sacaA
        for (j in jugadoras) {
            if (j === t) continue
            val nuevoX: Float
            val nuevoZ: Float
            when {
                j === destinataria && !tirando -> {
                    // The receiver runs to where the ball will be in 0.25 s.
                    nuevoX = pelota.x + pelota.vx * 0.25f; nuevoZ = pelota.z + pelota.vz * 0.25f
                }
                j.equipo == equipo -> {
                    // Se adelanta hacia el arco rival, del lado contrario a la pelota.
                    nuevoX = (pelota.x + ataque(j.equipo) * 1.4f).coerceIn(-medioLargo * 0.8f, medioLargo * 0.8f)
                    nuevoZ = (if (pelota.z > 0) -medioAncho else medioAncho) * 0.45f
                }
                else -> {
                    // Here marcador is a local variable holding the defender closest to the ball.
                    // It hides the score property inside this block.
                    val marcador = jugadoras.filter { it.equipo == j.equipo }.minBy { distancia2(it.x, it.z, pelota.x, pelota.z) }
                    val arco = j.equipo.lado * medioLargo
                    if (j === marcador) {
                        // La más cercana se pone entre la pelota y su arco.
                        val ax = arco - pelota.x
                        val az = (0f - pelota.z)
                        val n = kotlin.math.sqrt(ax * ax + az * az).coerceAtLeast(0.01f)
                        // Stands 0.9 from the ball, on the line to the centre of her own goal.
                        nuevoX = pelota.x + ax / n * DISTANCIA_DE_MARCA
                        nuevoZ = pelota.z + az / n * DISTANCIA_DE_MARCA
                    } else {
                        // Defiende su arco y sigue a la pelota de lado.
                        nuevoX = arco * 0.8f; nuevoZ = pelota.z * 0.35f
                    }
                }
            }
            // Every target is kept 0.2 inside the pitch edges.
            moverHacia(j, nuevoX.coerceIn(-medioLargo + 0.2f, medioLargo - 0.2f), nuevoZ.coerceIn(-medioAncho + 0.2f, medioAncho - 0.2f))
        }
    }

    /**
     * Moves a player at most one step's worth of distance toward the target. When the target is
     * within that step, she snaps to it and her velocity is zeroed.
     */
    private fun moverHacia(j: Jugadora, ox: Float, oz: Float, lento: Boolean = false) {
        val dx = ox - j.x
        val dz = oz - j.z
        val d = kotlin.math.sqrt(dx * dx + dz * dz)
        val velocidad = if (lento) VELOCIDAD_DE_JUGADORA * 0.5f else VELOCIDAD_DE_JUGADORA
        val paso = velocidad * 0.008333334f
        if (d <= paso) { j.vx = 0f; j.vz = 0f; j.x = ox; j.z = oz }
        else { j.vx = dx / d * velocidad; j.vz = dz / d * velocidad; j.x += dx / d * paso; j.z += dz / d * paso }
    }

    private fun gol(equipo: Equipo, z: Float, y: Float) {
        _goles.add(Gol(equipo, reloj, z, y, pasesDeLaJugada, reloj - inicioDeLaJugada))
        tiene = null
        destinataria = null
        tirando = false
        fase = Fase.Festejando
        faseHasta = reloj + PAUSA_DESPUES_DEL_GOL
        // The team that conceded takes the next kickoff.
        sacaA = equipo.otro
    }

    private fun despuesDelGol() {
        // Called after the celebration pause. The match ends only if the last goal reached
        // GOLES_PARA_GANAR.
        if (ganador != null) fase = Fase.Terminado
        else { fase = Fase.Saque; faseHasta = reloj + PAUSA_ANTES_DEL_SAQUE }
    }

    /**
     * Rotates by giro and offsets by the pitch centre; with giro 0 this is simply centro plus (lx,
     * lz).
     */
    fun aMundo(lx: Float, lz: Float): Parque.Punto {
        val c = kotlin.math.cos(cancha.giro)
        val s = kotlin.math.sin(cancha.giro)
        return Parque.Punto(cancha.centro.x + lx * c + lz * s, cancha.centro.z - lx * s + lz * c)
    }

    /**
     * Squared distance, compared against squared thresholds so no square root is needed.
     */
    private fun distancia2(ax: Float, az: Float, bx: Float, bz: Float): Float {
        val dx = ax - bx; val dz = az - bz; return dx * dx + dz * dz
    }

    /**
     * Values are in seconds, pitch units and units per second. A play of 4 to 7 passes is drawn
     * from PASES_MINIMOS and PASES_MAXIMOS.
     */
    companion object {
        const val GOLES_PARA_GANAR = 3
        const val VELOCIDAD_DE_TIRO = 8.0f
        const val VELOCIDAD_DE_PASE = 4.0f
        const val VELOCIDAD_DE_JUGADORA = 3.2f
        const val TOPE_DE_UNA_JUGADA = 40f
        const val SOSTIENE = 0.80f
        const val PASES_MINIMOS = 4
        const val PASES_MAXIMOS = 7
        const val CONTROL = 0.45f
        const val DISTANCIA_DE_MARCA = 0.9f
        const val PAUSA_DESPUES_DEL_GOL = 2.2f
        const val PAUSA_ANTES_DEL_SAQUE = 1.2f
        const val MEDIO_ARCO = 0.8f
        const val ALTO_DE_ARCO = 1.0f
        const val FONDO_DE_RED = 0.5f
    }
}
