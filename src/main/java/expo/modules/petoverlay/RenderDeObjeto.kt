package expo.modules.petoverlay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Un dibujo de objeto (DibujoDeObjeto) suelto, centrado en un PNG para
 * JavaScript.
 */
object RenderDeObjeto {

  /** El lado del PNG y el color del cuerpo que toman las figuras de paleta. */
  class Pedido : Record {
    /** Lado del PNG cuadrado, en px. */
    @Field val size: Int = 256
    /** Color ARGB del cuerpo, para las figuras que lo toman de la paleta. */
    @Field val color: Int = 0xFFFFFFFF.toInt()
  }

  /** Margen alrededor del dibujo, en fracción del lado. */
  private const val MARGEN = 0.08f

  /**
   * El PNG del [dibujo] (JSON) como URI `data:image/png;base64,…`; null si
   * `DibujoDeObjeto.deJson` no lo puede leer.
   */
  fun png(dibujo: String, pedido: Pedido): String? {
    val d = DibujoDeObjeto.deJson(dibujo) ?: return null
    val lado = pedido.size.coerceAtLeast(1)
    // The box always holds the origin, so a drawing of a single point still has a size of 0 and
    // is drawn at scale 1 instead of dividing by zero.
    val (x0, y0, x1, y1) = ObjetosPreciados.caja(d).toList()
    val mayor = maxOf(x1 - x0, y1 - y0)
    val escala = if (mayor > 0f) lado * (1f - 2f * MARGEN) / mayor else 1f
    return RenderDeGenoma.aPng(lado, lado) { c ->
      // The middle of the box goes to the middle of the PNG.
      val cx = lado / 2f - (x0 + x1) / 2f * escala
      val cy = lado / 2f - (y0 + y1) / 2f * escala
      ObjetosPreciados.suelto(c, d, cx, cy, escala, pedido.color)
    }
  }
}
