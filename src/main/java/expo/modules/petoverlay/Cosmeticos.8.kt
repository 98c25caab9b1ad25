package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Weapon drawing of Cosmeticos: trident, boomerang, whip, mace, shuriken and fan, each with
// its attack effect. Members used here and declared elsewhere in the class:
//   private val pincel: Paint
//   private val trazo: Paint
//   private val camino: Path
//   private val caja: RectF
//   internal fun avanceDeMagia(elapsed: Float): Float?
//   private fun estrellaCuatro(canvas: Canvas, cx: Float, cy: Float, r: Float, color: Int)
//   private fun estrella(canvas: Canvas, cx: Float, cy: Float, r: Float)
//   class Anclaje
object Cosmeticos {
    // ──────────────────────────────────────────────────────────────────────
    // Armas
    // ──────────────────────────────────────────────────────────────────────

    /** Tridente: asta con cabeza de tres puntas. */
    private fun tridente(c: Canvas, a: Anclaje) {
        val baseX = a.cx + a.mira * a.ancho * 0.42f
        val baseY = a.cy + a.deAdulta(20f)
        val puntaX = a.cx + a.mira * a.ancho * 1.0f
        val puntaY = a.cy - a.deAdulta(50f)
        trazo.color = 0xFF3E7D8C.toInt()
        trazo.strokeWidth = a.deAdulta(3f)
        c.drawLine(baseX, baseY, puntaX, puntaY, trazo)
        // Travesaño perpendicular al asta y tres puntas a lo largo de ella.
        var dx = puntaX - baseX; var dy = puntaY - baseY
        // Clamping the length keeps the divisions below from producing NaN when base and tip
        // coincide, for example when deAdulta scales to zero.
        val len = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
        dx /= len; dy /= len
        // (px, py) is the shaft's unit direction turned 90 degrees, so the crossbar stays square
        // to the shaft at any tilt.
        val px = -dy; val py = dx
        trazo.color = 0xFFAEC6CE.toInt()
        trazo.strokeWidth = a.deAdulta(2.2f)
        c.drawLine(puntaX - px * a.deAdulta(3.4f), puntaY - py * a.deAdulta(3.4f),
            puntaX + px * a.deAdulta(3.4f), puntaY + py * a.deAdulta(3.4f), trazo)
        trazo.strokeWidth = a.deAdulta(2f)
        for (k in -1..1) {
            val sx = puntaX + px * k * a.deAdulta(3.4f)
            val sy = puntaY + py * k * a.deAdulta(3.4f)
            val largo = a.deAdulta(if (k == 0) 7f else 5f)
            c.drawLine(sx, sy, sx + dx * largo, sy + dy * largo, trazo)
        }
    }

    /** Chorros de agua y gotas del tridente durante la magia. */
    private fun aguaDeTridente(c: Canvas, a: Anclaje) {
        val u = avanceDeMagia(a.elapsed) ?: return
        // If u runs 0..1, op rises from 0 to 1 at the middle of the spell and falls back, so the
        // effect fades in and out.
        val op = sin(u * PI).toFloat()
        // Frames near the start and end would be almost transparent, so they are skipped.
        if (op < 0.05f) return
        val x0 = a.cx + a.mira * a.ancho * 0.4f
        val y0 = a.cy - a.deAdulta(8f)
        val alcance = a.ancho * (0.5f + u * 0.7f)
        for (k in -1..1) {
            val oy = y0 + k * a.deAdulta(8f)
            // Kotlin's infix and/or share precedence and apply left to right, so the RGB is masked
            // first and then the alpha is added. The alpha scales with op and never goes above
            // 0x99.
            trazo.color = 0x994FB8D8.toInt() and 0x00FFFFFF or ((0x99 * op).toInt().coerceIn(0, 0x99) shl 24)
            trazo.strokeWidth = a.deAdulta(5f) * op
            c.drawLine(x0, oy, x0 + a.mira * alcance, oy + a.deAdulta(3f) * k, trazo)
            pincel.color = (0xCFF2FB and 0x00FFFFFF) or ((0xFF * op).toInt().coerceIn(0, 0xFF) shl 24)
            c.drawCircle(x0 + a.mira * alcance, oy + a.deAdulta(3f) * k, a.deAdulta(3f) * op, pincel)
        }
        pincel.color = (0xCFF2FB and 0x00FFFFFF) or ((0xCC * op).toInt().coerceIn(0, 0xCC) shl 24)
        for (i in 0 until 7) {
            val f = i / 7f
            val sx = x0 + a.mira * alcance * (0.4f + f * 0.6f)
            // Each droplet gets its own phase so the seven do not bob in step.
            val sy = y0 + sin(a.elapsed * 5f + i * 1.05f) * a.deAdulta(14f)
            // The droplets shrink along the jet, from 1.9 at f = 0 to about 1.04 at f = 6/7. The
            // clamp stops the radius from going negative.
            c.drawCircle(sx, sy, (a.deAdulta(1.9f - f) * op).coerceAtLeast(0f), pincel)
        }
    }

    /** Boomerang en reposo junto a la mano. */
    private fun boomerang(c: Canvas, a: Anclaje) {
        val cx = a.cx + a.mira * a.ancho * 0.85f
        val cy = a.cy - a.deAdulta(2f)
        formaDeBoomerang(c, cx, cy, a.mira, a.ancho * 0.52f, a.deAdulta(1f), 255)
    }

    /** Boomerang de dos brazos con ribetes claros: el vuelo y el reposo comparten perfil. */
    private fun formaDeBoomerang(
        c: Canvas, cx: Float, cy: Float, mira: Float, radio: Float, u: Float, alfa: Int,
    ) {
        val largo = mira * radio
        val ancho = radio * 0.72f
        val punta = cx + largo * 0.72f
        trazo.strokeCap = Paint.Cap.ROUND
        // alfa is shifted into the top byte, so it must stay within 0..255 or it would spill past
        // the int. The callers pass 255 or 96 / paso.
        trazo.color = 0x9A6A2E or (alfa shl 24)
        // Here u is a size scale (deAdulta(1f)), not spell progress.
        trazo.strokeWidth = 7f * u
        c.drawLine(cx, cy, punta, cy - ancho, trazo)
        c.drawLine(cx, cy, punta, cy + ancho, trazo)
        trazo.color = 0xF2E3C0 or (alfa shl 24)
        trazo.strokeWidth = 2.2f * u
        for (lado in intArrayOf(-1, 1)) {
            val ex = cx + largo * 0.42f
            val ey = cy + lado * ancho * 0.58f
            c.drawLine(ex - mira * 2.5f * u, ey + lado * 3.5f * u,
                ex + mira * 3.5f * u, ey - lado * 2.5f * u, trazo)
        }
        // trazo is shared, so the cap goes back to BUTT for the drawers that follow.
        trazo.strokeCap = Paint.Cap.BUTT
    }

    /** Vuelo del boomerang: sale, se eleva y vuelve rotando, con estela. */
    private fun vueloDeBoomerang(c: Canvas, a: Anclaje) {
        val u = avanceDeMagia(a.elapsed) ?: return
        val proyeccion = sin(u * PI).toFloat()
        val x = a.cx + a.mira * a.ancho * (0.3f + proyeccion * 1.3f)
        // The lift uses sin(proyeccion·π). It is highest at u ≈ 1/6 and 5/6 and back to zero at u
        // = 0.5, where x reaches its farthest point of 1.6·ancho.
        val y = a.cy - a.deAdulta(8f) - sin(proyeccion * PI).toFloat() * a.deAdulta(12f)
        val radio = a.ancho * 0.42f
        // Ghosts are drawn oldest first so the newer ones and the boomerang land on top. Their
        // alpha is 32, 48 and 96.
        for (paso in 3 downTo 1) {
            // Each ghost lags 0.06 of progress. The clamp makes early ghosts pile up at the start
            // point instead of going to negative progress.
            val anterior = (u - paso * 0.06f).coerceAtLeast(0f)
            val proyeccionAnterior = sin(anterior * PI).toFloat()
            val px = a.cx + a.mira * a.ancho * (0.3f + proyeccionAnterior * 1.3f)
            val py = a.cy - a.deAdulta(8f) - sin(proyeccionAnterior * PI).toFloat() * a.deAdulta(12f)
            c.save()
            // 900 degrees over the whole flight is two and a half turns. Ghosts use their own
            // earlier angle.
            c.rotate(anterior * 900f, px, py)
            formaDeBoomerang(c, px, py, a.mira, radio, a.deAdulta(1f), 96 / paso)
            c.restore()
        }
        c.save()
        c.rotate(u * 900f, x, y)
        formaDeBoomerang(c, x, y, a.mira, radio, a.deAdulta(1f), 255)
        c.restore()
    }

    /** Látigo: mango con pomo y lonja en tres tramos. */
    private fun latigo(c: Canvas, a: Anclaje) {
        val mira = a.mira
        val manoX = a.cx + a.ancho * mira * 0.56f
        val manoY = a.cy - a.deAdulta(2f)
        val mango = a.ancho * 0.34f
        trazo.strokeCap = Paint.Cap.ROUND
        trazo.color = 0xFF5A3A1E.toInt()
        trazo.strokeWidth = a.deAdulta(5.2f)
        val arriba = manoY - mango * 0.5f
        val abajo = manoY + mango * 0.5f
        c.drawLine(manoX, arriba, manoX, abajo, trazo)
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFC9A24E.toInt()
        c.drawCircle(manoX, arriba, a.deAdulta(3f), pincel)
        // La cola se mece (o se tiende en el latigazo) desde la mano.
        val u = if (a.atacando) avanceDeMagia(a.elapsed) else null
        val pulso = if (u != null) sin(u * PI).toFloat() else 0f
        // Each joint moves linearly from its rest offset mA to its extended offset mB as pulso
        // goes from 0 to 1. Negative Y offsets lift the tail above the hand.
        fun colaX(mA: Float, mB: Float) = manoX + mira * a.ancho * (mA + (mB - mA) * pulso)
        fun colaY(mA: Float, mB: Float) = abajo + a.ancho * (mA + (mB - mA) * pulso)
        val x1 = colaX(0.28f, 0.4f)
        val y1 = colaY(0.14f, 0.02f)
        val x2 = colaX(0.58f, 0.72f)
        val y2 = colaY(0.23f, -0.06f)
        val x3 = colaX(0.8f, 0.95f)
        val y3 = colaY(0.24f, -0.14f)
        trazo.color = 0xFF7A4A24.toInt()
        tramoDeLonja(c, manoX, abajo, colaX(0.08f, 0.18f), colaY(0.09f, 0.06f), x1, y1, a.deAdulta(4.2f))
        tramoDeLonja(c, x1, y1, colaX(0.46f, 0.58f), colaY(0.2f, -0.04f), x2, y2, a.deAdulta(2.8f))
        tramoDeLonja(c, x2, y2, colaX(0.72f, 0.86f), colaY(0.27f, -0.12f), x3, y3, a.deAdulta(1.6f))
        trazo.strokeCap = Paint.Cap.BUTT
    }

    /** Tramo curvo de la lonja, de (x0, y0) a (x1, y1) con control en (cx, cy). */
    private fun tramoDeLonja(
        c: Canvas, x0: Float, y0: Float, cx: Float, cy: Float, x1: Float, y1: Float, grosor: Float,
    ) {
        trazo.strokeWidth = grosor
        // camino is shared, so it must be reset before each segment or the earlier segments would
        // be drawn again.
        camino.reset()
        camino.moveTo(x0, y0)
        camino.quadTo(cx, cy, x1, y1)
        c.drawPath(camino, trazo)
    }

    /** Latigazo: la cola se tiende, restalla y su punta centellea. */
    private fun latigazo(c: Canvas, a: Anclaje) {
        val u = avanceDeMagia(a.elapsed) ?: return
        val pulso = sin(u * PI).toFloat()
        if (pulso < 0.05f) return
        val manoX = a.cx + a.mira * a.ancho * 0.2f
        val manoY = a.cy - a.deAdulta(4f)
        val finX = manoX + a.mira * a.ancho * (0.5f + pulso * 1.2f)
        // La cola baja por el centro y se tiende a medida que crece el pulso.
        val caida = (1f - pulso) * a.deAdulta(16f)
        camino.reset()
        camino.moveTo(manoX, manoY)
        // The control point hangs caida below the midpoint. At pulso = 1 the sag is zero and the
        // tip ends 4 units above the hand.
        camino.quadTo((manoX + finX) / 2f, manoY + caida, finX, manoY - a.deAdulta(4f) * pulso)
        trazo.color = 0x7A4A24 or ((0xFF * pulso).toInt().coerceIn(0, 0xFF) shl 24)
        trazo.strokeWidth = a.deAdulta(2.6f)
        c.drawPath(camino, trazo)
        // A thinner, lighter stroke over the same path acts as a highlight.
        trazo.color = 0xD8B07A or ((0x88 * pulso).toInt().coerceIn(0, 0x88) shl 24)
        trazo.strokeWidth = a.deAdulta(1f)
        c.drawPath(camino, trazo)
        // The sparkle appears only near the peak of the crack.
        if (pulso > 0.7f) {
            val py = manoY - a.deAdulta(4f) * pulso
            pincel.color = 0xFFFFFF or ((0x66 * pulso).toInt().coerceIn(0, 0x66) shl 24)
            c.drawCircle(finX, py, a.deAdulta(7f) * pulso, pincel)
            pincel.color = 0xFFFFFF or ((0xFF * pulso).toInt().coerceIn(0, 0xFF) shl 24)
            estrella(c, finX, py, a.deAdulta(4.2f) * pulso)
            trazo.color = 0xFFFFFF or ((0xCC * pulso).toInt().coerceIn(0, 0xCC) shl 24)
            trazo.strokeWidth = a.deAdulta(1.6f)
            for (i in 0 until 5) {
                val ang = i * (PI * 2 / 5) + 0.3
                c.drawLine(finX + cos(ang).toFloat() * a.deAdulta(6f), py + sin(ang).toFloat() * a.deAdulta(6f),
                    finX + cos(ang).toFloat() * a.deAdulta(14f), py + sin(ang).toFloat() * a.deAdulta(14f), trazo)
            }
        }
    }

    /** Maza claveteada: mango recto y cabeza esférica con pinchos. */
    private fun maza(c: Canvas, a: Anclaje) {
        val manoX = a.cx + a.mira * a.ancho * 0.52f
        val manoY = a.cy + a.deAdulta(16f)
        val cabezaX = a.cx + a.mira * a.ancho * 0.88f
        val cabezaY = a.cy - a.deAdulta(40f)
        trazo.color = 0xFF6E4A24.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        c.drawLine(manoX, manoY, cabezaX, cabezaY, trazo)
        pincel.color = 0xFF8A8F9C.toInt()
        // Spikes sit at radius 6 with radius 2.2 and are drawn before the head of radius 7. Only
        // about 1.2 of each spike shows past the head.
        for (i in 0 until 8) {
            val ang = i * (PI / 4)
            c.drawCircle(cabezaX + cos(ang).toFloat() * a.deAdulta(6f),
                cabezaY + sin(ang).toFloat() * a.deAdulta(6f), a.deAdulta(2.2f), pincel)
        }
        pincel.color = 0xFF6B707C.toInt()
        c.drawCircle(cabezaX, cabezaY, a.deAdulta(7f), pincel)
        pincel.color = 0xFF9AA0AC.toInt()
        c.drawCircle(cabezaX - a.deAdulta(2f), cabezaY - a.deAdulta(2f), a.deAdulta(2.4f), pincel)
    }

    /** Mazazo: anillo de polvo y fogonazo al impactar. */
    private fun mazazo(c: Canvas, a: Anclaje) {
        val u = avanceDeMagia(a.elapsed) ?: return
        val pulso = sin(u * PI).toFloat()
        if (pulso < 0.05f) return
        val golpeX = a.cx + a.mira * a.ancho * 0.52f
        val golpeY = a.cy - a.deAdulta(2f)
        pincel.color = 0xD8DCE4 or ((0x66 * pulso).toInt().coerceIn(0, 0x66) shl 24)
        c.drawCircle(golpeX, golpeY, a.deAdulta(9f + pulso * 10f), pincel)
        pincel.color = 0xFFFFFF or ((0xFF * pulso).toInt().coerceIn(0, 0xFF) shl 24)
        c.drawCircle(golpeX, golpeY, a.deAdulta(5f) * pulso, pincel)
        trazo.color = 0xC3CAD6 or ((0xCC * pulso).toInt().coerceIn(0, 0xCC) shl 24)
        trazo.strokeWidth = a.deAdulta(2f)
        for (i in 0 until 6) {
            val ang = i * (PI / 3) + 0.4
            c.drawLine(golpeX + cos(ang).toFloat() * a.deAdulta(7f + u * 6f),
                golpeY + sin(ang).toFloat() * a.deAdulta(7f + u * 6f),
                golpeX + cos(ang).toFloat() * a.deAdulta(13f + u * 16f),
                golpeY + sin(ang).toFloat() * a.deAdulta(13f + u * 16f), trazo)
        }
    }

    /** Shuriken: estrella de cuatro puntas que gira discreto en la mano. */
    private fun shuriken(c: Canvas, a: Anclaje) {
        val cx = a.cx + a.mira * a.ancho * 0.6f
        val cy = a.cy - a.deAdulta(2f)
        c.save()
        // The shuriken turns 40 degrees per unit of elapsed time.
        c.rotate(a.elapsed * 40f, cx, cy)
        estrellaCuatro(c, cx, cy, a.deAdulta(10f), 0xFF6B707C.toInt())
        c.restore()
        pincel.color = 0xFF2A2C30.toInt()
        c.drawCircle(cx, cy, a.deAdulta(2.4f), pincel)
    }

    /** Shuriken volando: estrella acelerada con estela. */
    private fun vueloDeShuriken(c: Canvas, a: Anclaje) {
        val u = avanceDeMagia(a.elapsed) ?: return
        val x0 = a.cx + a.mira * a.ancho * 0.4f
        val x1 = a.cx + a.mira * a.ancho * 1.7f
        val x = x0 + (x1 - x0) * u
        val y = a.cy - a.deAdulta(8f)
        // The fade is quadratic: 0.75 at u = 0.5 and 0 at u = 1, so the star vanishes as it
        // arrives.
        val op = (1f - u * u).coerceIn(0f, 1f)
        trazo.color = 0xC3CAD6 or ((0x55 * op).toInt().coerceIn(0, 0x55) shl 24)
        trazo.strokeWidth = a.deAdulta(2f)
        c.drawLine(x - a.mira * a.deAdulta(28f), y, x - a.mira * a.deAdulta(10f), y, trazo)
        pincel.color = 0x8A8F9C or ((0x3A * op).toInt().coerceIn(0, 0x3A) shl 24)
        c.drawCircle(x, y, a.deAdulta(10.5f) * op, pincel)
        c.save()
        // 1080 degrees is three full turns per throw.
        c.rotate(u * 1080f, x, y)
        estrellaCuatro(c, x, y, a.deAdulta(9f) * op, 0xFF8A8F9C.toInt() and 0x00FFFFFF or ((0xFF * op).toInt().coerceIn(0, 0xFF) shl 24))
        c.restore()
    }

    /** Abanico desplegado, con varillas y remache. */
    private fun abanico(c: Canvas, a: Anclaje) {
        val cx = a.cx + a.mira * a.ancho * 0.88f
        val cy = a.cy + a.deAdulta(6f)
        val radio = a.ancho * 0.5f
        pincel.color = 0xFFD24B63.toInt()
        caja.set(cx - radio, cy - radio, cx + radio, cy + radio)
        // Android arc angles run clockwise from 3 o'clock. The fan spans 268–328 degrees facing
        // right and 212–272 degrees facing left, opening upward on the facing side.
        val inicio = if (a.mira > 0) 268f else 212f
        c.drawArc(caja, inicio, 60f, true, pincel)
        trazo.color = 0xFF6E2A38.toInt(); trazo.strokeWidth = a.deAdulta(1.4f)
        // Five ribs at 15-degree steps cover the 60-degree sweep, both edges included.
        for (i in 0..4) {
            val grados = inicio + 15f * i
            val rad = Math.toRadians(grados.toDouble())
            c.drawLine(cx, cy, cx + cos(rad).toFloat() * radio, cy + sin(rad).toFloat() * radio, trazo)
        }
        pincel.color = 0xFF3A1C24.toInt()
        c.drawCircle(cx, cy, a.deAdulta(2f), pincel)
    }

    /** Ráfaga de abanico: suelta arcos y líneas de viento. */
    private fun rafagaDeAbanico(c: Canvas, a: Anclaje) {
        val u = avanceDeMagia(a.elapsed) ?: return
        val pulso = sin(u * PI).toFloat()
        if (pulso < 0.05f) return
        val cx = a.cx + a.mira * a.ancho * 0.45f
        val cy = a.cy - a.deAdulta(6f)
        for (k in 0..2) {
            val radio = a.ancho * (0.3f + k * 0.22f + u * 0.25f)
            caja.set(cx - radio, cy - radio, cx + radio, cy + radio)
            // The 90-degree arc is centred on the horizontal: −45..45 facing right, 135..225
            // facing left.
            val inicio = if (a.mira > 0) -45f else 135f
            // Outer rings are fainter and thinner: alpha factor 1, 0.78 and 0.56, and stroke 2.8,
            // 2.3 and 1.8.
            trazo.color = 0xCFE8FF or ((0x99 * pulso * (1f - k * 0.22f)).toInt().coerceIn(0, 0x99) shl 24)
            trazo.strokeWidth = a.deAdulta(2.8f - k * 0.5f) * pulso
            c.drawArc(caja, inicio, 90f, false, trazo)
        }
        trazo.color = 0xEAF6FF or ((0x88 * pulso).toInt().coerceIn(0, 0x88) shl 24)
        trazo.strokeWidth = a.deAdulta(1.8f)
        for (k in -1..1) {
            val y = cy + k * a.deAdulta(11f)
            val x0 = cx + a.mira * a.ancho * (0.3f + u * 0.25f)
            c.drawLine(x0, y, x0 + a.mira * a.deAdulta(16f + u * 20f), y, trazo)
        }
    }
}
