package expo.modules.petoverlay

/**
 * La postal de la pata que vuelve de visita: se ve entera un rato y
 * después se desvanece.
 */
object PostalDeVisita {

  // Lo que tarda en desvanecerse, en segundos.
  const val DESVANECIDO_S = 0.6f

  // Segundos que se ve entera antes de empezar a desvanecerse.
  const val DURACION_S = 4.5f

  /**
   * Opacidad de la postal según los segundos desde que llegó. Con la app
   * al frente, o con un tiempo que no es finito, no se ve.
   */
  fun opacidad(desdeQueLlego: Float, appAlFrente: Boolean): Float = when {
    appAlFrente -> 0f
    // NaN fails every comparison below and would otherwise yield NaN.
    !desdeQueLlego.isFinite() -> 0f
    desdeQueLlego < DURACION_S -> 1f
    // Linear fade. For example, at 4.8 s the opacity is 0.5, and from 5.1 s it is 0.
    desdeQueLlego - DURACION_S >= DESVANECIDO_S -> 0f
    else -> 1f - (desdeQueLlego - DURACION_S) / DESVANECIDO_S
  }

  /**
   * The faint tail counts as hidden from about 5.094 s.
   */
  fun seVe(desdeQueLlego: Float, appAlFrente: Boolean) =
    opacidad(desdeQueLlego, appAlFrente) > 0.01f
}
