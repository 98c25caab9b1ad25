package expo.modules.petoverlay

import kotlin.math.PI
import kotlin.math.sin

/**
 * Dialogo — QUÉ dice cada mascota y CUÁNDO.
 *
 * Sin estado guardado: todo se deriva del reloj. Las dos mascotas se turnan: la de índice
 * par habla en la primera mitad del ciclo y la de índice impar en la segunda.
 */
object Dialogo {

    /** Qué se dice según el kind vigente. */
    fun repertorioDe(kind: String): List<QueDice> = when (kind) {
        "Cuddled"      -> listOf(QueDice.Corazon, QueDice.Nota, QueDice.Corazon, QueDice.Puntos)
        "Sniffed"      -> listOf(QueDice.Pregunta, QueDice.Puntos, QueDice.Exclamacion, QueDice.Puntos)
        "Avoided"      -> listOf(QueDice.Puntos, QueDice.Nada, QueDice.Puntos, QueDice.Nada)
        "Roughhoused"  -> listOf(QueDice.Enojo, QueDice.Exclamacion, QueDice.Enojo, QueDice.Puntos)
        "Chased"       -> listOf(QueDice.Exclamacion, QueDice.Nota, QueDice.Exclamacion, QueDice.Puntos)
        // Cualquier otro kind.
        else           -> listOf(QueDice.Puntos, QueDice.Nota)
    }

    /** Hay charla solo cuando no hay juego en curso. */
    fun hayCharla(kind: String, juego: Juego): Boolean = juego == Juego.Ninguno

    /** La animación de la mascota en la discusión: habla mientras tiene globo, si no, se queda atenta. */
    fun animacionDeLaDiscusion(indice: Int, elapsed: Float, kind: String): PetAnimation =
        if (de(indice, elapsed, kind) != QueDice.Nada) PetAnimation.Talking else PetAnimation.Wary

    /**
     * Cuánto se abre la boca AHORA — 0 cerrada, 1 abierta. Oscila mientras hay globo y se va
     * cerrando hacia el final del turno.
     */
    fun aperturaDeBoca(indice: Int, elapsed: Float, kind: String): Float {
        if (de(indice, elapsed, kind) == QueDice.Nada) return 0f
        val t = ((elapsed % CICLO) + CICLO) % CICLO
        val local = t - (t / (DURACION + SILENCIO)).toInt() * (DURACION + SILENCIO)
        // Falls linearly from 1 at the start of the turn to 0 at DURACION, so the oscillation
        // fades across the whole 1.7 s.
        val cabe = (1f - local / DURACION).coerceIn(0f, 1f)
        // At 22 rad/s the mouth opens about 3.5 times per second, and the result stays within [0,
        // cabe].
        return cabe * (0.5f + 0.5f * sin(local * VELOCIDAD_BOCA))
    }

    /**
     * Qué tan GRANDE está el globo AHORA — 0 cuando no hay nada, 1 ya armado. Crece al
     * aparecer y se encoge al cerrarse.
     *
     * @param indice reparte los turnos entre las dos mascotas.
     * @param kind   el kind vigente.
     */
    fun escalaDelGlobo(indice: Int, elapsed: Float, kind: String): Float {
        if (de(indice, elapsed, kind) == QueDice.Nada) return 0f
        val t = ((elapsed % CICLO) + CICLO) % CICLO
        val ventanaDeTurno = DURACION + SILENCIO
        val local = t - (t / ventanaDeTurno).toInt() * ventanaDeTurno
        val crece = (local / APARICION).coerceIn(0f, 1f)
        val cabe = ((DURACION - local) / APARICION).coerceIn(0f, 1f)
        // Se pasa un poco (≈18 %) al crecer y vuelve: el globo brota en vez de abrirse.
        val sobre = 1f + 0.18f * sin(PI.toFloat() * crece)
        // Both ramps are 1 from 0.18 s to 1.52 s into the turn, and min lets the closing ramp win
        // in the last 0.18 s. Halfway through growth (crece 0.5) the scale is 0.59.
        return minOf(crece, cabe) * sobre
    }

    /** Qué dice esa mascota AHORA. Derivado del reloj. */
    fun de(indice: Int, elapsed: Float, kind: String): QueDice {
        val t = ((elapsed % CICLO) + CICLO) % CICLO
        val turno = (t / (DURACION + SILENCIO)).toInt()   // 0 habla uno, 1 el otro
        val local = t - turno * (DURACION + SILENCIO)
        // floorMod keeps negative indices in the rotation, so -1 counts as odd and speaks in the
        // second half.
        if (local >= DURACION || Math.floorMod(indice, 2) != turno) return QueDice.Nada
        val rep = repertorioDe(kind)
        val ronda = (elapsed / CICLO).toInt()                  // cambia cada CICLO
        // The even pet takes entry 2·ronda and the odd pet the next one. With four entries, round
        // 0 uses 0 and 1 and round 1 uses 2 and 3. The two-item default always gives Puntos to the
        // even pet and Nota to the odd one.
        return rep[Math.floorMod(ronda * 2 + turno, rep.size)]
    }

    /** Pausa tras cada globo antes del turno siguiente. */
    const val SILENCIO = 0.9f

    /** Qué tan rápido se abre y se cierra la boca. */
    private const val VELOCIDAD_BOCA = 22f

    /** Cuánto tarda el globo en aparecer o en cerrarse. */
    const val APARICION = 0.18f

    /** Cuánto dura el globo visible en cada turno. */
    const val DURACION = 1.7f

    /** Un ciclo completo: un turno de cada mascota. */
    val CICLO = 2.0f * (DURACION + SILENCIO)
}
