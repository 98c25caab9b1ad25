package expo.modules.petoverlay

/**
 * El estado de un destello en un instante.
 */
data class Destello(
    val vive: Boolean,
    val progreso: Float,
    val radio: Float,
    val opacidad: Float,
    val rayos: Float,
)
