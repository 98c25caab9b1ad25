package expo.modules.petoverlay

/**
 * Qué pasó en la cancha.
 */
enum class TipoDeJugada { Pase, AlArco, DosPiques, AlPiso }
