package expo.modules.petoverlay

import kotlin.math.abs
import kotlin.math.sin

/**
 * Adentro: qué JUEGO se arma entre las que están cruzándose, y en qué punto
 * está cada una.
 *
 * Se llama en cada frame, así que todo acá es cuenta pura.
 */
internal object VisitJuego {

    const val ALTO_DEL_ARCO = 0.66f
    const val ALTO_DEL_RING = 0.78f
    const val ALTO_DE_LA_RED = 0.58f
    const val ALTURA_DEL_PISO = 0.42f
    const val ANCHO_DEL_ARCO = 0.62f
    const val CUANDO_SE_PREPARA = 0.55f
    const val DURACION_GOLPE = 1.15f
    const val DURACION_PASE = 0.85f
    const val DURACION_TIRO = 0.7f
    const val HUECO_DE_LA_RED = 1.4f
    const val LARGO_DE_PALETA = 0.42f
    const val MARGEN_DEL_RING = 0.55f
    const val MINIMO_VOLEY = 4
    const val PALETA_ADELANTE = 70f
    const val PALETA_ATRAS = -70f
    const val PALETA_EN_ESPERA = -25f
    const val PALETA_LISTA = -62f
    const val PASO_DE_FORMACION = 1.15f
    const val PROFUNDIDAD_DEL_RING = 0.34f

    /**
     * Qué juego se arma con estas que están cruzadas, según cuántas son y
     * el tipo de encuentro.
     *
     * Es una función pura sin cache, así que se puede llamar en cada frame.
     */
    fun elegir(participantes: Int, kind: String, semilla: Int = 0): Juego = when {
        // Order matters: Roughhoused is tested before the counts, and exactly 4 is tested before 4
        // or more.
        participantes < 2 -> Juego.Ninguno
        // Se pican: con dos arman el kung fu, con más no hay juego.
        kind == "Roughhoused" ->
            if (participantes == 2) Juego.KungFu else Juego.Ninguno
        // Cuatro se parten en dos: la semilla elige entre vóley y pádel.
        participantes == 4 -> if (Math.floorMod(semilla, 2) == 0) Juego.Voley else Juego.Padel

        // Reached only with 5 or more, since 4 was taken above.
        participantes >= 4 -> Juego.Voley
        participantes == 3 -> Juego.Ronda
        // Only two are left here: a Chased pair plays football, and any other pair gets no game.
        kind == "Chased" -> Juego.Futbol
        else -> Juego.Ninguno
    }

    /** Hay discusión cuando se pican tres o más. */
    fun hayDiscusion(participantes: Int, kind: String): Boolean =
        kind == "Roughhoused" && participantes >= 3

    /**
     * KungFu and Ninguno have no ball.
     */
    fun hayPelota(juego: Juego): Boolean = when (juego) {
        Juego.Voley, Juego.Ronda, Juego.Futbol, Juego.Padel -> true
        else -> false
    }

    /** Sólo el fútbol juega con arcos. */
    fun hayArcos(juego: Juego): Boolean = juego == Juego.Futbol

    /** La red la usan el vóley y el pádel. */
    fun hayRed(juego: Juego): Boolean =
        juego == Juego.Voley || juego == Juego.Padel

    /** A qué altura se sostiene la red; 0 cuando no hay red. */
    fun alturaDeLaRed(juego: Juego): Float = when (juego) {
        Juego.Voley -> 0.95f
        Juego.Padel -> 0.58f
        else -> 0f
    }

    /** Sólo el pádel juega con paletas. */
    fun hayPaletas(juego: Juego): Boolean = juego == Juego.Padel

    /** Sólo la pelea usa guantes. */
    fun hayGuantes(juego: Juego): Boolean = juego == Juego.KungFu

    /**
     * Dónde está cada una, en tamaños de mascota y relativo al centro.
     *
     * Sin red, una sola fila centrada. Con red, dos filas, una a cada lado.
     */
    private fun formacionCruda(total: Int, hayRed: Boolean): List<Float> {
        // Positions are spaced by PASO_DE_FORMACION around 0. Example: 3 gives -1.15, 0, 1.15.
        if (!hayRed) return List(total) { (it - (total - 1) / 2f) * PASO_DE_FORMACION }
        // Floor of half, so an odd count puts the extra one on the right.
        val izquierda = total / 2
        return List(total) { idx ->
            val deIzquierda = idx < izquierda
            val posFila = if (deIzquierda) idx else idx - izquierda
            val fila = if (deIzquierda) izquierda else total - izquierda
            // The innermost one on each side always stays 0.7 from the net. Example: 5 gives
            // -1.85, -0.7 on the left and 0.7, 1.85, 3.0 on the right.
            val base = 0.7f + (fila - 1) * PASO_DE_FORMACION / 2f
            val relFila = (posFila - (fila - 1) / 2f) * PASO_DE_FORMACION
            if (deIzquierda) -base + relFila else base + relFila
        }
    }

    /**
     * Lo que se angosta la fila, 0..1, para que entre en el ancho disponible.
     */
    fun compresion(participantes: Int, hayRed: Boolean, ancho: Float, tam: Float): Float {
        if (participantes <= 1 || tam <= 0f || ancho <= 0f) return 1f
        val pos = (0 until participantes).map { formacion(it, participantes, hayRed) }
        // The +1 is half a pet of margin on each side. Example: 4 with a net span 3.7, which is
        // 235 at tam 50, so ancho 200 gives about 0.851. The result is never above 1.
        val ocupado = (pos.max() - pos.min() + 1f) * tam
        return if (ocupado <= ancho) 1f else ancho / ocupado
    }

    /**
     * Dónde pararla para que entre toda.
     *
     * Si no entra, se centra.
     */
    fun centroQueEntra(deseado: Float, ancho: Float, participantes: Int, hayRed: Boolean, tam: Float): Float {
        // At least one place, so min() and max() always have a value; with 0 or 1 participants
        // this is just [0].
        val lados = (0 until participantes.coerceAtLeast(1)).map { formacion(it, participantes, hayRed) * tam }
        val izquierda = lados.min()
        val derecha = lados.max()
        // Media mascota de margen a cada lado.
        val medio = tam * 0.5f
        // When the formation plus margins is wider than ancho, minimo exceeds maximo and coerceIn
        // would throw, so that case is centred instead.
        val minimo = medio - izquierda
        val maximo = ancho - medio - derecha
        // Si no entra tal cual, simétrico al centro.
        return if (minimo > maximo) (ancho - (izquierda + derecha)) / 2f
        else deseado.coerceIn(minimo, maximo)
    }

    fun formacion(indice: Int, total: Int, hayRed: Boolean): Float {
        // An out-of-range index and a lone pet sit at the centre.
        if (total <= 1 || indice !in 0 until total) return 0f
        return formacionCruda(total, hayRed)[indice]
    }

    /** Cuánto PREPARA el golpe la que recibe el próximo pase, 0..1. */
    fun preparacion(juego: Juego, indice: Int, participantes: Int, elapsed: Float): Float {
        if (participantes <= 0) return 0f
        val (de, a, p) = pase(juego, elapsed, participantes)
        // Giver and receiver coincide with a single participant; then there is nothing to prepare.
        if (a != indice || de == indice) return 0f
        // Ramps from 0 at CUANDO_SE_PREPARA to 1 at the end of the pass. Example: p 0.8 gives 0.25
        // / 0.45, about 0.56.
        val f = (p - CUANDO_SE_PREPARA) /
            (1f - CUANDO_SE_PREPARA)
        return f.coerceIn(0f, 1f)
    }

    /**
     * El ángulo de la paleta: la del que tiene la pelota va de atrás hacia
     * adelante con el pase, y la de las demás queda en espera o se alista.
     */
    fun anguloDePaleta(juego: Juego, indice: Int, participantes: Int, elapsed: Float): Float {
        if (participantes <= 0) return PALETA_EN_ESPERA
        val (de, _, p) = pase(juego, elapsed, participantes)
        return when (de) {
            indice -> {
                // Linear sweep from -70 to 70 over the pass, 0 at halfway. A non-finite p counts
                // as the start.
                val t = if (p.isFinite()) p.coerceIn(0f, 1f) else 0f
                PALETA_ATRAS +
                    (PALETA_ADELANTE - PALETA_ATRAS) * t
            }
            else -> {
                val prep = preparacion(juego, indice, participantes, elapsed)
                // Goes from -25 at rest to -62 when fully ready.
                PALETA_EN_ESPERA + (PALETA_LISTA - PALETA_EN_ESPERA) * prep
            }
        }
    }

    /** La duración de un pase, según el juego. */
    fun duracionDeTurno(juego: Juego): Float = when (juego) {
        Juego.Voley -> DURACION_PASE
        Juego.Padel -> DURACION_TIRO
        Juego.Ronda -> DURACION_PASE
        Juego.Futbol -> DURACION_TIRO
        Juego.KungFu -> DURACION_GOLPE
        // Being nonzero also keeps the division in pase defined.
        Juego.Ninguno -> 1f // nadie juega → nada qué esperar
    }

    /** El tiempo transcurrido del pase, en segundos, para un avance 0..1. */
    fun segundosDeTurno(juego: Juego, avance: Float): Float =
        (if (avance.isFinite()) avance.coerceIn(0f, 1f) else 0f) * duracionDeTurno(juego)

    /** Quién tiene la pelota en este instante y por dónde va el pase. */
    fun turno(juego: Juego, elapsed: Float, participantes: Int): Pair<Int, Float> {
        val (de, _, p) = pase(juego, elapsed, participantes)
        return de to p
    }

    /** Quién pega, quién recibe, y el avance del pase, 0..1. */
    fun pase(juego: Juego, elapsed: Float, participantes: Int): Triple<Int, Int, Float> {
        if (participantes <= 0) return Triple(0, 0, 0f)
        val pasos = elapsed / duracionDeTurno(juego)
        // toInt truncates toward zero and % keeps the dividend's sign, so a negative elapsed gives
        // a negative p. Example: Voley at 2 s is step 2 with p about 0.35, and the receiver is
        // whoever hits step 3.
        val paso = pasos.toInt()
        return Triple(jugadorDelTurno(juego, participantes, paso),
            jugadorDelTurno(juego, participantes, paso + 1), pasos % 1f)
    }

    /**
     * Quién pega en un pase.
     *
     * En el pádel los pases alternan entre los dos lados de la red; en los
     * demás juegos van en orden.
     */
    fun jugadorDelTurno(juego: Juego, participantes: Int, turno: Int): Int {
        if (participantes <= 0) return 0
        // Padel with 4: turns 0, 1, 2, 3 go to 0, 2, 1, 3, alternating sides. Indices below
        // participantes / 2 are the left row of formacionCruda.
        val t = turno.mod((participantes * 2).coerceAtLeast(1))
        if (juego != Juego.Padel || participantes < 2) return turno.mod(participantes)
        // Pares del lado izquierdo, impares del derecho.
        val izquierda = participantes / 2
        val derecha = participantes - izquierda
        return if (t % 2 == 0) (t / 2).mod(izquierda) else izquierda + (t / 2).mod(derecha)
    }

    /**
     * Cada una sabe QUÉ ESTÁ HACIENDO:
     *  · La del turno le pega.
     *  · La siguiente se prepara en el último tramo del pase.
     *  · Las demás esperan.
     */
    fun animacionDe(juego: Juego, indice: Int, participantes: Int, elapsed: Float): PetAnimation {
        if (juego == Juego.Ninguno) return PetAnimation.Playing
        val (activo, sig, p) = pase(juego, elapsed, participantes)
        val leTocaPegar = activo == indice
        // Strict >, matching preparacion, which is still 0 right at CUANDO_SE_PREPARA.
        val seAlista = sig == indice && p > CUANDO_SE_PREPARA
        // These when expressions have no else, so a new Juego must be handled here for the code to
        // compile.
        return when (juego) {
            Juego.Voley -> if (leTocaPegar) PetAnimation.Volleying
            else if (seAlista) PetAnimation.Alert else PetAnimation.Playing
            Juego.Padel -> if (leTocaPegar) PetAnimation.Volleying
            else if (seAlista) PetAnimation.Alert else PetAnimation.Wary
            Juego.Ronda -> if (leTocaPegar) PetAnimation.Playing
            else if (seAlista) PetAnimation.Alert else PetAnimation.LookingAround
            Juego.Futbol -> if (leTocaPegar) PetAnimation.Kicking
            else if (seAlista) PetAnimation.Blocking else PetAnimation.Zoomies
            Juego.KungFu -> if (leTocaPegar) PetAnimation.Kicking else PetAnimation.Blocking
            Juego.Ninguno -> PetAnimation.Playing
        }
    }

    /** Si la pelota pica antes de volver: sólo en el pádel. */
    fun hayPique(juego: Juego): Boolean = juego == Juego.Padel

    /** A qué altura va la pelota, en tamaños de mascota. */
    fun alturaDeLaPelota(juego: Juego): Float = when (juego) {
        // Padel and Futbol go at floor height, so caidaHastaElPiso is 0 for them and
        // ALTURA_DEL_PISO for the rest.
        Juego.Padel, Juego.Futbol -> ALTURA_DEL_PISO
        else -> 0f
    }

    /** El trecho entre la altura de la pelota y el piso, nunca negativo. */
    fun caidaHastaElPiso(juego: Juego): Float =
        (ALTURA_DEL_PISO - alturaDeLaPelota(juego)).coerceAtLeast(0f)

    /**
     * En qué fracción del recorrido, de 0 a 1, la pelota cruza la red
     * (x = 0), yendo de [desdeX] a [hastaX].
     */
    fun cruceDeLaRed(desdeX: Float, hastaX: Float): Float {
        val hacia = abs(desdeX) + abs(hastaX)
        if (hacia <= 0f) return 0.5f
        // Si van del mismo lado no la pasa.
        if (desdeX * hastaX > 0f) return 0.5f
        // Share of the path covered before x = 0. Example: -2 to 1 crosses at 2/3. The clamp keeps
        // it off the ends, even when one end sits on the net.
        return (abs(desdeX) / hacia).coerceIn(0.05f, 0.95f)
    }

    /** Cuándo pica la pelota en el campo rival, o null si el juego no tiene pique. */
    fun momentoDelPique(juego: Juego, desdeX: Float, hastaX: Float): Float? =
        if (!hayPique(juego)) null else Pelota.piqueEnCampoRival(cruceDeLaRed(desdeX, hastaX))

    /** Si hay algo que mirar: cualquier juego menos ninguno. */
    fun hayQueMirar(juego: Juego): Boolean = juego != Juego.Ninguno

    /** La altura del arco que describe la pelota, según el juego. */
    fun alturaDelArco(juego: Juego): Float = when (juego) {
        Juego.Futbol -> 0.14f
        Juego.Voley -> 0.85f
        Juego.Padel -> 0.42f
        Juego.Ronda -> 0.55f
        else -> 0f
    }

    /** Cuánto salta en el golpe, en tamaños de mascota. */
    fun saltoDelGolpe(juego: Juego, avance: Float): Float {
        // sin(avance · π) is 0 at the start and end of the hit and peaks halfway. Example: Voley
        // peaks at 0.32.
        val pico = sin(avance * Math.PI.toFloat())
        return when (juego) {
            Juego.Voley -> pico * 0.32f
            Juego.Padel -> pico * 0.06f
            Juego.Ronda -> pico * 0.18f
            Juego.KungFu -> pico * 0.24f
            Juego.Futbol, Juego.Ninguno -> 0f
        }
    }

    /** Cuánto SE ADELANTA en el golpe, en tamaños de mascota. */
    fun acercamiento(juego: Juego, esSuTurno: Boolean, avance: Float): Float = when (juego) {
        // Arremete en su turno y retrocede en el del otro.
        Juego.KungFu -> if (esSuTurno) kotlin.math.abs(sin(avance * Math.PI.toFloat())) * 0.34f else -0.1f
        else -> 0f
    }

    /** Lo que se lee sobre el juego mientras se juega; null si no hay juego. */
    fun titulo(juego: Juego, participantes: Int): String? = when (juego) {
        // Only vóley and pádel show the count.
        Juego.Voley -> "¡Partido de vóley! $participantes jugando"
        Juego.Padel -> "¡Pádel! $participantes jugando"
        Juego.Ronda -> "Se pasan la pelota"
        Juego.Futbol -> "Picadito de arco a arco"
        Juego.KungFu -> "Se agarraron a las piñas"
        Juego.Ninguno -> null
    }
}
