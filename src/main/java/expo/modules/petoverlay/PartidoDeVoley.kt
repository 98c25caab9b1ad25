package expo.modules.petoverlay

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Un partido de vóley de dos contra dos, simulado paso a paso.
 *
 * Cada lado toca la pelota en tres tiempos. *Primera:* recepción. *Segunda:*
 * armado. *Tercera:* remate. Los toques se alternan entre las dos jugadoras
 * del mismo equipo, y el remate cruza la red hacia el otro lado.
 *
 * Gana el equipo que llega a 15 puntos con dos de ventaja.
 */
class PartidoDeVoley(
    private val cancha: Parque.Cancha,
    private val semilla: Int,
    private val ganadorDelPunto: (Int) -> PartidoDePadel.Equipo,
) {
    private val medioLargo = cancha.largo / 2f
    private val medioAncho = cancha.ancho / 2f
    private val radio = cancha.radioPelota
    private val fisica = Fisica.Cancha(
        0f, 0f,
        medioLargo, medioAncho,
        0f, // sin paredes: el vóley es con malla
        cancha.rebotePiso,
        cancha.rozamiento,
    )

    data class Punto(
        val ganador: PartidoDePadel.Equipo,
        val motivo: Motivo,
        val duracion: Float,
        val cruces: Int,
    )

    enum class Motivo { AdentroSinRecibir, Afuera }

    private enum class Fase { Saque, EnJuego, Festejando, Terminado }

    /** Qué toque hará la próxima que reciba la pelota. */
    private enum class Toque { Recepcion, Armado, Remate }

    private val _puntos = mutableListOf<Punto>()
    val puntos: List<Punto> get() = _puntos
    /**
     * Recounts the whole list on every read.
     */
    val marcador: Pair<Int, Int>
        get() = Pair(
            _puntos.count { it.ganador == PartidoDePadel.Equipo.A },
            _puntos.count { it.ganador == PartidoDePadel.Equipo.B },
        )
    val ganador: PartidoDePadel.Equipo?
        get() {
            val (a, b) = marcador
            return when {
                // 15-14 keeps playing and 16-14 wins.
                a >= PUNTOS_PARA_GANAR && a - b >= 2 -> PartidoDePadel.Equipo.A
                b >= PUNTOS_PARA_GANAR && b - a >= 2 -> PartidoDePadel.Equipo.B
                else -> null
            }
        }
    val terminado: Boolean get() = fase == Fase.Terminado
    var reloj: Float = 0f
        private set
    var pelota: Fisica.Bola = Fisica.Bola(0f, 1f, 0f, 0f, 0f, 0f)
        private set

    val jugadoras: List<PartidoDePadel.Jugadora> = listOf(
        PartidoDePadel.Jugadora(PartidoDePadel.Equipo.A, 0, 0f, 0f),
        PartidoDePadel.Jugadora(PartidoDePadel.Equipo.A, 1, 0f, 0f),
        PartidoDePadel.Jugadora(PartidoDePadel.Equipo.B, 0, 0f, 0f),
        PartidoDePadel.Jugadora(PartidoDePadel.Equipo.B, 1, 0f, 0f),
    )

    /** Dónde se para cada una esperando su toque: en su campo, una a cada costado. */
    private fun casaDe(j: PartidoDePadel.Jugadora): Pair<Float, Float> {
        // The home spot is at 55% of the half length and 45% of the half width, one player on each
        // side.
        val dx = j.equipo.lado * medioLargo * 0.55f
        val lado = if (j.indice == 0) -medioAncho else medioAncho
        return Pair(dx, lado * 0.45f)
    }

    init {
        for (j in jugadoras) {
            val casa = casaDe(j)
            j.x = casa.first
            j.z = casa.second
        }
    }

    private var fase = Fase.Saque
    private var faseHasta = PAUSA_ANTES_DEL_SAQUE
    private var saca = PartidoDePadel.Equipo.A
    private var sacaLaUno = true
    // Para el equipo que no saca: si sacará la uno cuando recupere el saque.
    private var sacaLaUnoDelOtro = true
    private var inicioDelPunto = 0f
    private var pego = PartidoDePadel.Equipo.A
    private var ultima: PartidoDePadel.Jugadora? = null
    private var proxima: PartidoDePadel.Jugadora? = null
    private var proximoToque = Toque.Recepcion
    private var destinoX = 0f
    private var destinoZ = 0f
    private var llegaEn = 0f
    private var cruces = 0
    // Cuántos cruces faltan antes de que se defina el punto.
    private var crucesQueFaltan = 0
    // La que remató en este cruce: salta más alto.
    private var rematadora: PartidoDePadel.Jugadora? = null

    private var azar = semilla * 1103515245 + 12345
    private fun sorteo(): Float {
        azar = azar * 1103515245 + 12345
        // Takes bits 8 to 23 of the state and divides by 65535, so the result lies in [0, 1] and
        // can be exactly 1. Kotlin Int multiplication wraps on overflow, which the generator
        // relies on.
        return (azar ushr 8 and 0xFFFF) / 65535f
    }

    var redes = 0; private set
    var tardes = 0; private set
    var puntosForzados = 0; private set

    /** Cuánto salta al golpear; la rematadora salta más. */
    fun salto(j: PartidoDePadel.Jugadora): Float =
        (j.golpeando / GOLPE) * (if (j == rematadora && j.golpeando > 0f) ALTO_DEL_REMATE else 0.1f)

    /**
     * Only after the match ends, and only for the winning team. The phase is offset by indice so
     * the two players don't bounce together.
     */
    fun festejo(j: PartidoDePadel.Jugadora, t: Float): Float =
        if (terminado && j.equipo == ganador) abs(sin(t * 7f + j.indice * 1.3f)) * 0.45f else 0f

    fun avanzar(dt: Float) {
        // Negative dt is ignored. A frame of 0.5 s or more runs at most 60 fixed steps of 1/120 s,
        // and the leftover carries over.
        sobra += dt.coerceIn(0f, 0.5f)
        while (sobra >= PASO && fase != Fase.Terminado) {
            sobra -= PASO
            paso()
        }
    }
    private var sobra = 0f

    private fun paso() {
        reloj += PASO
        for (j in jugadoras) j.golpeando = (j.golpeando - PASO).coerceAtLeast(0f)

        when (fase) {
            Fase.Saque -> {
                val sacadora = sacadora()
                for (j in jugadoras) {
                    val (tx, tz) = if (j == sacadora) {
                        // Se para detrás del fondo de su campo para sacar.
                        sacadora.equipo.lado * (medioLargo + 0.3f) to
                            j.z.coerceIn(-medioAncho * 0.6f, medioAncho * 0.6f)
                    } else {
                        casaDe(j)
                    }
                    moverHacia(j, tx, tz)
                }
                // Holds the ball at the server, 1 m high, until the pause ends.
                pelota = Fisica.Bola(sacadora.x, 1f, sacadora.z, 0f, 0f, 0f)
                if (reloj >= faseHasta) sacar(sacadora)
            }
            Fase.EnJuego -> jugar()
            Fase.Festejando -> {
                pelota = Fisica.paso(pelota, fisica, radio)
                for (j in jugadoras) {
                    val casa = casaDe(j)
                    moverHacia(j, casa.first, casa.second)
                }
                if (reloj >= faseHasta) siguientePunto()
            }
            Fase.Terminado -> {}
        }
    }

    private fun sacadora(): PartidoDePadel.Jugadora =
        jugadoras.first { it.equipo == saca && it.indice == if (sacaLaUno) 0 else 1 }

    private fun sacar(j: PartidoDePadel.Jugadora) {
        fase = Fase.EnJuego
        inicioDelPunto = reloj
        cruces = 0
        // Gives 1..4 because a draw of exactly 1 would yield 4 before the cap. For example, 0.6 ×
        // 4 = 2.4, truncated to 2, plus 1 gives 3. The point is decided on crossing number
        // crucesQueFaltan + 1, so a point has two to five crossings.
        crucesQueFaltan = 1 + (sorteo() * (CRUCES_MAXIMOS - CRUCES_MINIMOS + 1)).toInt()
            .coerceAtMost(CRUCES_MAXIMOS - CRUCES_MINIMOS)
        rematadora = null
        cruzar(j)
    }

    private fun jugar() {
        val antes = pelota
        pelota = Fisica.paso(pelota, fisica, radio)

        // Cruzó el plano de la red por debajo de la malla: pegó en la red.
        if (antes.x != 0f && antes.x < 0 != pelota.x < 0 && pelota.y - radio < ALTO_DE_RED) {
            redes++; terminarPunto(pego.otro, Motivo.Afuera)
            return
        }
        // A bounce ends the point. In bounds, the side where it landed loses. Out of bounds, the
        // team that hit last loses.
        if (pelota.piques > antes.piques) {
            val adentro = abs(pelota.x) <= medioLargo && abs(pelota.z) <= medioAncho
            if (adentro) {
                val lado = if (pelota.x < 0) PartidoDePadel.Equipo.A else PartidoDePadel.Equipo.B
                terminarPunto(lado.otro, Motivo.AdentroSinRecibir)
            } else {
                terminarPunto(pego.otro, Motivo.Afuera)
            }
            return
        }

        mover()
        val recibe = proxima
        // The touch happens when the flight time ends even if the receiver is far away. Being out
        // of reach only raises tardes.
        if (recibe != null && reloj >= llegaEn) {
            if (distancia2(recibe.x, recibe.z, pelota.x, pelota.z) > ALCANCE * ALCANCE) {
                tardes++
            }
            tocar(recibe)
        }

        // Punto eterno: se le da al ganador que corresponde a este punto.
        if (reloj - inicioDelPunto > TOPE_DE_UN_PUNTO) {
            puntosForzados++
            terminarPunto(ganadorDelPunto(_puntos.size), Motivo.AdentroSinRecibir)
        }
    }

    private fun tocar(j: PartidoDePadel.Jugadora) {
        j.golpeando = GOLPE
        ultima = j
        pego = j.equipo
        val compañera = jugadoras.first { it.equipo == j.equipo && it != j }

        when (proximoToque) {
            Toque.Recepcion -> {
                // Primer toque: recibe y la sube para la armadora. No pasa la red.
                mandar(compañera, Toque.Armado, j.equipo.lado * 0.9f, ALTURA_DE_ARMADO,
                    (compañera.z * 0.5f).coerceIn(-medioAncho * 0.5f, medioAncho * 0.5f), VUELO_DE_RECEPCION)
            }
            Toque.Armado -> {
                // Segundo toque: arma el remate desde cerca de la red.
                mandar(compañera, Toque.Remate, j.equipo.lado * 1.1f, ALTURA_DE_REMATE,
                    compañera.z.coerceIn(-medioAncho * 0.55f, medioAncho * 0.55f), VUELO_DE_ARMADO)
            }
            Toque.Remate -> {
                rematadora = j
                cruzar(j)
            }
        }
    }

    private fun mandar(j: PartidoDePadel.Jugadora, toque: Toque, x: Float, y: Float, z: Float, vuelo: Float) {
        pelota = Fisica.golpeHacia(pelota, x, y, z, vuelo)
        proxima = j
        proximoToque = toque
        destinoX = x
        destinoZ = z
        llegaEn = reloj + vuelo
    }

    /**
     * La pelota cruza la red. En el último cruce se define el punto; si no,
     * va hacia la rival más cercana, que la recibe.
     */
    private fun cruzar(j: PartidoDePadel.Jugadora) {
        cruces++
        j.golpeando = GOLPE
        pego = j.equipo
        val remota = j.equipo.otro
        // This is read before the decrement, so the serve itself can never be the deciding
        // crossing.
        val ultimoCruce = crucesQueFaltan <= 0
        crucesQueFaltan--
        val quiereGanar = ganadorDelPunto(_puntos.size)
        // Starts every crossing from at least 1 m high.
        val sale = pelota.copy(y = pelota.y.coerceAtLeast(1f))

        // Último cruce y el punto es de quien pega: la manda al hueco de las rivales.
        if (ultimoCruce && quiereGanar == j.equipo) {
            val rivales = jugadoras.filter { it.equipo == remota }
            // El hueco queda del costado contrario a donde están cargadas las rivales.
            val huecoZ = if (rivales.sumOf { it.z.toDouble() } > 0) -medioAncho else medioAncho
            // Corta si están atrás, larga si están cerca de la red.
            val tx = remota.lado * medioLargo * (if (rivales.minOf { abs(it.x) } > medioLargo * 0.5f) 0.25f else 0.85f)
            pelota = librandoLaRed(sale, tx, radio, huecoZ * 0.75f, vuelo = 0.6f)
            proxima = null
            return
        }

        if (ultimoCruce) {
            // La manda larga, afuera del fondo.
            pelota = librandoLaRed(sale, remota.lado * (medioLargo + 1.1f),
                radio, (sorteo() - 0.5f) * medioAncho, vuelo = 0.8f)
            proxima = null
            return
        }

        // Cruza hacia la rival más cercana a su puesto, que la recibe.
        val masCercana = jugadoras.filter { it.equipo == remota }
            .minBy { distancia2(it.x, it.z, remota.lado * medioLargo * 0.55f, pelota.z) }
        // Lands between 45% and 65% of the rival half length.
        val tx = remota.lado * medioLargo * (0.45f + sorteo() * 0.2f)
        // Varies the rival's z by up to ±0.5 m, capped at 70% of the half width.
        val tz = (masCercana.z + (sorteo() - 0.5f) * 1f).coerceIn(-medioAncho * 0.7f, medioAncho * 0.7f)
        pelota = librandoLaRed(sale, tx, ALTURA_DE_RECEPCION, tz,
            vuelo = if (fase == Fase.EnJuego && cruces == 1) VUELO_DE_SAQUE else VUELO_DE_REMATE + 0.3f)
        proxima = masCercana
        proximoToque = Toque.Recepcion
        destinoX = tx
        destinoZ = tz
        // Uses vueloReal and not the requested flight, because librandoLaRed may have lengthened
        // it. It must run after the call on the line above.
        llegaEn = reloj + vueloReal
    }

    /** Vuelo con el que salió el último tiro armado por [librandoLaRed]. */
    private var vueloReal = 0f

    /**
     * Arma el tiro con balística y lo estira hasta que pase por arriba de la
     * red: si no la libra, suma 0,05 s de vuelo, hasta 40 veces.
     */
    private fun librandoLaRed(
        desde: Fisica.Bola, tx: Float, ty: Float, tz: Float, vuelo: Float,
    ): Fisica.Bola {
        var v = vuelo
        var b = Fisica.golpeHacia(desde, tx, ty, tz, v)
        var vueltas = 0
        // Each retry adds 0.05 s, so at most 2 s are added. After 40 failures the last shot is
        // returned even if it still hits the net.
        while (!libraLaRed(b) && vueltas < 40) {
            v += 0.05f
            b = Fisica.golpeHacia(desde, tx, ty, tz, v)
            vueltas++
        }
        vueloReal = v
        return b
    }

    /** La red está en x = 0. Se mira a qué altura va la pelota cuando la cruza. */
    private fun libraLaRed(b: Fisica.Bola): Boolean {
        // An almost zero vx never reaches the net, so it counts as not clearing it.
        if (abs(b.vx) < 1e-4f) return false
        val tCruza = -b.x / b.vx
        if (tCruza <= 0f) return true // se aleja de la red
        // Uses a gravity of 9.8 m/s² and no drag. The bottom of the ball must pass above 2.1 + 0.1
        // = 2.2 m.
        val altura = b.y + b.vy * tCruza - 4.9f * tCruza * tCruza
        return altura - radio > ALTO_DE_RED + MARGEN_SOBRE_LA_RED
    }

    private fun mover() {
        for (j in jugadoras) {
            val (tx, tz) = if (j == proxima) destinoX to destinoZ else casaDe(j)
            // Cada una queda de su lado de la red.
            val txAcotado = if (j.equipo == PartidoDePadel.Equipo.A) tx.coerceIn(-medioLargo - 0.4f, -0.3f)
                else tx.coerceIn(0.3f, medioLargo + 0.4f)
            moverHacia(j, txAcotado, tz.coerceIn(-medioAncho, medioAncho))
        }
    }

    private fun moverHacia(j: PartidoDePadel.Jugadora, tx: Float, tz: Float) {
        val dx = tx - j.x
        val dz = tz - j.z
        val d = sqrt(dx * dx + dz * dz)
        // Snaps to the target when it is within one step of travel (3.8 / 120 ≈ 0.032 m). This
        // avoids overshooting and jittering around it.
        if (d <= VELOCIDAD_DE_JUGADORA * PASO) {
            j.vx = 0f; j.vz = 0f; j.x = tx; j.z = tz
            return
        }
        j.vx = dx / d * VELOCIDAD_DE_JUGADORA
        j.vz = dz / d * VELOCIDAD_DE_JUGADORA
        j.x += dx / d * (VELOCIDAD_DE_JUGADORA * PASO)
        j.z += dz / d * (VELOCIDAD_DE_JUGADORA * PASO)
    }

    private fun terminarPunto(ganador: PartidoDePadel.Equipo, motivo: Motivo) {
        _puntos += Punto(ganador, motivo, reloj - inicioDelPunto, cruces)
        proxima = null
        rematadora = null
        fase = Fase.Festejando
        faseHasta = reloj + PAUSA_DESPUES_DEL_PUNTO

        // Si gana el equipo que recibía, pasa a sacar y cambia la sacadora.
        if (ganador != saca) {
            saca = ganador
            val siguienteDelQueDeja = !sacaLaUno
            sacaLaUno = sacaLaUnoDelOtro
            sacaLaUnoDelOtro = siguienteDelQueDeja
        }
    }

    /**
     * The match end is checked only after the celebration pause.
     */
    private fun siguientePunto() {
        if (ganador != null) {
            fase = Fase.Terminado
        } else {
            fase = Fase.Saque
            faseHasta = reloj + PAUSA_ANTES_DEL_SAQUE
        }
    }

    fun aMundo(lx: Float, lz: Float): Parque.Punto {
        val c = cos(cancha.giro.toDouble()).toFloat()
        val s = sin(cancha.giro.toDouble()).toFloat()
        return Parque.Punto(
            cancha.centro.x + lx * c + lz * s,
            cancha.centro.z - lx * s + lz * c,
        )
    }

    private fun distancia2(ax: Float, az: Float, bx: Float, bz: Float): Float {
        val dx = ax - bx
        val dz = az - bz
        return dx * dx + dz * dz
    }

    companion object {
        private const val PASO = 1f / 120f

        /** Alturas a las que se manda la pelota en cada toque. */
        const val ALTURA_DE_ARMADO = 1.6f
        const val ALTURA_DE_REMATE = 2.3f
        /** Altura del salto de la rematadora. */
        const val ALTO_DEL_REMATE = 0.5f
        const val ALTURA_DE_RECEPCION = 0.9f

        /** Tiempos de vuelo de cada toque, en segundos. */
        const val VUELO_DE_SAQUE = 1.3f
        const val VUELO_DE_RECEPCION = 1.1f
        const val VUELO_DE_ARMADO = 0.9f
        const val VUELO_DE_REMATE = 0.6f

        /** En m/s. */
        const val VELOCIDAD_DE_JUGADORA = 3.8f
        /** Distancia a la pelota dentro de la que una jugadora llega a tiempo. */
        const val ALCANCE = 0.6f

        const val PUNTOS_PARA_GANAR = 15
        const val CRUCES_MINIMOS = 1
        const val CRUCES_MAXIMOS = 4
        /** Segundos máximos de un punto antes de forzar su final. */
        const val TOPE_DE_UN_PUNTO = 30f
        private const val GOLPE = 0.28f

        const val PAUSA_ANTES_DEL_SAQUE = 1.2f
        const val PAUSA_DESPUES_DEL_PUNTO = 1.6f

        const val MARGEN_SOBRE_LA_RED = 0.10f
        const val ALTO_DE_RED = 2.1f
    }
}
