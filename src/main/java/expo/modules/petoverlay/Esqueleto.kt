/*
 * Turns pet animations into joint angles, and joint angles into 2D limb positions. posturaDe picks
 * one pose generator per PetAnimation, and each returns a Postura of four Angulos, mostly driven
 * by sines of the clock or of walkPhase. articular chains two segments from an origin. The root
 * angle is in degrees from straight down (+y), and the middle angle is added to it for the lower
 * segment. alcanceVertical and ANGULO_DEL_BRAZO_EN_REPOSO measure poses by running them through
 * articular.
 */
package expo.modules.petoverlay

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Cada articulación queda definida solo por su ángulo; a partir de ahí se derivan
 * codo y puño con el largo fijo del miembro.
 */
object Esqueleto {

    const val BRAZO = 6f
    const val ANTEBRAZO = 5f
    const val MUSLO = 7f
    const val PANTORRILLA = 7f

    /** Pierna entera: muslo más pantorrilla. */
    const val PIERNA = MUSLO + PANTORRILLA

    /** Ancho de hombros y caderas; los hombros algo más anchos que las caderas. */
    const val ANCHO_HOMBROS = 0.94f
    const val ANCHO_CADERAS = 0.40f

    /** Pendiente del eje del brazo en reposo (neutro + caídas de raíz y medio). */
    val ANGULO_DEL_BRAZO_EN_REPOSO: Float by lazy {
        // Idle falls to the else branch, so this is enReposo at time 0. Its sine terms are zero
        // there, which makes the result constant, and computing it once is enough.
        val a = posturaDe(PetAnimation.Idle, 0f).brazoAdelante
        val hombro = Punto(0f, 0f)
        val miembro = articular(hombro, a, BRAZO, ANTEBRAZO, haciaLaDerecha = true)
        // atan2 takes x first, so the result follows the same convention as desplazar: degrees
        // from straight down, positive toward +x.
        Math.toDegrees(
            atan2(
                (miembro.punta.x - hombro.x).toDouble(),
                (miembro.punta.y - hombro.y).toDouble()
            )
        ).toFloat()
    }

    internal fun articular(
        origen: Punto,
        angulos: Angulos,
        largoRaiz: Float,
        largoPunta: Float,
        haciaLaDerecha: Boolean = true
    ): Miembro {
        val lado = if (haciaLaDerecha) 1f else -1f
        val anguloRaiz = angulos.raiz * lado
        // The middle angle is relative, so the lower segment points at raiz + medio. Negating both
        // angles mirrors the limb across the vertical through origen. Example: raiz 90, medio -90,
        // lengths 6 and 5 from (0,0) give the joint at (6,0) and the tip at (6,5).
        val anguloPunta = (angulos.raiz + angulos.medio) * lado

        val articulacion = desplazar(origen, anguloRaiz, largoRaiz)
        val punta = desplazar(articulacion, anguloPunta, largoPunta)
        return Miembro(origen, articulacion, punta)
    }

    private fun desplazar(desde: Punto, gradosDesdeAbajo: Float, largo: Float): Punto {
        // sin feeds x and cos feeds y, so 0° moves along +y and 90° along +x.
        val rad = (gradosDesdeAbajo * PI.toFloat() / 180f).toDouble()
        return Punto(
            x = desde.x + sin(rad).toFloat() * largo,
            y = desde.y + cos(rad).toFloat() * largo
        )
    }

    /** Qué tanto bajan las piernas desde la cadera. */
    fun alcanceVertical(postura: Postura): Float {
        val cadera = Punto(0f, 0f)
        val p1 = articular(cadera, postura.piernaAdelante, MUSLO, PANTORRILLA).punta
        val p2 = articular(cadera, postura.piernaAtras, MUSLO, PANTORRILLA).punta
        // The lower foot wins. With all angles at 0 this returns PIERNA, 14. With raiz 2 and medio
        // -4 it returns about 7·cos2° + 7·cos(-2°) ≈ 13.99. Mirroring would not change y.
        return max(p1.y, p2.y)
    }

    /**
     * `walkPhase` solo lo usa el paseo; los demás gestos lo ignoran y usan el reloj.
     */
    fun posturaDe(animation: PetAnimation, elapsed: Float, walkPhase: Float = 0f): Postura = when (animation) {
        // Only Walking reads walkPhase, and one unit of phase is one full stride. Animations not
        // listed fall to enReposo.
        PetAnimation.Walking -> caminando(walkPhase)
        PetAnimation.Zoomies -> corriendo(elapsed)
        PetAnimation.Kicking -> pegando(elapsed)
        PetAnimation.Blocking -> bloqueando(elapsed)
        PetAnimation.Scuffling -> forcejeando(elapsed)
        PetAnimation.Startled -> sobresaltada(elapsed)
        PetAnimation.Volleying -> rematando(elapsed)
        PetAnimation.Sitting, PetAnimation.WatchingScreen, PetAnimation.Sleeping -> sentada()
        PetAnimation.Digging -> escarbando(elapsed)
        PetAnimation.Dancing -> bailando(elapsed)
        PetAnimation.Alert -> enGuardia(elapsed)
        PetAnimation.RequestingFood, PetAnimation.RequestingAttention -> pidiendo(elapsed)
        PetAnimation.Stretching -> estirandose(elapsed)
        PetAnimation.Hugging, PetAnimation.Cuddling -> abrazando(elapsed)
        else -> enReposo(elapsed)
    }

    /**
     * The first two limbs sway ±2.5° at 1.6 rad per time unit, offset by 1.1 rad so they are not
     * in lockstep.
     */
    private fun enReposo(t: Float) = Postura(
        Angulos(raiz = 34f + sin(t * 1.6f) * 2.5f, medio = 22f),
        Angulos(raiz = -28f + sin(t * 1.6f + 1.1f) * 2.5f, medio = 26f),
        Angulos(raiz = 2f, medio = -4f),
        Angulos(raiz = -2f, medio = -5f)
    )

    private fun caminando(fase: Float): Postura {
        val avance = fase * 2f * PI.toFloat()
        // Example: phase 0.25 gives zancada 26 and levantar -18. The third limb swings to 26° bent
        // -28°, and the fourth to -26° bent -5°.
        val zancada = sin(avance) * 26f
        val levantar = -sin(avance) * 18f
        return Postura(
            Angulos(raiz = levantar, medio = 14f),
            Angulos(raiz = -levantar, medio = 14f),
            Angulos(raiz = zancada, medio = if (zancada > 0f) -28f else -5f),
            Angulos(raiz = -zancada, medio = if (zancada < 0f) -28f else -5f)
        )
    }

    private fun corriendo(t: Float): Postura {
        // Same scheme as caminando but clock-driven: a stride every 2π/15 ≈ 0.42 time units, with
        // larger swings.
        val avance = t * 15f
        val zancada = sin(avance) * 42f
        val levantar = -sin(avance) * 34f
        return Postura(
            Angulos(raiz = levantar, medio = 46f),
            Angulos(raiz = -levantar, medio = 46f),
            Angulos(raiz = zancada, medio = if (zancada > 0f) -58f else -12f),
            Angulos(raiz = -zancada, medio = if (zancada < 0f) -58f else -12f)
        )
    }

    /**
     * Tres fases visibles dentro de cada ciclo: recoger, disparar, recuperar.
     */
    private fun pegando(t: Float): Postura {
        val ciclo = Combate.CICLO
        val f = (t % ciclo) / ciclo

        // The slices 0.2545, 0.0909 and 0.6545 add up to 1, and each u runs 0→1 within its slice.
        // The seams match: (-30, 118) joins wind-up to snap, and (88, 0) joins snap to recovery.
        // Example: f = 0.3 gives u 0.5, root 29° and middle 59°.
        val (cadera, rodilla) = when {
            // Recoger.
            f < 0.25454548f -> {
                val u = f / 0.25454548f
                (-30f * u) to (118f * u)
            }
            // Disparar: extensión rápida.
            f < 0.34545457f -> {
                val u = (f - 0.25454548f) / 0.09090909f
                (-30f + 118f * u) to (118f * (1f - u))
            }
            // Recuperar.
            else -> {
                val u = (f - 0.34545457f) / 0.6545454f
                (88f * (1f - u) + 40f * u) to (100f * u)
            }
        }

        return Postura(
            Angulos(raiz = cadera, medio = rodilla),
            Angulos(raiz = 46f, medio = 112f),
            Angulos(raiz = 34f, medio = -44f),
            Angulos(raiz = -32f, medio = -40f)
        )
    }

    private fun bloqueando(t: Float): Postura {
        val apoyo = sin(t * 18f) * 3f
        return Postura(
            Angulos(raiz = 70f + apoyo, medio = 112f),
            Angulos(raiz = 56f - apoyo, medio = 122f),
            Angulos(raiz = 44f, medio = -54f),
            Angulos(raiz = -40f, medio = -48f)
        )
    }

    private fun forcejeando(t: Float): Postura {
        // Same opposed motion as bloqueando, but a ±30° shove at 11 rad per time unit.
        val empuje = sin(t * 11f) * 30f
        return Postura(
            Angulos(raiz = 64f + empuje, medio = 74f),
            Angulos(raiz = 44f - empuje, medio = 88f),
            Angulos(raiz = 34f, medio = -44f),
            Angulos(raiz = -30f, medio = -40f)
        )
    }

    /** Se abre de golpe y vuelve a la postura normal en casi medio segundo. */
    private fun sobresaltada(t: Float): Postura {
        // Falls linearly from 1 at t = 0 to 0 at t = 0.45, then holds 0. At t = 0.225 the first
        // root is 10 + 48 = 58°.
        val apertura = (1f - t / 0.45f).coerceIn(0f, 1f)
        return Postura(
            Angulos(raiz = 10f + apertura * 96f, medio = 40f),
            Angulos(raiz = -8f - apertura * 88f, medio = 44f),
            Angulos(raiz = apertura * 22f, medio = -6f - apertura * 36f),
            Angulos(raiz = -apertura * 24f, medio = -6f - apertura * 40f)
        )
    }

    private fun rematando(t: Float): Postura {
        // Barre hacia un lado y vuelve.
        val ida = (t * 1.6f) % 1f
        // The cycle repeats 1.6 times per time unit. golpe rises over the first 40% and falls over
        // the remaining 60%, so ida 0.2 and ida 0.7 both give 0.5. At the peak recoger is 0, which
        // straightens the first two middle joints.
        val golpe = if (ida < 0.4f) ida / 0.4f else 1f - (ida - 0.4f) / 0.6f
        val recoger = 1f - golpe
        return Postura(
            Angulos(raiz = -12f - golpe * 150f, medio = 22f * recoger),
            Angulos(raiz = -8f - golpe * 138f, medio = 26f * recoger),
            Angulos(raiz = 6f, medio = -4f - recoger * 12f),
            Angulos(raiz = -6f, medio = -4f - recoger * 14f)
        )
    }

    private fun sentada() = Postura(
        Angulos(raiz = 24f, medio = 12f),
        Angulos(raiz = -22f, medio = 14f),
        Angulos(raiz = 62f, medio = -70f),
        Angulos(raiz = 46f, medio = -84f)
    )

    private fun escarbando(t: Float): Postura {
        val manoteo = sin(t * 20f) * 40f
        return Postura(
            Angulos(raiz = 72f + manoteo, medio = 58f),
            Angulos(raiz = 72f - manoteo, medio = 58f),
            Angulos(raiz = -10f, medio = -28f),
            Angulos(raiz = -22f, medio = -32f)
        )
    }

    private fun bailando(t: Float): Postura {
        val vaiven = sin(t * 6.5f)
        // salto is |sin|·26. The leg middle angles -salto-6 and -(32-salto)-6 always add to -44:
        // at salto 26 they are -32 and -12.
        val salto = (sin(t * 6.5f)).let { abs(it) * 26f }
        return Postura(
            Angulos(raiz = -70f - vaiven * 55f, medio = 40f),
            Angulos(raiz = -70f + vaiven * 55f, medio = 40f),
            Angulos(raiz = 6f, medio = -salto - 6f),
            Angulos(raiz = -6f, medio = -(32f - salto) - 6f)
        )
    }

    /** En guardia, con un leve balanceo para no quedar estática. */
    private fun enGuardia(t: Float): Postura {
        val balanceo = sin(t * 22f) * 1.8f
        return Postura(
            Angulos(raiz = 52f + balanceo, medio = 104f),
            Angulos(raiz = 30f - balanceo, medio = 118f),
            Angulos(raiz = 40f, medio = -50f),
            Angulos(raiz = -36f, medio = -44f)
        )
    }

    private fun pidiendo(t: Float): Postura {
        // Both leading limbs add the same ±12°, so they rise and fall together.
        val ruego = sin(t * 5f) * 12f
        return Postura(
            Angulos(raiz = 84f + ruego, medio = 18f),
            Angulos(raiz = 76f + ruego, medio = 22f),
            Angulos(raiz = 4f, medio = -9f),
            Angulos(raiz = -4f, medio = -11f)
        )
    }

    private fun estirandose(t: Float): Postura {
        // Half a sine over t in 0..2.2: u reaches 1 at t = 1.1 and returns to 0, then stays 0. The
        // middle joints scale by 1-u, so they are straight at the peak.
        val u = sin((t / 2.2f).coerceIn(0f, 1f) * PI.toFloat())
        return Postura(
            Angulos(raiz = -6f - u * 120f, medio = 14f * (1f - u)),
            Angulos(raiz = -4f - u * 108f, medio = 16f * (1f - u)),
            Angulos(raiz = -14f * u, medio = -5f),
            Angulos(raiz = -22f * u, medio = -5f)
        )
    }

    private fun abrazando(t: Float): Postura {
        // 0.5 + 0.5·sin maps the wave to 0..1, so apreton spans 0..14.
        val apreton = (0.5f + 0.5f * sin(t * 2.4f)) * 14f
        return Postura(
            Angulos(raiz = 74f + apreton, medio = 66f),
            Angulos(raiz = 66f + apreton, medio = 72f),
            Angulos(raiz = 3f, medio = -9f),
            Angulos(raiz = -3f, medio = -11f)
        )
    }
}
