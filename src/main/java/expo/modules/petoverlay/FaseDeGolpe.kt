package expo.modules.petoverlay

/**
 * Un golpe partido en cinco fases.
 */
enum class FaseDeGolpe { Amague, Golpe, Impacto, Retroceso, Recuperacion }
