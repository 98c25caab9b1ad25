package expo.modules.petoverlay

import kotlin.math.sqrt

/**
 * Dónde puede estar la cámara y dónde no: ni demasiado baja, ni demasiado cerca o lejos
 * del centro al que mira, ni dentro de la roca.
 */
object LimitesDeCamara {

    /** Lo más cerca que la cámara puede estar del centro. */
    const val DISTANCIA_MINIMA = 3.5f

    /** Lo más lejos. */
    const val DISTANCIA_MAXIMA = 45f

    /** La cámara jamás baja de esta altura. */
    const val ALTURA_MINIMA = 1.4f

    /** La caja de la roca, donde la cámara no puede entrar. */
    private const val ROCA_ALTO = 5f
    private const val ROCA_X = 2.9f
    private const val ROCA_Z_DESDE = -5.1f
    private const val ROCA_Z_HASTA = -0.9f

    /** ¿Es válida la posición a la que se quiere mover la cámara? */
    fun valida(
        ojoX: Float,
        ojoY: Float,
        ojoZ: Float,
        centroX: Float,
        centroY: Float,
        centroZ: Float,
    ): Boolean {
        // This is checked first, so a camera that is too low is rejected before computing the
        // square root.
        if (ojoY < ALTURA_MINIMA) return false

        val dx = ojoX - centroX
        val dy = ojoY - centroY
        val dz = ojoZ - centroZ
        val distancia = sqrt(dx * dx + dy * dy + dz * dz)
        // Both bounds are inclusive: exactly 3.5 or 45 from the centre is valid.
        if (distancia < DISTANCIA_MINIMA || distancia > DISTANCIA_MAXIMA) return false

        // The box is open and in world coordinates, not relative to the centre. A point on a face
        // counts as outside. It needs no lower y bound because ALTURA_MINIMA already applies.
        val aplastadaEnLaRoca =
            ojoY < ROCA_ALTO &&
                ojoX > -ROCA_X &&
                ojoX < ROCA_X &&
                ojoZ > ROCA_Z_DESDE &&
                ojoZ < ROCA_Z_HASTA
        if (aplastadaEnLaRoca) return false

        return true
    }
}
