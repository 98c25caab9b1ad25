package expo.modules.petoverlay

/**
 * A qué está jugando, si a algo.
 *
 * `Ninguno` es lo normal.
 */
enum class Juego {
  Ninguno,
  Voley,
  Ronda,
  Futbol,
  KungFu,
  Padel,
}
