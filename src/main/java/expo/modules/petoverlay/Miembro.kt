package expo.modules.petoverlay

/**
 * Un brazo, una pata o la cola: raíz, codo y punta.
 */
internal data class Miembro(val raiz: Punto, val medio: Punto, val punta: Punto)
