package expo.modules.petoverlay

/**
 * Cuándo la mascota muestra un globito diciendo qué necesita.
 *
 * Funciones puras: reciben los corazones y si duerme, y devuelven el pedido.
 */
internal object GlobitoDePensamiento {

  /** Un corazón en este valor o menos dispara el pedido. */
  const val PIDE_DESDE = 1

  /**
   * Qué se pide ahora, o nada. Dormida no pide nada; si le faltan comida y mimos a la vez, gana
   * la comida cuando el hambre no supera al ánimo.
   */
  fun de(corazones: Corazones, durmiendo: Boolean): Globito? = when {
    // Sleep is checked first, so it silences any request.
    durmiendo -> null
    // A tie goes to food. With hambre 1 and animo 0, Mimos wins instead.
    corazones.hambre <= PIDE_DESDE && corazones.hambre <= corazones.animo -> Globito.Comida
    corazones.animo <= PIDE_DESDE -> Globito.Mimos
    else -> null
  }
}
