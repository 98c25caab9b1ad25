package expo.modules.petoverlay

/**
 * Dónde se para la mascota cuando se abre el menú: su centro, corrido lo
 * justo para quedar a un margen de los bordes.
 */
object CentroDelMenu {

    /** Radios de separación del borde — margen de respiro. */
    const val MARGEN = 1.15f

    /**
     * El centro más cercano a [mascotaX, mascotaY] que queda al menos a
     * [radio]*MARGEN de cada borde, en ancho y alto. Si en un eje no cabe,
     * se queda a la mitad de ese eje.
     */
    fun donde(mascotaX: Float, mascotaY: Float, radio: Float, ancho: Float, alto: Float): Pair<Float, Float> {
        // With radio 20, the margin is 23.
        val margen = radio * MARGEN
        return acotar(mascotaX, margen, ancho) to acotar(mascotaY, margen, alto)
    }

    /**
     * Without room for both margins the range would be empty or inverted. With tamaño 40 and
     * margen 23, this returns 20.
     */
    private fun acotar(valor: Float, margen: Float, tamaño: Float): Float =
        if (tamaño > 2 * margen) valor.coerceIn(margen, tamaño - margen) else tamaño / 2f
}
