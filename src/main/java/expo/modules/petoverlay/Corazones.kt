package expo.modules.petoverlay

/**
 * Los corazones de la mascota: uno por pilar (hambre, energía, ánimo), tres llenos de entrada.
 */
data class Corazones(val hambre: Int = 3, val energia: Int = 3, val animo: Int = 3) {
    /** Cuántos corazones le quedan al pilar más vacío. */
    val elMasVacio: Int get() = minOf(hambre, energia, animo)
}
