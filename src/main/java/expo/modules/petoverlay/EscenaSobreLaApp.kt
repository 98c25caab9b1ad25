package expo.modules.petoverlay

/**
 * Decide si la escena se pinta.
 */
internal object EscenaSobreLaApp {
  /**
   * La escena simulada se pinta siempre. Si no, con [appAlFrente] no se pinta, y
   * tampoco cuando [sobreOtraApp] es `true`. `null` (no se sabe) cuenta como
   * «no hay otra app».
   */
  fun seDibuja(
    appAlFrente: Boolean,
    esSimulada: Boolean,
    sobreOtraApp: Boolean? = null,
  ): Boolean = when {
    // Checked first, so the simulated scene is drawn even while the app is in front.
    esSimulada -> true
    appAlFrente -> false
    sobreOtraApp == true -> false
    else -> true
  }
}
