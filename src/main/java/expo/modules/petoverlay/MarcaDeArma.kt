/*
 * Picks a visual status mark from a weapon art name and paints that mark as an animated overlay on
 * an Android Canvas around a centre point. `de` chooses the mark, and `dibujar` clamps the
 * strength and hands off to one private painter per mark. All painters share one lazily created
 * fill Paint, one stroke Paint, one Path and one RectF. Each painter therefore sets the colour,
 * width and style it needs before every draw. Colours are built by scaling a maximum alpha by
 * strength, clamping it, shifting it into the top byte and OR-ing in the RGB.
 */
package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

object MarcaDeArma {

    /**
     * Listed names win over the fallback check. A null or empty art gives no mark, and any other
     * name becomes Aporreado only when `Cosmeticos.tieneEfectoDeAtaque` accepts it.
     */
    fun de(arte: String?): Marca? =
        when (arte) {
            null -> null
            "varita_fuego" -> Marca.Quemado
            "varita_rayo" -> Marca.Electrocutado
            "varita_hielo" -> Marca.Congelado
            "tridente" -> Marca.Empapado
            "baculo", "guadana", "varita_curativa" -> Marca.Embrujado
            "antorcha" -> Marca.Quemado
            "" -> null
            else -> if (Cosmeticos.tieneEfectoDeAtaque(arte)) Marca.Aporreado else null
        }

    fun dibujar(
        canvas: Canvas,
        marca: Marca,
        cx: Float,
        cy: Float,
        radio: Float,
        fuerza: Float,
        elapsed: Float,
    ) {
        // Strength outside 0..1 is clamped. Below 0.02 nothing is drawn, so a faded mark costs no
        // draw calls.
        val visible = fuerza.coerceIn(0f, 1f)
        if (visible < 0.02f) return
        when (marca) {
            Marca.Congelado -> congelado(canvas, cx, cy, radio, visible, elapsed)
            Marca.Quemado -> quemado(canvas, cx, cy, radio, visible, elapsed)
            Marca.Electrocutado -> electrocutado(canvas, cx, cy, radio, visible, elapsed)
            Marca.Empapado -> empapado(canvas, cx, cy, radio, visible, elapsed)
            Marca.Embrujado -> embrujado(canvas, cx, cy, radio, visible, elapsed)
            Marca.Aporreado -> aporreado(canvas, cx, cy, radio, visible, elapsed)
        }
    }

    /**
     * Shared fill paint. Painters reset `style` to FILL themselves, and `cristal` fills with
     * whatever colour the caller left here.
     */
    private val pincel: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    }
    private val trazo: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    }
    /**
     * Reused by the block, the bolts and `cristal`. Each shape calls `reset` first, so the ice
     * block must be drawn before the crystals overwrite the path.
     */
    private val camino: Path by lazy { Path() }
    private val caja: RectF by lazy { RectF() }

    private fun congelado(canvas: Canvas, cx: Float, cy: Float, r: Float, f: Float, t: Float) {
        // The block is 1.9r wide and 2.5r tall. Its corners are offset unevenly so the outline
        // looks chipped rather than rectangular.
        val ancho = r * 1.9f
        val alto = r * 2.5f

        // bloque de hielo
        camino.reset()
        camino.moveTo(cx - ancho * 0.5f, cy - alto * 0.5f + r * 0.16f)
        camino.lineTo(cx - ancho * 0.34f, cy - alto * 0.5f)
        camino.lineTo(cx + ancho * 0.38f, cy - alto * 0.5f)
        camino.lineTo(cx + ancho * 0.50f, cy - alto * 0.5f + r * 0.22f)
        camino.lineTo(cx + ancho * 0.44f, cy + alto * 0.5f)
        camino.lineTo(cx - ancho * 0.42f, cy + alto * 0.5f)
        camino.close()
        pincel.style = Paint.Style.FILL
        // Example: at f = 0.5 the alpha is (85 × 0.5).toInt() = 42, placed in bits 24–31 with the
        // RGB in the low bits.
        pincel.color = (0x55 * f).toInt().coerceIn(0, 0x55) shl 24 or 0x6FD0F0
        canvas.drawPath(camino, pincel)
        trazo.color = (0xCC * f).toInt().coerceIn(0, 0xCC) shl 24 or 0xBFEFFF
        trazo.strokeWidth = r * 0.10f
        canvas.drawPath(camino, trazo)

        // fisuras
        trazo.color = (0x99 * f).toInt().coerceIn(0, 0x99) shl 24 or 0xFFFFFF
        trazo.strokeWidth = r * 0.055f
        for (i in 0 until 3) {
            // Three cracks start at cy − 0.3·alto, cy and cy + 0.3·alto, each rising diagonally
            // toward the centre.
            val y = cy - alto * 0.30f + alto * 0.30f * i
            canvas.drawLine(cx - ancho * 0.36f, y, cx - ancho * 0.05f, y - alto * 0.12f, trazo)
        }

        // cristales
        for (i in 0 until 5) {
            // Each crystal's sine phase is shifted by 1.3 rad, so they twinkle out of step.
            // `brillo` runs 0..1 and drives alpha, and `vivo` maps it to a 0.6..1.0 size factor.
            val brillo = (kotlin.math.sin(t * 2.2 + i * 1.3).toFloat() + 1f) * 0.5f
            val vivo = brillo * 0.4f + 0.6f
            // Angles step by 1.26 rad, so the five crystals spread around an ellipse of radii
            // 0.44·ancho and 0.42·alto.
            val a = i * 1.26f
            val px = cx + kotlin.math.cos(a) * ancho * 0.44f
            val py = cy + kotlin.math.sin(a) * alto * 0.42f
            pincel.color = (0xEE * f * brillo).toInt().coerceIn(0, 0xEE) shl 24 or 0xFFFFFF
            cristal(canvas, px, py, vivo * (r * 0.16f))
        }
    }

    private fun quemado(canvas: Canvas, cx: Float, cy: Float, r: Float, f: Float, t: Float) {
        // hollin bajo los pies
        pincel.style = Paint.Style.FILL
        pincel.color = (0x66 * f).toInt().coerceIn(0, 0x66) shl 24 or 0x201008
        canvas.drawCircle(cx, cy, r * 0.95f, pincel)

        // brasas que suben
        for (i in 0 until 9) {
            val u = i / 9f
            // Each of the 9 embers is offset by i/9 in a 0..1 life cycle. Example: t = 1, i = 0
            // gives vida 0.9, so the ember sits 1.98r above centre with alpha (221 × 0.1).toInt()
            // = 22.
            val vida = ((t * 0.9f + u) % 1f)
            val x = cx + r * kotlin.math.cos(i * 0.7f) * (0.3f + vida * 0.5f)
            val y = cy - vida * r * 2.2f
            // Young embers use the redder colour, and past 45% of their life they turn yellow.
            val caliente = if (vida < 0.45f) 0xFF6A2A else 0xFFC24A
            pincel.color = (0xDD * f * (1f - vida)).toInt().coerceIn(0, 0xDD) shl 24 or caliente
            canvas.drawCircle(x, y, r * 0.10f * (1f - vida * 0.5f), pincel)
        }

        // resplandor
        pincel.color = (0x33 * f).toInt().coerceIn(0, 0x33) shl 24 or 0xFF7A2A
        canvas.drawCircle(cx, cy + r * 0.30f, r * 1.15f, pincel)
    }

    private fun electrocutado(canvas: Canvas, cx: Float, cy: Float, r: Float, f: Float, t: Float) {
        // The glow and bolts flicker: when sin(26t) drops to −0.3 or below, brightness falls to
        // 0.35.
        val vivo = if (kotlin.math.sin(t * 26f) > -0.3) 1f else 0.35f

        // resplandor
        pincel.style = Paint.Style.FILL
        pincel.color = (0x2E * f * vivo).toInt().coerceIn(0, 0x2E) shl 24 or 0xFFE24A
        canvas.drawCircle(cx, cy, r * 1.25f, pincel)

        // rayos
        trazo.strokeWidth = r * 0.07f
        for (i in 0 until 3) {
            val semilla = t * 9f + i * 2.1f
            camino.reset()
            // The three bolts sit on rows 0.55r apart and run 1.9r across in five segments. Each
            // vertex jitters up to ±0.3r by a sine whose seed advances with t.
            camino.moveTo(cx - r * 0.95f, cy + (i - 1) * r * 0.55f)
            for (s in 1..5) {
                val x = cx - r * 0.95f + (s / 5f) * r * 1.9f
                val y = cy + (i - 1) * r * 0.55f +
                    kotlin.math.sin(semilla + s * 1.7).toFloat() * r * 0.30f
                camino.lineTo(x, y)
            }
            trazo.color = (0xFF * f * vivo).toInt().coerceIn(0, 0xFF) shl 24 or 0xFFF7C0
            canvas.drawPath(camino, trazo)
        }
    }

    private fun empapado(canvas: Canvas, cx: Float, cy: Float, r: Float, f: Float, t: Float) {
        pincel.style = Paint.Style.FILL
        pincel.color = (0x3A * f).toInt().coerceIn(0, 0x3A) shl 24 or 0x4FB8D8
        canvas.drawCircle(cx, cy, r * 1.05f, pincel)

        for (i in 0 until 7) {
            val u = i / 7f
            // Seven drops 0.3r apart (x from −0.9r to +0.9r) fall 1.4r below cy + 0.5r in
            // staggered cycles. They fade as `vida` nears 1.
            val vida = (t * 1.5f + u) % 1f
            val x = cx + (i - 3) * r * 0.30f
            val y = cy + r * 0.5f + vida * r * 1.4f
            pincel.color = (0xCC * f * (1f - vida)).toInt().coerceIn(0, 0xCC) shl 24 or 0x7FD8F0
            caja.set(x - r * 0.07f, y - r * 0.16f, x + r * 0.07f, y + r * 0.16f)
            canvas.drawOval(caja, pincel)
        }
    }

    private fun embrujado(canvas: Canvas, cx: Float, cy: Float, r: Float, f: Float, t: Float) {
        pincel.style = Paint.Style.FILL
        // Pulse factor 0.7..1.0 shrinks and grows both concentric glows together.
        val resplandor = 0.85f + 0.15f * kotlin.math.sin(t * 3.4f)
        pincel.color = (0x3C * f).toInt().coerceIn(0, 0x3C) shl 24 or 0xB07CE8
        canvas.drawCircle(cx, cy, r * 1.3f * resplandor, pincel)
        pincel.color = (0x22 * f).toInt().coerceIn(0, 0x22) shl 24 or 0x9AE87C
        canvas.drawCircle(cx, cy, r * 1.7f * resplandor, pincel)

        trazo.strokeWidth = r * 0.09f
        for (i in 0 until 4) {
            val rs = r * (1.05f + 0.18f * kotlin.math.sin(t * 2f + i))
            caja.set(cx - rs, cy - rs * 0.75f, cx + rs, cy + rs * 0.75f)
            trazo.color = (0x88 * f).toInt().coerceIn(0, 0x88) shl 24 or 0xD8B0FF
            // The start angle rotates at 1.6 rad/s, plus about a quarter turn per arc. It is
            // converted to degrees because drawArc takes degrees, and each arc sweeps 70°.
            canvas.drawArc(caja, Math.toDegrees((t * 1.6f + i * 1.57f).toDouble()).toFloat(), 70f, false, trazo)
        }
    }

    /**
     * A dim bruise circle sits up and to the right. Three diamonds orbit 1.5r above centre, about
     * a third of a turn apart.
     */
    private fun aporreado(canvas: Canvas, cx: Float, cy: Float, r: Float, f: Float, t: Float) {
        pincel.style = Paint.Style.FILL
        pincel.color = (0x44 * f).toInt().coerceIn(0, 0x44) shl 24 or 0x6A4A7A
        canvas.drawCircle(cx + r * 0.35f, cy - r * 0.20f, r * 0.34f, pincel)

        for (i in 0 until 3) {
            val a = t * 3.2f + i * 2.09f
            val x = cx + kotlin.math.cos(a) * r * 0.8f
            val y = cy - r * 1.5f + kotlin.math.sin(a) * r * 0.22f
            pincel.color = (0xFF * f).toInt().coerceIn(0, 0xFF) shl 24 or 0xFFE24A
            cristal(canvas, x, y, r * 0.20f)
        }
    }

    /**
     * Draws a diamond 2r tall and 0.76r wide with `pincel`'s current colour and style. It resets
     * the shared `camino` first.
     */
    private fun cristal(canvas: Canvas, x: Float, y: Float, r: Float) {
        camino.reset()
        camino.moveTo(x, y - r)
        camino.lineTo(x + r * 0.38f, y)
        camino.lineTo(x, y + r)
        camino.lineTo(x - r * 0.38f, y)
        camino.close()
        canvas.drawPath(camino, pincel)
    }
}
