package expo.modules.petoverlay

import android.view.View

/**
 * Decide la visibilidad de la capa: escondida no se ve; si no, la que pide la escena.
 */
internal object Escondite {

  /**
   * GONE, not INVISIBLE, so the hidden layer also takes no layout space.
   */
  fun visibilidad(escondida: Boolean, pideLaEscena: Int): Int =
    if (escondida) View.GONE else pideLaEscena
}
