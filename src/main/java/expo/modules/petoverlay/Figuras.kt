/*
 * Draws a Genoma.Figura onto a Canvas. Each point becomes ancla + point·escala and is optionally
 * mirrored about ejeX. Ovalo and Arco use the box spanned by the first two points. Polygons are
 * closed and filled, and Trazo is an open stroke. The Paints, Path and RectF are single shared
 * instances, so every call overwrites their color, stroke width and geometry.
 */
package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * El repertorio de figuras de la cara, dibujado sobre un [Canvas].
 */
object Figuras {

    /** Color del contorno: gris oscuro, no negro puro. */
    const val CONTORNO = 0xFF2B2B3A.toInt()

    private val pincel by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val trazo by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    }
    private val camino by lazy { Path() }
    private val caja by lazy { RectF() }

    /** Una coordenada de figura a píxeles de dibujo, con el ancla y el espejo aplicados. */
    private fun Genoma.Punto.dibujarPx(
        ancla: Genoma.Punto, escala: Float, espejo: Boolean, ejeX: Float
    ): Float {
        val x = ancla.x + x * escala
        // Reflects about ejeX; for example, ejeX 100 and x 130 give 70.
        return if (espejo) 2f * ejeX - x else x
    }

    private fun Genoma.Punto.dibujarPy(ancla: Genoma.Punto, escala: Float): Float =
        ancla.y + y * escala

    /**
     * Dibuja una figura. [escala] convierte coordenadas de figura a píxeles, [ejeX] es el
     * eje que se espeja cuando [espejo] está activo. [ojosR] escala el grosor del contorno.
     */
    fun dibujar(
        canvas: Canvas,
        fig: Genoma.Figura,
        ancla: Genoma.Punto,
        escala: Float,
        color: Int,
        ojosR: Float,
        espejo: Boolean,
        ejeX: Float
    ) {
        // Both paints are shared, so they are recolored on every call.
        pincel.color = color
        trazo.color = color

        when (fig.forma) {
            Genoma.Forma.Ovalo, Genoma.Forma.Arco -> {
                val a = fig.puntos[0]
                val b = fig.puntos[1]
                // min/max keeps the box ordered even when mirroring swaps the corners.
                val izq = minOf(a.dibujarPx(ancla, escala, espejo, ejeX), b.dibujarPx(ancla, escala, espejo, ejeX))
                val der = maxOf(a.dibujarPx(ancla, escala, espejo, ejeX), b.dibujarPx(ancla, escala, espejo, ejeX))
                val arr = minOf(a.dibujarPy(ancla, escala), b.dibujarPy(ancla, escala))
                val aba = maxOf(a.dibujarPy(ancla, escala), b.dibujarPy(ancla, escala))
                caja.set(izq, arr, der, aba)
                if (fig.forma == Genoma.Forma.Ovalo) {
                    canvas.drawOval(caja, pincel)
                    if (fig.contorno) contorno(canvas, ojosR) { canvas.drawOval(caja, trazo) }
                } else {
                    trazo.strokeWidth = fig.grosor * escala
                    // Mirrors the arc about the vertical axis. For example, start 0 with sweep 90
                    // becomes start 90, covering 90..180.
                    val inicio = if (espejo) 180f - fig.angulo - fig.barrido else fig.angulo
                    canvas.drawArc(caja, inicio, fig.barrido, false, trazo)
                }
            }

            Genoma.Forma.Triangulo, Genoma.Forma.Poligono -> {
                camino.reset()
                camino.moveTo(fig.puntos[0].dibujarPx(ancla, escala, espejo, ejeX),
                    fig.puntos[0].dibujarPy(ancla, escala))
                for (i in 1 until fig.puntos.size) {
                    camino.lineTo(fig.puntos[i].dibujarPx(ancla, escala, espejo, ejeX),
                        fig.puntos[i].dibujarPy(ancla, escala))
                }
                camino.close()
                canvas.drawPath(camino, pincel)
                if (fig.contorno) contorno(canvas, ojosR) { canvas.drawPath(camino, trazo) }
            }

            Genoma.Forma.Trazo -> {
                camino.reset()
                camino.moveTo(fig.puntos[0].dibujarPx(ancla, escala, espejo, ejeX),
                    fig.puntos[0].dibujarPy(ancla, escala))
                for (i in 1 until fig.puntos.size) {
                    camino.lineTo(fig.puntos[i].dibujarPx(ancla, escala, espejo, ejeX),
                        fig.puntos[i].dibujarPy(ancla, escala))
                }
                trazo.strokeWidth = fig.grosor * escala
                canvas.drawPath(camino, trazo)
            }
        }
    }

    /** Dibuja con el color de contorno y restaura el color del trazo después. */
    private inline fun contorno(canvas: Canvas, ojosR: Float, dibujar: () -> Unit) {
        val saved = trazo.color
        // Passes the current color's alpha as a 0..1 fraction to conAlfa. The stroke width is not
        // restored, but Arco and Trazo set their own before drawing.
        trazo.color = Genoma.conAlfa(CONTORNO, (saved ushr 24) / 255f)
        trazo.strokeWidth = ojosR * 0.28f
        dibujar()
        trazo.color = saved
    }
}
