/*
 * Keeps a table of keyframes by hour and turns any hour into a Luz by blending, field by field,
 * the two keyframes around it. saturacion then derives a saturation from a Luz's sun intensity
 * alone. para wraps the hour into the 0 to 24 range, finds the next keyframe and hands both to
 * mezclar. The table must stay sorted by hour and begin at hour 0 for that lookup to hold.
 */
package expo.modules.petoverlay

import kotlin.math.sqrt

/**
 * El sol de Pet: la luz de cada hora del día, mezclada entre momentos fijos de una tabla.
 */
object LuzDelDia {

    /** La saturación del juego de día y de noche. */
    const val SATURACION_DE_DIA = 1.12f
    /**
     * saturacion starts from this value and adds at most 0.5, so its highest result is 1.12, the
     * same as SATURACION_DE_DIA.
     */
    const val SATURACION_DE_NOCHE = 0.62f

    data class Luz(
        val solX: Float, val solY: Float, val solZ: Float,
        val solIntensidad: Float,
        val solR: Float, val solG: Float, val solB: Float,
        val cieloR: Float, val cieloG: Float, val cieloB: Float,
        val nieblaR: Float, val nieblaG: Float, val nieblaB: Float,
        val ambiente: Float,
        val faroles: Float,
    )

    /**
     * One keyframe: the Luz that holds exactly at hora.
     */
    private class Momento(val hora: Float, val luz: Luz)

    private val MOMENTOS = listOf(
        Momento(0f, Luz(0.20f, -1.00f, 0.35f, 9000f, 0.62f, 0.72f, 1.00f, 0.015f, 0.025f, 0.070f, 0.050f, 0.070f, 0.160f, 3500f, 1.00f)),
        Momento(5.5f, Luz(0.20f, -1.00f, 0.35f, 9000f, 0.62f, 0.72f, 1.00f, 0.015f, 0.025f, 0.070f, 0.050f, 0.070f, 0.160f, 3500f, 1.00f)),
        Momento(6.5f, Luz(0.90f, -0.30f, 0.25f, 40000f, 1.00f, 0.72f, 0.52f, 0.320f, 0.420f, 0.700f, 0.850f, 0.680f, 0.620f, 12000f, 0.30f)),
        Momento(9.5f, Luz(0.55f, -0.85f, 0.30f, 100000f, 1.00f, 0.97f, 0.92f, 0.240f, 0.460f, 0.840f, 0.560f, 0.730f, 0.960f, 24000f, 0.00f)),
        Momento(13.0f, Luz(0.10f, -1.00f, -0.30f, 110000f, 1.00f, 0.98f, 0.94f, 0.220f, 0.450f, 0.860f, 0.560f, 0.740f, 0.970f, 26000f, 0.00f)),
        Momento(17.0f, Luz(-0.55f, -1.00f, -0.40f, 95000f, 1.00f, 0.95f, 0.86f, 0.240f, 0.460f, 0.840f, 0.560f, 0.730f, 0.960f, 24000f, 0.00f)),
        Momento(19.5f, Luz(-0.90f, -0.28f, -0.30f, 45000f, 1.00f, 0.55f, 0.30f, 0.420f, 0.330f, 0.520f, 0.950f, 0.600f, 0.450f, 12000f, 0.70f)),
        Momento(21.5f, Luz(0.20f, -1.00f, 0.35f, 9000f, 0.62f, 0.72f, 1.00f, 0.015f, 0.025f, 0.070f, 0.050f, 0.070f, 0.160f, 3500f, 1.00f)),
    )

    /**
     * La saturación del juego en esa [luz]. Viene del brillo del sol, que a su vez es de la hora:
     * sube suavemente desde la de noche, medio punto como mucho.
     */
    fun saturacion(luz: Luz): Float {
        // Maps an intensity of 9000 to 0 and 95000 to 1, clamping outside that range; for example,
        // 52000 gives t = 0.5.
        val t = ((luz.solIntensidad - 9000f) / 86000f).coerceIn(0f, 1f)
        // Smoothstep, 3t² − 2t³: t = 0.5 stays 0.5, so the saturation is 0.5 × 0.5 + 0.62 = 0.87.
        val suave = t * t * (3f - t * 2f)
        return suave * 0.5f + SATURACION_DE_NOCHE
    }

    /** La luz a una [hora] cualquiera, mezclando los dos momentos que la rodean. */
    fun para(hora: Float): Luz {
        // Double modulo keeps negative hours in range: −1 becomes 23, and 25 becomes 1.
        val h = ((hora % 24f) + 24f) % 24f
        // The first keyframe's hour is 0 and h is never negative, so the index is never 0 and
        // siguienteIndice − 1 is always valid. A result of −1 means h is at or past 21.5.
        val siguienteIndice = MOMENTOS.indexOfFirst { it.hora > h }
        val antes: Momento
        val despues: Momento
        val desde: Float
        val hasta: Float
        // Past the last keyframe, the blend runs from 21.5 up to 24 toward the first row. For
        // example, h = 23 gives t = 0.6.
        if (siguienteIndice == -1) {
            antes = MOMENTOS.last()
            despues = MOMENTOS.first()
            desde = antes.hora
            hasta = 24f
        } else {
            antes = MOMENTOS[siguienteIndice - 1]
            despues = MOMENTOS[siguienteIndice]
            desde = antes.hora
            hasta = despues.hora
        }
        // h = 8 falls between 6.5 and 9.5, so t = (8 − 6.5) / 3 = 0.5.
        val t = ((h - desde) / (hasta - desde)).coerceIn(0f, 1f)
        return mezclar(antes.luz, despues.luz, t)
    }

    private fun mezclar(a: Luz, b: Luz, t: Float): Luz {
        // Linear blend that captures t: t = 0 returns a0, and t = 1 returns b0.
        fun v(a0: Float, b0: Float) = a0 + (b0 - a0) * t
        val sx = v(a.solX, b.solX)
        val sy = v(a.solY, b.solY)
        val sz = v(a.solZ, b.solZ)
        // The blended sun direction is rescaled to length 1 whatever the table's lengths are. The
        // 1e-4 floor avoids dividing by zero if the blend cancels out.
        val l = sqrt(sx * sx + sy * sy + sz * sz).coerceAtLeast(1e-4f)
        return Luz(
            solX = sx / l, solY = sy / l, solZ = sz / l,
            solIntensidad = v(a.solIntensidad, b.solIntensidad),
            solR = v(a.solR, b.solR), solG = v(a.solG, b.solG), solB = v(a.solB, b.solB),
            cieloR = v(a.cieloR, b.cieloR), cieloG = v(a.cieloG, b.cieloG), cieloB = v(a.cieloB, b.cieloB),
            nieblaR = v(a.nieblaR, b.nieblaR), nieblaG = v(a.nieblaG, b.nieblaG), nieblaB = v(a.nieblaB, b.nieblaB),
            ambiente = v(a.ambiente, b.ambiente),
            faroles = v(a.faroles, b.faroles),
        )
    }
}
