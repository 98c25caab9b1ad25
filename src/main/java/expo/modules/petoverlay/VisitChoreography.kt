package expo.modules.petoverlay

import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * La coreografía de una visita. Pura: todo en función de cuánto lleva la visita y cuánto
 * le queda.
 *
 * Tres tramos: llega → hace su número → se va.
 */
object VisitChoreography {

    /**
     * In seconds: the greeting runs from 1.1 s to 2.9 s.
     */
    const val LLEGADA = 1.1f
    const val SALUDO = 1.8f
    const val DESPEDIDA = 1.6f
    const val TRAMO = 3.2f

    /** Cuánto dura cada pase, en segundos. */
    const val DURACION_PASE = 0.85f

    const val RECORDATORIO_MS = 2_500L
    const val ACOMPANAMIENTO_MS = 8_000L
    const val VISITA_S = 10f
    const val MINIMO_VOLEY = 3

    fun hayVoley(visitantes: Int) = visitantes >= MINIMO_VOLEY

    /**
     * Pase en bucle: quién lleva el pase a los [elapsed] s. Devuelve (portador, progreso
     * del vuelo). Los portadores van en ronda: las invitadas y la anfitriona al final.
     */
    fun pase(elapsed: Float, jugadoras: Int): Pair<Int, Float> {
        // Guards the modulo against zero players.
        if (jugadoras <= 0) return 0 to 0f
        val relojLento = elapsed / DURACION_PASE
        // Example: 2.0 s with 3 players gives a clock of 2.35, so carrier 2 at progress 0.35.
        return (relojLento.toInt() % jugadoras) to (relojLento % 1f)
    }

    /** Le toca a la anfitriona lanzar (su turno en el bucle del pase). */
    fun leTocaALaAnfitriona(elapsed: Float, visitantes: Int): Boolean {
        // The +1 counts the host, whose index is `visitantes`.
        val (portador) = pase(elapsed, visitantes + 1)
        return portador == visitantes   // la anfitriona es la última en la ronda
    }

    /**
     * Qué animación lleva la amiga según la fase de su visita: en voley juega; si no,
     * llega, saluda, hace su número y se despide.
     */
    fun animacionDe(kind: String, elapsed: Float, secondsLeft: Float, voley: Boolean = false): PetAnimation {
        // Order matters: volley overrides everything. Arrival and greeting win over leaving, so a
        // short visit may never show Leaving.
        if (voley) return PetAnimation.Playing
        if (elapsed < LLEGADA) return PetAnimation.Arriving
        if (elapsed < LLEGADA + SALUDO) return PetAnimation.Greeting
        if (secondsLeft < DESPEDIDA) return PetAnimation.Leaving
        return nucleoDe(kind, elapsed)
    }

    /**
     * El número de la visita, por tramos de [TRAMO] s: cada tercer tramo conversan; el resto
     * depende de cómo fue el encuentro.
     */
    fun nucleoDe(kind: String, elapsed: Float): PetAnimation {
        // Counted from the end of the greeting (2.9 s). For example, 9.3 s gives tramo 2, which is
        // Talking. For Cuddled, tramos 0-1 hug, 3-4 groom and 5 talks.
        val tramo = ((elapsed - LLEGADA - SALUDO) / TRAMO).toInt()
        if (tramo % 3 == 2) return PetAnimation.Talking
        return when (kind) {
            "Cuddled" -> if (tramo % 6 < 3) PetAnimation.Hugging else PetAnimation.Grooming
            "Avoided" -> PetAnimation.Wary
            "Roughhoused" -> PetAnimation.Scuffling
            "Chased" -> PetAnimation.Playing
            else -> PetAnimation.LookingAround
        }
    }

    /** La animación de la anfitriona frente a la fase de la amiga. */
    fun espejoDe(fase: PetAnimation): PetAnimation = when (fase) {
        PetAnimation.Arriving -> PetAnimation.Alert
        PetAnimation.Leaving -> PetAnimation.Greeting
        else -> fase
    }

    /** Ánimo de la amiga según cómo fue el encuentro. */
    fun animoDe(kind: String): PetMood = when (kind) {
        "Cuddled", "Chased" -> PetMood.Happy
        "Avoided" -> PetMood.Neutral
        "Roughhoused" -> PetMood.Angry
        else -> PetMood.Curious
    }

    /** Bienestar según cómo fue el encuentro: el descarte lo baja. */
    fun bienestarDe(kind: String): Int = if (kind == "Avoided") 40 else 78

    /** La anfitriona elige a quién invitar de OTRA especie. */
    fun otraEspecie(propia: PetSpecies, indice: Int): PetSpecies {
        // With a single species there is no other, so the host's own is returned. `indice` cycles
        // through the rest.
        val otras = PetSpecies.entries.filter { it != propia }
        return if (otras.isEmpty()) propia else otras[indice % otras.size]
    }

    /** Cuán "adentro" está la amiga en la entrada (0 = afuera → 1 = adentro). */
    fun entrada(elapsed: Float): Float {
        val t = (elapsed / LLEGADA).coerceIn(0f, 1f)
        // Example: 0.55 s gives t 0.5 and 0.75 inside.
        return 1f - (1f - t) * (1f - t)   // ease-out
    }

    /** Cuán "afuera" está en la salida (0 = compuesta → 1 = afuera). */
    fun salida(restante: Float): Float {
        // Stays at 0 until the last 1.6 s. Example: 0.8 s left gives t 0.5, so 0.25 out.
        if (restante >= DESPEDIDA) return 0f
        val t = (1f - restante / DESPEDIDA).coerceIn(0f, 1f)
        return t * t   // ease-in: despega y se va
    }

    /**
     * Qué tan cerca (positivo) o lejos (negativo) se pone la amiga según su animación.
     */
    fun acercamiento(animation: PetAnimation, elapsed: Float): Float = when (animation) {
        // Reaches 0.42 at 0.8 s and holds. Scuffling swings between 0.08 and 0.52, and Playing
        // between −0.02 and 0.38.
        PetAnimation.Hugging -> 0.42f * min(1f, elapsed / 0.8f)   // se acerca poco a poco
        PetAnimation.Scuffling -> 0.30f + 0.22f * sin(elapsed * 6.2f)
        PetAnimation.Talking -> 0.12f
        PetAnimation.Grooming -> 0.34f
        PetAnimation.Wary -> -0.22f
        PetAnimation.Playing -> 0.18f + 0.20f * sin(elapsed * 2.4f)
        else -> 0f
    }
}
