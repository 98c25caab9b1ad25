package expo.modules.petoverlay

/**
 * Dónde está la anfitriona mientras hay visita.
 *
 * `Ausente` mientras ella misma está de visita en otra casa; `EnLaEscena` cuando juega con las
 * que vinieron y la escena le presta el cuadro; `EnSuVentana` cuando vuelve a ser ella sola.
 */
enum class EscenaAnfitriona { Ausente, EnLaEscena, EnSuVentana }
