package expo.modules.petoverlay

/**
 * Un punto del lienzo, en píxeles: la raíz, el codo o la punta de un miembro.
 */
data class Punto(val x: Float, val y: Float)
