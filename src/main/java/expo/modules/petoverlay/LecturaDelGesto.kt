package expo.modules.petoverlay

/**
 * Lee un gesto sobre la mascota y decide qué trato fue:
 * caricia, reto o toque.
 */
internal object LecturaDelGesto {
  /** De este porte para arriba es un empujón y no un roce. */
  const val PRESION_FUERTE = 0.72f

  /** Una caricia más rápida que esto ya es reto. */
  const val VELOCIDAD_BRUSCA = 3f

  /** Para una caricia tiene que darte VUELTAS y no una sola pasada. */
  const val IDAS_PARA_MIMO = 2

  /** Recorrido mínimo de una caricia. */
  const val CARICIA_RECORRIDO = 0.3f

  /** Duración mínima de una caricia. */
  const val CARICIA_MS = 220L

  /** Toques secos seguidos que ya son reto. */
  const val GOLPES_PARA_RETO = 4

  /** Hasta esta duración un toque es seco. */
  const val SECO_MS = 130L

  fun clasificar(g: Gesto): Trato =
    if (g.idasYVueltas >= IDAS_PARA_MIMO && g.recorrido >= CARICIA_RECORRIDO && g.duracionMs >= CARICIA_MS) {
      if (g.velocidad >= VELOCIDAD_BRUSCA) Trato.Reto else Trato.Caricia
    } else if (g.duracionMs <= SECO_MS && g.seguidos >= GOLPES_PARA_RETO) {
      // Muchos toques secos seguidos.
      Trato.Reto
    } else if (g.presionUtil && g.duracionMs <= SECO_MS && g.presion >= PRESION_FUERTE) {
      // Un toque seco y fuerte, si la presión es confiable.
      Trato.Reto
    } else {
      Trato.Toque
    }
}
