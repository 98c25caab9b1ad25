package expo.modules.petoverlay

/**
 * Los ángulos del animal en este cuadro.
 *
 * `raiz` es el de todo el animal; `medio` es el de la mitad de adelante.
 */
data class Angulos(val raiz: Float, val medio: Float) {
  companion object {
    /**
     * Both angles are zero, meaning no rotation at all.
     */
    val RECTO = Angulos(0f, 0f)
  }
}
