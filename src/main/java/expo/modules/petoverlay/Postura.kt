package expo.modules.petoverlay

/**
 * La postura completa del cuerpo: un ángulo para cada pieza.
 *
 * Cada brazo y cada pierna es una [Angulos], así que la postura entera
 * son cuatro ángulos y nada más.
 */
data class Postura(
    val brazoAdelante: Angulos,
    val brazoAtras: Angulos,
    val piernaAdelante: Angulos,
    val piernaAtras: Angulos,
) {
    /**
     * One shared rest pose with all four pieces at Angulos.RECTO; as a data class it compares by
     * value.
     */
    companion object {
        /** De pie, quieto: todas las piezas derechas. */
        val QUIETA = Postura(
            brazoAdelante = Angulos.RECTO,
            brazoAtras = Angulos.RECTO,
            piernaAdelante = Angulos.RECTO,
            piernaAtras = Angulos.RECTO,
        )
    }
}
