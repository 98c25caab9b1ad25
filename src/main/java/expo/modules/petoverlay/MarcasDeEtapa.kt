/*
 * Draws the growth-stage marks on the pet: a cup shape with a darker rim under the torso for Baby,
 * three small dots near the eyes for Teen, and two pale curved tufts above the eyes for Elder.
 * Each method returns at once for any other stage, and all three reuse one Paint, Path and RectF,
 * setting style and color before each draw.
 */
package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

object MarcasDeEtapa {
    private const val PANAL = 0xFFF6F1E7.toInt()
    private const val PANAL_SOMBRA = 0xFFDCD3C2.toInt()

    private const val GRANO = 0xFFD1685C.toInt()

    private const val CANA = 0xFFEDE8E0.toInt()
    private const val CANA_SOMBRA = 0xFFCFC7BC.toInt()

    private val pincel by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val camino by lazy { Path() }
    private val caja by lazy { RectF() }

    fun panal(
        canvas: Canvas,
        etapa: PetGrowthStage,
        cx: Float,
        torsoTop: Float,
        torsoBottom: Float,
        torsoW: Float,
    ) {
        // Zero or negative torso height or width draws nothing.
        if (etapa != PetGrowthStage.Baby) return
        val h = torsoBottom - torsoTop
        if (h <= 0f || torsoW <= 0f) return

        // With torsoTop 100 and torsoBottom 200: h 100, wallTop 150, wallBottom 232, wallH 82, tip
        // about 241.8.
        val wallTop = torsoBottom - h * 0.5f
        val wallBottom = torsoBottom + h * 0.32f
        val wallH = wallBottom - wallTop

        // With torsoW 100 the top edge spans cx±51, the sides pull out toward ±57 and end at ±30,
        // so the shape narrows downward.
        val rimW = torsoW * 0.51f
        val bulge = torsoW * 0.57f
        val taper = torsoW * 0.30f
        val tip = wallBottom + wallH * 0.12f

        pincel.style = Paint.Style.FILL
        pincel.color = PANAL

        camino.reset()
        camino.moveTo(cx - rimW, wallTop)
        camino.lineTo(cx + rimW, wallTop)
        camino.cubicTo(cx + bulge, wallTop + wallH * 0.34f,
                       cx + taper * 1.3f, wallBottom - wallH * 0.24f,
                       cx + taper, wallBottom)
        // Bottom curve dips through tip below wallBottom, and the left side mirrors the right
        // about cx.
        camino.quadTo(cx, tip, cx - taper, wallBottom)
        camino.cubicTo(cx - taper * 1.3f, wallBottom - wallH * 0.24f,
                       cx - bulge, wallTop + wallH * 0.34f,
                       cx - rimW, wallTop)
        camino.close()
        canvas.drawPath(camino, pincel)

        // Labio de la boca, un poco más oscuro.
        pincel.color = PANAL_SOMBRA
        // Band 18% of wallH tall at the top, drawn after the fill so it lies over it; a radius of
        // half its height rounds the ends.
        val rimH = wallH * 0.18f
        caja.set(cx - rimW, wallTop, cx + rimW, wallTop + rimH)
        canvas.drawRoundRect(caja, rimH * 0.5f, rimH * 0.5f, pincel)
    }

    fun granitos(canvas: Canvas, etapa: PetGrowthStage, anclaje: Cosmeticos.Anclaje) {
        // Hidden when anclaje.deEspaldas is set.
        if (etapa != PetGrowthStage.Teen || anclaje.deEspaldas) return
        val r = anclaje.ojosR * 0.26f
        pincel.style = Paint.Style.FILL
        pincel.color = GRANO
        // Two dots sit below ojosY on the +ojosDx side and one above on the other side, sized r,
        // 0.78r and 0.9r.
        canvas.drawCircle(anclaje.cx + anclaje.ojosDx * 0.95f, anclaje.ojosY + anclaje.ojosR * 1.7f, r, pincel)
        canvas.drawCircle(anclaje.cx + anclaje.ojosDx * 1.35f, anclaje.ojosY + anclaje.ojosR * 2.6f, r * 0.78f, pincel)
        canvas.drawCircle(anclaje.cx - anclaje.ojosDx * 0.55f, anclaje.ojosY - anclaje.ojosR * 2.2f, r * 0.9f, pincel)
    }

    fun canas(canvas: Canvas, etapa: PetGrowthStage, anclaje: Cosmeticos.Anclaje) {
        if (etapa != PetGrowthStage.Elder) return
        val u = anclaje.ancho
        val largo = u * 0.34f
        val ancho = u * 0.17f
        val sep = u * 0.38f
        // With anclaje.ancho 100: largo 34, ancho 17, tufts centered at cx±38, base 10.2 above
        // ojosY.
        val alturaBase = anclaje.ojosY - largo * 0.3f

        pincel.style = Paint.Style.FILL
        // lado mirrors each x offset, so the two tufts are reflections about anclaje.cx.
        for (lado in intArrayOf(-1, 1)) {
            val baseX = anclaje.cx + sep * lado
            camino.reset()
            camino.moveTo(baseX - ancho * 0.35f * lado, alturaBase - largo * 0.62f)
            camino.quadTo(baseX + ancho * lado, alturaBase - largo * 0.3f,
                          baseX + ancho * 0.8f * lado, alturaBase + largo * 0.55f)
            camino.quadTo(baseX + ancho * 0.1f * lado, alturaBase + largo * 0.2f,
                          baseX - ancho * 0.45f * lado, alturaBase - largo * 0.55f)
            camino.close()
            pincel.color = CANA
            canvas.drawPath(camino, pincel)

            camino.reset()
            camino.moveTo(baseX - ancho * 0.1f * lado, alturaBase - largo * 0.42f)
            camino.quadTo(baseX + ancho * 0.55f * lado, alturaBase - largo * 0.1f,
                          baseX + ancho * 0.4f * lado, alturaBase + largo * 0.34f)
            pincel.color = CANA_SOMBRA
            pincel.style = Paint.Style.STROKE
            pincel.strokeWidth = u * 0.022f
            canvas.drawPath(camino, pincel)
            // Restores FILL because the next tuft's fill sets only the color.
            pincel.style = Paint.Style.FILL
        }
    }
}
