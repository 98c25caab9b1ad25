package expo.modules.petoverlay

import android.graphics.Canvas

/**
 * Dibuja los objetos preciados de la mascota: amarrados a su anclaje,
 * sueltos en un punto o como piel sobre las anclas del cuerpo.
 */
object ObjetosPreciados {

    private const val DETALLE = 0xFF2B2B3A.toInt()

    /** Radio de los ojos de la adulta: la unidad de su propio canvas. */
    const val RADIO_DE_OJO_DE_ADULTA = 5.2f

    /** Lo dibuja amarrado. Devuelve false si no hay dibujo. */
    fun dibujar(
        canvas: Canvas,
        dibujo: DibujoDeObjeto?,
        anclaje: Cosmeticos.Anclaje,
    ): Boolean {
        // A missing drawing returns false. A face item seen from behind returns true: it counts as
        // handled, but nothing is drawn.
        dibujo ?: return false
        // De espaldas no se ve lo que va en la cara.
        if (anclaje.deEspaldas && dibujo.deLaCara) return true

        // The adult's eye radius is the unit the figures are authored in.
        val escala = anclaje.deAdulta(RADIO_DE_OJO_DE_ADULTA)
        suelto(canvas, dibujo, anclaje.cx, anclaje.cy, escala, anclaje.colorCuerpo)
        return true
    }

    /**
     * Lo dibuja suelto en (cx, cy) con la escala dada; si el dibujo
     * es espejado, dibuja también la mitad reflejada sobre cx.
     */
    fun suelto(
        canvas: Canvas,
        dibujo: DibujoDeObjeto,
        cx: Float,
        cy: Float,
        escala: Float,
        colorCuerpo: Int,
    ) {
        val centro = Genoma.Punto(cx, cy)
        for (figura in dibujo.figuras) {
            // An explicit figure color wins. Otherwise the palette picks the body color, the body
            // mixed with white at 0.65, or the fixed detail color.
            val color = figura.color ?: when (figura.dePaleta) {
                Genoma.DePaleta.Cuerpo -> colorCuerpo
                Genoma.DePaleta.Panza -> Genoma.mezclar(colorCuerpo, 0xFFFFFFFF.toInt(), 0.65f)
                Genoma.DePaleta.Detalle -> DETALLE
            }
            Figuras.dibujar(canvas, figura, centro, escala, color, escala,
                espejo = false, ejeX = cx)
            // Mirroring adds a reflected copy about cx on top of the unmirrored figure, rather
            // than replacing it.
            if (dibujo.espejo) {
                Figuras.dibujar(canvas, figura, centro, escala, color, escala,
                    espejo = true, ejeX = cx)
            }
        }
    }

    /**
     * [minX, minY, maxX, maxY] que ocupa el dibujo, contando el grosor
     * de trazos y arcos, el espejo y siempre el origen.
     */
    fun caja(dibujo: DibujoDeObjeto): FloatArray {
        // Starting at zero always includes the origin, so a drawing with no figures gives [0, 0,
        // 0, 0].
        var mnx = 0f
        var mny = 0f
        var mxx = 0f
        var mxy = 0f
        for (f in dibujo.figuras) {
            // Strokes and arcs spread half their width past their points. A mirrored stroke at (3,
            // -2) with width 2 gives [-4, -3, 4, 0].
            val margen = if (f.forma == Genoma.Forma.Trazo || f.forma == Genoma.Forma.Arco) {
                f.grosor / 2f
            } else 0f
            for (p in f.puntos) {
                mnx = minOf(mnx, p.x - margen)
                mxx = maxOf(mxx, p.x + margen)
                mny = minOf(mny, p.y - margen)
                mxy = maxOf(mxy, p.y + margen)
                if (dibujo.espejo) {
                    // The mirror reflects only x, so y bounds are unchanged.
                    mnx = minOf(mnx, -p.x - margen)
                    mxx = maxOf(mxx, -p.x + margen)
                }
            }
        }
        return floatArrayOf(mnx, mny, mxx, mxy)
    }

    /**
     * Si lo amarrado es la piel, lo dibuja sobre su ancla del cuerpo
     * (el pecho si no dice otra), con la escala de los ojos.
     */
    fun piel(canvas: Canvas, dibujo: DibujoDeObjeto?, anclas: RasgosHeredados.Anclas, cuerpo: Int) {
        dibujo ?: return
        if (dibujo.slot != DibujoDeObjeto.Slot.Piel) return
        // With no anchor named, the chest is used. If that anchor is absent from the map, nothing
        // is drawn.
        val ancla = anclas.puntos[dibujo.ancla ?: Genoma.Ancla.Pecho] ?: return
        for (f in dibujo.figuras) {
            val color = f.color ?: when (f.dePaleta) {
                Genoma.DePaleta.Cuerpo -> cuerpo
                Genoma.DePaleta.Panza -> Genoma.mezclar(cuerpo, 0xFFFFFFFF.toInt(), 0.65f)
                Genoma.DePaleta.Detalle -> DETALLE
            }
            // This uses the eye radius as scale and mirrors about the body's axis, not about the
            // anchor's x.
            Figuras.dibujar(canvas, f, ancla, anclas.ojosR, color, anclas.ojosR,
                espejo = false, ejeX = anclas.ejeX)
            if (dibujo.espejo) {
                Figuras.dibujar(canvas, f, ancla, anclas.ojosR, color, anclas.ojosR,
                    espejo = true, ejeX = anclas.ejeX)
            }
        }
    }
}
