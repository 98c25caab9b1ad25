/*
 * Advances a ball one fixed step at a time: paso takes an immutable Bola and a Cancha and returns
 * a new Bola, first applying either a ground roll or a flight with a possible floor bounce, then
 * pushing it back from the rotated court walls. avanzar chains paso over a span of seconds, and
 * golpeHacia sets the launch velocity those steps then follow. No state is kept between calls;
 * each works only on its arguments.
 */
package expo.modules.petoverlay

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Ball physics stepped at a fixed rate: gravity, floor bounces with
 * restitution, ground roll with friction, and optional walls of a court
 * centred at (cx, cz) and rotated by `giro`.
 */
object Fisica {
    const val GRAVEDAD = 9.8f
    /**
     * Each step covers 1/120 s, so avanzar runs 120 steps per simulated second.
     */
    const val PASO = 1f / 120f
    /**
     * A vertical speed below this counts as resting: it picks rolling over flight and decides
     * whether a bounce's rebound is kept.
     */
    const val VELOCIDAD_QUE_YA_NO_PICA = 0.55f

    data class Cancha(
        val cx: Float, val cz: Float,
        val medioLargo: Float, val medioAncho: Float,
        val giro: Float,
        val rebotePiso: Float, val rozamiento: Float,
        val altoDePared: Float = 0f, val reboteDePared: Float = 0.62f,
    )

    /**
     * piques counts floor bounces since the last golpeHacia; toqueDePared is set by a wall hit and
     * cleared on the next floor bounce.
     */
    data class Bola(
        val x: Float, val y: Float, val z: Float,
        val vx: Float, val vy: Float, val vz: Float,
        val piques: Int = 0,
        val toqueDePared: Boolean = false,
    )

    fun paso(b: Bola, c: Cancha, radio: Float): Bola {
        var x = b.x; var y = b.y; var z = b.z
        var vx = b.vx; var vy = b.vy; var vz = b.vz
        var piques = b.piques
        var toque = b.toqueDePared

        /**
         * Rolling branch: the ball is on the floor, within a 1e-4 tolerance, and barely moving up
         * or down.
         */
        if (y <= radio + 1e-4f && abs(vy) < VELOCIDAD_QUE_YA_NO_PICA) {
            val v = sqrt(vx * vx + vz * vz)
            if (v > 1e-5f) {
                // Friction removes rozamiento*PASO of speed along the motion, capped at the
                // current speed so the ball stops instead of reversing; rozamiento 3 removes 0.025
                // per step.
                val freno = (c.rozamiento * PASO).coerceAtMost(v)
                vx -= (vx / v) * freno
                vz -= (vz / v) * freno
            }
            y = radio
            vy = 0f
            x += vx * PASO; z += vz * PASO
        } else {
            vy -= GRAVEDAD * PASO
            val dy = vy * PASO
            y += dy
            if (y < radio && vy < 0) {
                // height above the floor at the start of the step
                val rest = (b.y - radio).coerceAtLeast(0f)
                // Fraction of this step's drop used before contact; 0.01 above the floor with dy
                // -0.04 gives t 0.25.
                val t = if (abs(vy) > 1e-6f) (rest / abs(dy)).coerceIn(0f, 1f) else 0f
                x += vx * PASO * t
                z += vz * PASO * t
                piques += 1
                vy = -vy * c.rebotePiso
                y = radio
                // The remainder of the step is spent after the bounce, rising at the reduced
                // speed.
                val faltante = (1f - t) * PASO
                // A rebound slower than the threshold is zeroed, so the next step takes the
                // rolling branch.
                if (vy < VELOCIDAD_QUE_YA_NO_PICA) { vy = 0f } else { y = radio + vy * faltante }
                x += vx * faltante; z += vz * faltante
                toque = false
            } else {
                x += vx * PASO; z += vz * PASO
            }
        }

        /**
         * Walls act only when given a height and while the ball's bottom is below it, so a high
         * ball flies over them.
         */
        if (c.altoDePared > 0 && y - radio < c.altoDePared) {
            val cs = cos(c.giro); val sn = sin(c.giro)
            // Rotate position and velocity into court axes, where the walls sit at plus or minus
            // medioLargo and medioAncho.
            var lx = (x - c.cx) * cs - (z - c.cz) * sn
            var lz = (x - c.cx) * sn + (z - c.cz) * cs
            var lvx = vx * cs - vz * sn
            var lvz = vx * sn + vz * cs
            var choque = false
            // A wall reflects only a ball moving toward it, so one already heading away is not
            // flipped back.
            if (lx > c.medioLargo - radio && lvx > 0) { lx = c.medioLargo - radio; lvx = -lvx * c.reboteDePared; choque = true }
            if (lx < -c.medioLargo + radio && lvx < 0) { lx = -c.medioLargo + radio; lvx = -lvx * c.reboteDePared; choque = true }
            if (lz > c.medioAncho - radio && lvz > 0) { lz = c.medioAncho - radio; lvz = -lvz * c.reboteDePared; choque = true }
            if (lz < -c.medioAncho + radio && lvz < 0) { lz = -c.medioAncho + radio; lvz = -lvz * c.reboteDePared; choque = true }
            if (choque) {
                // Inverse rotation back to world coordinates.
                x = c.cx + lx * cs + lz * sn
                z = c.cz - lx * sn + lz * cs
                toque = true
                vx = lvx * cs + lvz * sn
                vz = -lvx * sn + lvz * cs
            }
        }

        return Bola(x, y, z, vx, vy, vz, piques, toque)
    }

    fun avanzar(b: Bola, c: Cancha, radio: Float, segundos: Float): Bola {
        var bola = b
        // Capped at 2000 steps, about 16.7 s; any leftover under one step is dropped.
        val pasos = (segundos / PASO).toInt().coerceAtMost(2000)
        repeat(pasos) { bola = paso(bola, c, radio) }
        return bola
    }

    /** the ball at `desde` with the velocity (m/s) that carries it to
     *  (ax, ay, az) in about `vuelo` seconds — the hop and aim vary with `vuelo`. */
    fun golpeHacia(desde: Bola, ax: Float, ay: Float, az: Float, vuelo: Float): Bola {
        // Flight time is floored at 0.15 s. Adding 0.5*g*v to vy offsets gravity's drop so y
        // reaches ay after v seconds; at equal height with v 1, vy is 4.9.
        val v = vuelo.coerceAtLeast(0.15f)
        return desde.copy(
            vx = (ax - desde.x) / v,
            vy = (ay - desde.y) / v + 0.5f * GRAVEDAD * v,
            vz = (az - desde.z) / v,
            piques = 0,
            toqueDePared = false,
        )
    }
}
