package expo.modules.petoverlay

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Un partido íntegro de pádel dobles: dos parejas, un tanteo de verdad y una
 * pelota que vuela con su física. Se juega solo, sin que nadie lo toque, pero
 * con un resultado que significa algo: al final hay un ganador.
 *
 * Quién gana cada punto lo decide `ganadorDelPunto`; el peloteo sólo arma el
 * camino hasta ese resultado.
 */
class PartidoDePadel(
    private val cancha: Parque.Cancha,
    private val semilla: Int,
    /** Quién gana el punto número N. */
    private val ganadorDelPunto: (Int) -> Equipo,
) {
    enum class Equipo {
        A, B;

        val otro: Equipo get() = if (this == A) B else A

        /** En qué mitad de la cancha está este equipo: -1 o 1 sobre x. */
        val lado: Float get() = if (this == A) -1f else 1f
    }

    /** Una de las cuatro. El equipo manda, `indice` es su lugar ahí adentro. */
    class Jugadora(
        val equipo: Equipo,
        val indice: Int,
        var x: Float,
        var z: Float,
    ) {
        /** Cuánto le dura todavía el gesto del golpe. */
        var golpeando = 0f
        var vx = 0f
        var vz = 0f
    }

    /** Cómo se entregó un punto. Sirve para contarlo, no para jugarlo. */
    enum class Motivo { DoblePique, PiqueEnSuCampo, ParedSinPique, Red }

    data class Punto(val ganador: Equipo, val motivo: Motivo, val duracion: Float, val golpes: Int, val deOro: Boolean)

    // --- La geometría vive en coordenadas locales ---
    // x mide a lo largo (±largo/2), z a lo ancho (±ancho/2).

    private val medioLargo = cancha.largo / 2f
    private val medioAncho = cancha.ancho / 2f
    private val radio = cancha.radioPelota

    /** La caja de la física se arma una sola vez. */
    private val fisica = Fisica.Cancha(
        0f,
        0f,
        medioLargo,
        medioAncho,
        0f,
        cancha.rebotePiso,
        cancha.rozamiento,
        cancha.altoDePared,
    )

    // =========================================================================

    val jugadoras = listOf(
        Jugadora(Equipo.A, 0, 0f, 0f),
        Jugadora(Equipo.A, 1, 0f, 0f),
        Jugadora(Equipo.B, 0, 0f, 0f),
        Jugadora(Equipo.B, 1, 0f, 0f),
    )

    /** Dónde espera cada una entre puntos: un puesto fijo en su campo. */
    private fun casaDe(j: Jugadora): Pair<Float, Float> {
        val lado = j.equipo.lado * medioLargo * 0.74f
        val puesto = (if (j.indice == 0) -1f else 1f) * medioAncho * 0.5f
        return lado to puesto
    }

    var pelota = Fisica.Bola(0f, radio, 0f, 0f, 0f, 0f)
        private set

    var tanteo = Tanteo()
        private set

    private val _puntos = ArrayList<Punto>()
    val puntos: List<Punto> get() = _puntos
    val marcador: Pair<Int, Int> get() = tanteo.juegos
    val terminado get() = fase == Fase.Terminado
    val enPuntoDeOro get() = tanteo.enPuntoDeOro

    /**
     * Each player's phase is offset by indice, so the two winners don't jump in step.
     */
    fun festejo(j: Jugadora, t: Float) =
        if (terminado && j.equipo == ganador) ALTO_DEL_FESTEJO * kotlin.math.abs(kotlin.math.sin(t * 7f + j.indice * 1.3f)) else 0f

    val ganador: Equipo?
        get() = when {
            tanteo.juegosA >= JUEGOS_PARA_GANAR -> Equipo.A
            tanteo.juegosB >= JUEGOS_PARA_GANAR -> Equipo.B
            else -> null
        }

    private var fase: Fase = Fase.Preparando
    private var faseHasta = PAUSA_ANTES_DEL_SAQUE
    private var pego = Equipo.A
    private var cruzo = false
    private var remate = false
    private var golpes = 0
    private var golpesDelPunto = 0
    private var inicioDelPunto = 0f
    private var sacador = Equipo.A
    private var sacaLaUno = true
    /** Veces que un punto llegó al tope de tiempo y se cerró a la fuerza. */
    var puntosForzados = 0
        private set
    private var reloj = 0f
    private var sobra = 0f
    /**
     * The same semilla always gives the same run of sorteo values.
     */
    private var azar = semilla * 1103515245 + 12345
    /** Cuántos piques llevaba la pelota en cada recepción. */
    private val _piquesAlRecibir = ArrayList<Int>()
    val piquesAlRecibir: List<Int> get() = _piquesAlRecibir

    private fun sorteo(): Float {
        azar = azar * 1103515245 + 12345
        // Takes bits 8..23 of the state, dropping the low bits, which have short periods in this
        // kind of generator. The result lies in [0, 1], with both ends included. Int overflow
        // wraps, and the wrapping is part of the sequence.
        return ((azar ushr 8) and 0xFFFF) / 65535f
    }

    init {
        // Players start at their posts, so they don't walk in from the centre before the first
        // serve.
        jugadoras.forEach { val (x, z) = casaDe(it); it.x = x; it.z = z }
        prepararPunto()
    }

    private enum class Fase { Preparando, EnJuego, Festejando, Terminado }

    // =========================================================================
    // Avance
    //
    // Paso fijo a 120 Hz (1/120 s); lo que sobra queda para el próximo avance.
    // =========================================================================

    fun avanzar(dt: Float) {
        // A frame longer than half a second only counts as 0.5 s, so at most 60 steps run per
        // call, and a negative dt adds nothing.
        sobra += dt.coerceIn(0f, 0.5f)
        // Leftover time below one step stays in sobra for the next call; once the match is over no
        // more steps run.
        while (sobra >= 1f / 120f && fase != Fase.Terminado) {
            sobra -= 1f / 120f
            paso()
        }
    }

    private fun paso() {
        reloj += 1f / 120f
        jugadoras.forEach { it.golpeando = (it.golpeando - 1f / 120f).coerceAtLeast(0f) }

        when (fase) {
            Fase.Preparando -> {
                irACasa()
                if (reloj >= faseHasta) sacar()
            }

            Fase.EnJuego -> jugar()

            Fase.Festejando -> {
                irACasa()
                if (reloj >= faseHasta) siguientePunto()
            }

            Fase.Terminado -> Unit
        }
    }

    // =========================================================================
    // El punto
    // =========================================================================

    private fun jugar() {
        val antes = pelota
        pelota = Fisica.paso(pelota, fisica, radio)

        // ¿Cruzó la red? Si pasó por debajo, el punto es de la otra.
        if (antes.x != 0f && (antes.x < 0f) != (pelota.x < 0f)) {
            val altura = pelota.y - radio
            if (altura < ALTO_DE_RED) return terminarPunto(pego.otro, Motivo.Red)
            cruzo = true
        }

        // El piso: picar en el propio campo es error de quien pegó; dos piques
        // del otro lado, error de quien tenía que devolverla.
        if (pelota.piques > antes.piques) {
            if (!cruzo) return terminarPunto(pego.otro, Motivo.PiqueEnSuCampo)
            if (pelota.piques >= 2) return terminarPunto(pego, Motivo.DoblePique)
        }

        // Una pelota que cruzó y pega en la pared sin haber picado es error.
        if (pelota.toqueDePared && !antes.toqueDePared && cruzo && pelota.piques == 0) {
            return terminarPunto(pego.otro, Motivo.ParedSinPique)
        }

        mover()

        // Recepción: la pelota picó en campo rival y está al alcance.
        if (cruzo && pelota.piques == 1 && !remate && pelota.y <= ALTURA_MAXIMA_DE_GOLPE) {
            val quien = jugadoras
                .filter { it.equipo == pego.otro }
                .minByOrNull { distancia2(it.x, it.z, pelota.x, pelota.z) }
            if (quien != null && distancia2(quien.x, quien.z, pelota.x, pelota.z) < ALCANCE * ALCANCE) {
                _piquesAlRecibir.add(pelota.piques)
                golpear(quien)
            }
        }

        // Tope de tiempo: un punto que no termina se cierra a la fuerza.
        if (reloj - inicioDelPunto > TOPE_DE_UN_PUNTO) {
            // A forced close awards the point to the scripted winner and records it as DoblePique.
            puntosForzados++
            terminarPunto(ganadorDelPunto(_puntos.size), Motivo.DoblePique)
        }
    }

    /** Saca la jugadora que le toca al equipo sacador. */
    private fun sacar() {
        val sacadora = jugadoras.first { it.equipo == sacador && it.indice == if (sacaLaUno) 0 else 1 }
        pelota = Fisica.Bola(sacadora.x, 0.9f, sacadora.z, 0f, 0f, 0f)
        fase = Fase.EnJuego
        inicioDelPunto = reloj
        golpes = 0
        // The serve lands 42% deep into the rival half, on the opposite side, at 80% of the
        // server's z.
        golpearHacia(sacadora, sacador.otro.lado * medioLargo * 0.42f, -sacadora.z * 0.8f, normal = true)
    }

    /**
     * Decide a dónde la manda. En el último golpe del punto, el equipo que
     * tiene que ganarlo remata y el otro pega un golpe flojo que lo pierde;
     * antes de eso, un golpe normal al campo rival.
     */
    private fun golpear(j: Jugadora) {
        // golpes already includes the serve, since sacar resets it to 0 and golpearHacia adds 1.
        // With golpesDelPunto = 8, the hit taken while golpes = 7 is the last one.
        val ultimo = golpes + 1 >= golpesDelPunto
        val ganador = ganadorDelPunto(_puntos.size)

        if (ultimo && j.equipo == ganador) {
            // El remate: al costado contrario de la rival más lejana.
            val lejos = jugadoras
                .filter { it.equipo == j.equipo.otro }
                .maxByOrNull { distancia2(it.x, it.z, j.x, j.z) }
            // If there is no rival, this falls back to the +z side.
            val costado = (if ((lejos?.z ?: 0f) > 0f) -1f else 1f) * medioAncho * 0.72f
            golpearHacia(j, j.equipo.otro.lado * medioLargo * 0.62f, costado, normal = false)
            // This has to come after golpearHacia, which always clears remate. Leaving it true
            // blocks the next reception, so the smash ends on a second bounce or the wall.
            remate = true
            return
        }

        // The losing hit skips the net check and leaves cruzo false, so its bounce on the hitter's
        // own side gives the point to the other team through PiqueEnSuCampo.
        if (ultimo) {
            // Punto que pierde a propósito: un golpe flojo hacia su propio campo.
            val al = j.equipo.lado * 0.55f
            pelota = Fisica.golpeHacia(pelota.copy(y = pelota.y.coerceAtLeast(0.5f)), al, radio, j.z * 0.6f, 0.32f)
            pego = j.equipo; cruzo = false; golpes++
            j.golpeando = DURACION_DEL_GESTO
            return
        }

        // Golpe normal: a un costado al azar del campo rival.
        val costado = (if (sorteo() < 0.5f) -1f else 1f) * medioAncho * (0.35f + 0.25f * sorteo())
        // Depth is 42–60% of the half-length; width is 35–60% of the half-width.
        golpearHacia(j, j.equipo.otro.lado * medioLargo * (0.42f + 0.18f * sorteo()), costado, normal = true)
    }

    /** Apunta a (tx, tz); si el arco no libra la red, lo reintenta subiendo el
     *  último parámetro del golpe de a 0,05, hasta 30 veces. */
    private fun golpearHacia(j: Jugadora, tx: Float, tz: Float, normal: Boolean) {
        // The contact point is halfway between ball and player in x, nudged 0.1 toward the net,
        // and at least 0.55 high.
        val listo = pelota.copy(
            x = j.x + j.equipo.lado * -0.1f + (pelota.x - j.x) * 0.5f,
            y = pelota.y.coerceAtLeast(0.55f),
            z = pelota.z,
        )
        val vueloInicial = (if (normal) 0.8f + 0.25f * sorteo() else 0.62f)
        var b = Fisica.golpeHacia(listo, tx, radio, tz, vueloInicial)
        var a = vueloInicial
        var intentos = 0
        // After 30 raises the parameter has gone up by 1.5 in total. The last arc is kept even if
        // it still fails, and the point may then end at the net.
        while (!libraLaRed(b) && intentos < 30) {
            a += 0.05f
            b = Fisica.golpeHacia(listo, tx, radio, tz, a)
            intentos++
        }
        pelota = b
        pego = j.equipo; cruzo = false; remate = false; golpes++
        j.golpeando = DURACION_DEL_GESTO
    }

    /** Si la parábola de la pelota pasa sobre la red (x = 0) con margen. */
    private fun libraLaRed(b: Fisica.Bola): Boolean {
        if (abs(b.vx) < 1e-4f) return false
        // Time to reach x = 0, taking vx as constant. If t <= 0 the ball is moving away from the
        // net, or is already past it, and the check fails.
        val t = -b.x / b.vx
        if (t <= 0f) return false
        // 4.9 is g/2. The bottom of the ball must clear 0.95 + 0.12 = 1.07. For example, y = 1, vy
        // = 3 and t = 0.5 give 1 + 1.5 - 1.225 = 1.275, before the radius is taken off.
        return b.y + b.vy * t - 4.9f * t * t - radio > ALTO_DE_RED + MARGEN_SOBRE_LA_RED
    }

    // =========================================================================
    // Movimiento: sueltos, a su ritmo, sin coordinar nada.
    // =========================================================================

    private fun mover() {
        val rivales = pego.otro

        // Dónde estará la pelota dentro de 0,2 s, más o menos.
        val adonde = pelota.x + pelota.vx * 0.2f to pelota.z + pelota.vz * 0.2f
        // Va a buscarla la rival que esté más cerca de ese punto.
        val voleador = jugadoras
            .filter { it.equipo == rivales }
            .minByOrNull { distancia2(it.x, it.z, adonde.first, adonde.second) }

        jugadoras.forEach { j ->
            val (x, z) = casaDe(j)
            // Only the chaser moves toward the ball, and only while the ball is heading to her
            // side and is not a smash. She stays in her own half, at least 0.3 from the net.
            val (ox, oz) = if (j == voleador && cruzo && !remate) {
                // Sin salir de su mitad ni acercarse demasiado a la red.
                adonde.first.coerceIn(
                    if (j.equipo == Equipo.A) -medioLargo else 0.3f,
                    if (j.equipo == Equipo.A) -0.3f else medioLargo,
                ) to adonde.second.coerceIn(-medioAncho, medioAncho)
            } else x to z
            moverHacia(j, ox, oz)
        }
    }

    private fun irACasa() = jugadoras.forEach { val (x, z) = casaDe(it); moverHacia(it, x, z) }

    /** Avanza a velocidad fija; si el destino queda a menos de un paso, llega. */
    private fun moverHacia(j: Jugadora, ox: Float, oz: Float) {
        val dx = ox - j.x; val dz = oz - j.z
        val d = sqrt(dx * dx + dz * dz)
        // 0.0375 is VELOCIDAD_DE_JUGADORA over one step: 4.5 × 1/120.
        if (d <= 0.0375f) {
            // On arrival, the speed is whatever distance was actually left this step.
            j.vx = dx / (1f / 120f); j.vz = dz / (1f / 120f)
            j.x = ox; j.z = oz
            return
        }
        j.vx = dx / d * VELOCIDAD_DE_JUGADORA; j.vz = dz / d * VELOCIDAD_DE_JUGADORA
        j.x += dx / d * 0.0375f; j.z += dz / d * 0.0375f
    }

    // =========================================================================
    // Puntos, juegos y partidos
    // =========================================================================

    private fun prepararPunto() {
        // sorteo() can return exactly 1. Then 5 gets capped to 4, which keeps the count within
        // 8..12.
        golpesDelPunto = GOLPES_MINIMOS + (sorteo() * 5).toInt().coerceAtMost(GOLPES_MAXIMOS - GOLPES_MINIMOS)
        remate = false; cruzo = false
    }

    private fun terminarPunto(ganador: Equipo, motivo: Motivo) {
        // enPuntoDeOro is read before sumar, so the record shows the state the point was played
        // in.
        _puntos.add(Punto(ganador, motivo, reloj - inicioDelPunto, golpes, enPuntoDeOro))
        tanteo = TanteoDePadel.sumar(tanteo, ganador).first
        fase = Fase.Festejando
        faseHasta = reloj + PAUSA_DESPUES_DEL_PUNTO
    }

    private fun siguientePunto() {
        // Checked only after the celebration pause, so the last point is still celebrated before
        // the match stops.
        if (ganador != null) { fase = Fase.Terminado; return }
        // El saque alterna entre equipos; cada vuelta completa cambia la sacadora.
        sacador = sacador.otro
        // Serve order repeats as A0, B0, A1, B1.
        if (sacador == Equipo.A) sacaLaUno = !sacaLaUno
        prepararPunto()
        fase = Fase.Preparando
        faseHasta = reloj + PAUSA_ANTES_DEL_SAQUE
    }

    fun aMundo(lx: Float, lz: Float): Parque.Punto {
        // Rotates the local point by giro around the court centre.
        val c = cos(cancha.giro); val s = sin(cancha.giro)
        return Parque.Punto(cancha.centro.x + lx * c + lz * s, cancha.centro.z - lx * s + lz * c)
    }

    private fun distancia2(ax: Float, az: Float, bx: Float, bz: Float): Float {
        val dx = ax - bx; val dz = az - bz
        return dx * dx + dz * dz
    }

    companion object {
        const val VELOCIDAD_DE_JUGADORA = 4.5f

        /** Hasta dónde llega a pegarle. */
        const val ALCANCE = 0.85f

        /** La red está en x = 0. */
        const val ALTO_DE_RED = 0.95f
        const val MARGEN_SOBRE_LA_RED = 0.12f
        const val ALTURA_MAXIMA_DE_GOLPE = 2.1f

        const val GOLPES_MINIMOS = 8
        const val GOLPES_MAXIMOS = 12
        /** Segundos que puede durar un punto antes de cerrarlo a la fuerza. */
        const val TOPE_DE_UN_PUNTO = 25f

        const val PAUSA_ANTES_DEL_SAQUE = 1.2f
        const val PAUSA_DESPUES_DEL_PUNTO = 1.6f

        /** Juegos, no sets. */
        const val JUEGOS_PARA_GANAR = 3

        const val DURACION_DEL_GESTO = 0.28f

        /** Altura máxima de los saltos del festejo. */
        const val ALTO_DEL_FESTEJO = 0.45f
    }
}
