package expo.modules.petoverlay

/**
 * La forma del toque.
 */
enum class Trato { Toque, Caricia, Reto }
