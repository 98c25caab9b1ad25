package expo.modules.petoverlay

import kotlin.math.abs

// Las matemáticas puras de la cámara que pasa de una pantalla a otra siguiendo
// a la mascota o dejando mirar alrededor. Están APARTE del servicio para poder
// probarlas sin Android: todo se calcula en píxeles y fracciones.
internal object Camara {

  // Duraciones de las transiciones, en milisegundos.
  const val IMAN_MS = 260L
  const val FUNDIDO_MS = 300L

  // Velocidad de soltado a partir de la cual un tiro cuenta como rápido.
  const val ENVION_PX_POR_S = 900f

  // Cuánto tiempo tiene que pasar desde el último arrastre antes de que la
  // cámara vuelva a seguir a la mascota.
  const val SIGUE_DESPUES_DE_MS = 15_000L

  // ¿La cámara sigue a la mascota? Sin arrastre previo sí; después, solo si
  // pasaron 15 s desde el último arrastre.
  fun sigueALaMascota(ultimoArrastreMs: Long?, ahoraMs: Long): Boolean =
    ultimoArrastreMs == null ||
      ahoraMs - ultimoArrastreMs >= SIGUE_DESPUES_DE_MS

  // Fracción de pantalla arrastrada: dxPx es el desplazamiento y anchoPx el
  // ancho de UNA pantalla. Se acota a ±1: nunca más de una pantalla.
  fun fraccionDeArrastre(dxPx: Float, anchoPx: Float): Float =
    if (anchoPx <= 0f) 0f else (dxPx / anchoPx).coerceIn(-1f, 1f)

  // A qué vecina pasa el encuadre al SOLTAR: -1 = izquierda, +1 = derecha,
  // 0 = se queda. Alcanza con arrastrar más de un cuarto de pantalla, o con un
  // tiro rápido en el mismo sentido del arrastre. Si no hay vecina de ese
  // lado, se queda.
  fun destinoAlSoltar(
    dxPx: Float,
    anchoPx: Float,
    velocidadPxPorS: Float,
    hayIzquierda: Boolean,
    hayDerecha: Boolean,
  ): Int {
    // A zero or negative width means stay, which also avoids dividing by zero.
    if (anchoPx <= 0f) return 0
    val fraccion = dxPx / anchoPx
    // This uses the same 900 px/s threshold as ENVION_PX_POR_S. With dx = 0 neither branch below
    // fires, whatever the speed.
    val tiroRapido: Boolean =
      abs(velocidadPxPorS) > ENVION_PX_POR_S && (velocidadPxPorS > 0f) == (dxPx > 0f)
    val hasta =
      when {
        // A positive dx (dragging right) brings in the left neighbour, so the content follows the
        // finger. For example, width 1000 and dx 300 give 0.3 > 0.25, which returns -1.
        fraccion > 0.25f || (tiroRapido && dxPx > 0f) -> -1
        fraccion < -0.25f || (tiroRapido && dxPx < 0f) -> 1
        else -> 0
      }
    if (hasta < 0 && !hayIzquierda) return 0
    if (hasta > 0 && !hayDerecha) return 0
    return hasta
  }

  // Curva suave de 0 a 1 (smoothstep): arranca y llega despacio.
  fun suave(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    // suave(0.5) = 0.5 and suave(0.25) ≈ 0.156, and the slope is 0 at both ends.
    return x * x * (3f - 2f * x)
  }
}
