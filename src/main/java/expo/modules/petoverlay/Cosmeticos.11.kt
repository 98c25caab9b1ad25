package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws costume pieces onto a Canvas, placed around an Anclaje. pincel, trazo, camino and caja are
 * shared, so each drawing sets the color, width and style it needs before using them.
 */
class Cosmeticos {

    /**
     * Neck style passed to mantoDeCapa.
     */
    private enum class CuelloDeCapa { NINGUNO, PIEL, ALTO }

    /**
     * Hem style passed to mantoDeCapa.
     */
    private enum class RuedoDeCapa { RECTO, ONDAS, PICOS, HOJAS }

    // ---- Armadura dorada: hombreras, peto y faldón -------------------------------------------
    private fun armaduraDorada(canvas: Canvas, a: Anclaje) {
        val anchoA = a.ancho * 0.9f
        val arriba = torsoArriba(a)
        val abajo = torsoAbajo(a)
        val alto = abajo - arriba
        val oro = 0xFFE7C24A.toInt()
        val oroOscuro = 0xFFB98F26.toInt()
        val oroMedio = 0xFFD9B23E.toInt()

        // Set here because the shared pincel may still hold another style from an earlier drawing.
        pincel.style = Paint.Style.FILL
        // c is -1 then 1, which mirrors each shoulder guard across a.cx.
        for (c in intArrayOf(-1, 1)) {
            val cmm = c.toFloat()
            pincel.color = oro
            // camino is reused, so it must be reset or the previous outline would be drawn again.
            camino.reset()
            camino.moveTo(a.cx + cmm * anchoA * 0.40f, arriba - alto * 0.02f)
            camino.quadTo(a.cx + cmm * anchoA * 0.92f, arriba + alto * 0.02f,
                          a.cx + cmm * anchoA * 0.80f, arriba + alto * 0.34f)
            camino.quadTo(a.cx + cmm * anchoA * 0.62f, arriba + alto * 0.40f,
                          a.cx + cmm * anchoA * 0.38f, arriba + alto * 0.34f)
            camino.close()
            canvas.drawPath(camino, pincel)
            // Ribete de cada hombrera
            trazo.color = oroOscuro
            // Set on every pass because the groove line below leaves the width at 1.2.
            trazo.strokeWidth = a.deAdulta(1.6f)
            trazo.style = Paint.Style.STROKE
            canvas.drawPath(camino, trazo)
            trazo.strokeWidth = a.deAdulta(1.2f)
            canvas.drawLine(a.cx + cmm * anchoA * 0.50f, arriba + alto * 0.12f,
                            a.cx + cmm * anchoA * 0.74f, arriba + alto * 0.21f, trazo)
        }

        // Peto
        pincel.color = oro
        camino.reset()
        camino.moveTo(a.cx - anchoA / 2f, arriba + alto * 0.14f)
        camino.quadTo(a.cx - anchoA * 0.30f, arriba - alto * 0.03f, a.cx, arriba - alto * 0.05f)
        camino.quadTo(a.cx + anchoA * 0.30f, arriba - alto * 0.03f, a.cx + anchoA / 2f, arriba + alto * 0.14f)
        camino.lineTo(a.cx + anchoA * 0.46f, abajo - alto * 0.12f)
        // The control point sits below abajo, so the breastplate's lower edge bulges past the
        // torso.
        camino.quadTo(a.cx, abajo + alto * 0.10f, a.cx - anchoA * 0.46f, abajo - alto * 0.12f)
        camino.close()
        canvas.drawPath(camino, pincel)
        // Drawing order sets layering: the skirt covers the breastplate, and the front panel below
        // covers the skirt.
        faldonDeArmadura(canvas, a, abajo, oroMedio, oroOscuro)

        pincel.color = oroMedio
        camino.reset()
        camino.moveTo(a.cx - a.ancho * 0.15f, abajo - alto * 0.10f)
        camino.lineTo(a.cx + a.ancho * 0.15f, abajo - alto * 0.10f)
        camino.lineTo(a.cx + a.ancho * 0.13f, abajo + alto * 0.40f)
        camino.quadTo(a.cx, abajo + alto * 0.62f, a.cx - a.ancho * 0.13f, abajo + alto * 0.40f)
        camino.close()
        canvas.drawPath(camino, pincel)

        trazo.color = oroOscuro
        trazo.strokeWidth = a.deAdulta(1.3f)
        canvas.drawLine(a.cx, abajo + alto * 0.04f, a.cx, abajo + alto * 0.44f, trazo)

        // In back view only the seam is added, so the emblem is never drawn.
        if (a.deEspaldas) { costuraDeLaEspalda(canvas, a, oroOscuro, arriba, abajo); return }

        // Emblema del peto: rayos y gema
        trazo.color = 0xFFF6DE8E.toInt()
        trazo.strokeWidth = a.deAdulta(1.3f)
        for (m in 0 until 8) {
            // Eight rays 45 degrees apart, each running from 4.6 to 7.4 adult units out from the
            // gem.
            val ang = (m * 45f) * Math.PI.toFloat() / 180f
            val dx = cos(ang.toDouble()).toFloat()
            val dy = sin(ang.toDouble()).toFloat()
            // The emblem center sits alto * 0.14 below a.cy, the same point as the gem circles.
            canvas.drawLine(a.cx + dx * a.deAdulta(4.6f), alto * 0.14f + a.cy + dy * a.deAdulta(4.6f),
                            a.cx + dx * a.deAdulta(7.4f), alto * 0.14f + a.cy + dy * a.deAdulta(7.4f), trazo)
        }
        pincel.color = 0xFFE8536B.toInt()
        canvas.drawCircle(a.cx, alto * 0.14f + a.cy, a.deAdulta(3.4f), pincel)
        pincel.color = 0xFFFAD9DF.toInt()
        canvas.drawCircle(a.cx - a.deAdulta(0.9f), alto * 0.14f + a.cy - a.deAdulta(0.9f),
                          a.deAdulta(1.1f), pincel)
    }

    // ---- Túnica elfa: verde, con escote en V, cinturón y borde dentado -------------------------
    private fun tunicaDeElfo(canvas: Canvas, a: Anclaje) {
        val anchoA = a.ancho
        val arriba = torsoArriba(a)
        val abajo = torsoAbajo(a)
        val alto = abajo - arriba
        val verde = 0xFF4C8A54.toInt()
        val verdeOscuro = 0xFF6BA870.toInt()

        // Túnica amplia con ruedo dentado (triángulos en la orla)
        pincel.color = verde
        camino.reset()
        camino.moveTo(a.cx - anchoA * 0.4f, arriba)
        camino.lineTo(a.cx + anchoA * 0.4f, arriba)
        camino.lineTo(a.cx + anchoA * 0.48f, abajo - alto * 0.06f)
        // Dientes del ruedo
        val dientes = 4
        for (i in 0 until dientes) {
            // Recorre los dientes de derecha a izquierda
            val xPico = a.cx + anchoA * 0.48f - anchoA * 0.96f * (i + 0.5f) / dientes
            val xBase = a.cx + anchoA * 0.48f - anchoA * 0.96f * (i + 1f) / dientes
            camino.lineTo(xPico, abajo + alto * 0.20f)
            camino.lineTo(xBase, abajo - alto * 0.06f)
        }
        camino.close()
        canvas.drawPath(camino, pincel)

        // Back view draws only the seam, with no V neckline or belt.
        if (a.deEspaldas) { costuraDeLaEspalda(canvas, a, 0xFF3B6E42.toInt(), arriba, abajo); return }

        // Escote en V
        pincel.color = verdeOscuro
        camino.reset()
        camino.moveTo(a.cx - anchoA * 0.22f, arriba)
        camino.lineTo(a.cx, arriba + alto * 0.42f)
        camino.lineTo(a.cx + anchoA * 0.22f, arriba)
        camino.close()
        canvas.drawPath(camino, pincel)

        // Cinturón con hebilla
        pincel.color = 0xFF6E4A24.toInt()
        canvas.drawRect(a.cx - anchoA * 0.42f, a.cy + alto * 0.08f,
                        a.cx + anchoA * 0.42f, a.cy + alto * 0.22f, pincel)
        pincel.color = 0xFFD8C48A.toInt()
        // The buckle is a fixed 4 adult units wide and does not scale with the belt.
        canvas.drawRect(a.cx - a.deAdulta(2.0f), a.cy + alto * 0.08f,
                        a.cx + a.deAdulta(2.0f), a.cy + alto * 0.22f, pincel)
    }

    // ---- Capa real: carmesí, con cuello y ribete de armiño -------------------------------------
    private fun capaReal(canvas: Canvas, a: Anclaje) {
        mantoDeCapa(canvas, a, 0xFF9B1B3A.toInt(), cuello = CuelloDeCapa.PIEL)

        // Cuello de armiño con sus motas
        pincel.color = 0xFFF1F1EE.toInt()
        caja.set(a.cx - a.ancho * 0.26f, a.cy - a.deAdulta(21f), a.cx + a.ancho * 0.26f, a.cy - a.deAdulta(13f))
        canvas.drawRoundRect(caja, a.deAdulta(3.5f), a.deAdulta(3.5f), pincel)
        pincel.color = 0xFF4A4A52.toInt()
        canvas.drawCircle(a.cx - a.ancho * 0.12f, a.cy - a.deAdulta(17f), a.deAdulta(1.0f), pincel)
        canvas.drawCircle(a.cx + a.ancho * 0.07f, a.cy - a.deAdulta(17f), a.deAdulta(1.0f), pincel)
        // Ribete de piel al pie de la capa
        val yFalda = (pisoDe(a) - a.deAdulta(4f)).coerceAtLeast(a.cy + a.deAdulta(22f))
        trazo.color = 0xFFF1F1EE.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        canvas.drawLine(a.cx - a.ancho * 0.62f, yFalda - a.deAdulta(1f),
                        a.cx + a.ancho * 0.62f, yFalda - a.deAdulta(1f), trazo)
    }

    // ---- Halo de ángel: dorado y ovalado -----------------------------------------------------
    private fun haloDeAngel(canvas: Canvas, a: Anclaje) {
        val cy = a.cy - a.deAdulta(11f)
        val r = a.ancho * 0.24f
        // An alpha of 0x55 is about 33 percent, so this wider oval shows as a faint glow around
        // the ring. The value fits in an Int without toInt().
        pincel.color = 0x55F2DE8A
        // The glow is 1.4 times as wide as the ring drawn over it.
        caja.set(a.cx - r * 1.4f, cy - a.deAdulta(5f), a.cx + r * 1.4f, cy + a.deAdulta(5f))
        canvas.drawOval(caja, pincel)
        trazo.color = 0xFFF2DE8A.toInt()
        trazo.strokeWidth = a.deAdulta(3f)
        caja.set(a.cx - r, cy - a.deAdulta(3.2f), a.cx + r, cy + a.deAdulta(3.2f))
        canvas.drawOval(caja, trazo)
    }

    // ---- Alas de demonio: membranas con picos que aletean ------------------------------------
    private fun alasDemonio(canvas: Canvas, a: Anclaje) {
        val anchoA = a.ancho * 0.95f
        // Sine flap of ±6 adult units. At a rate of 2.6 it repeats about every 2.42 units of
        // elapsed. A positive value raises the wing tip.
        val aleteo = sin((a.elapsed * 2.6f).toDouble()).toFloat() * a.deAdulta(6f)
        pincel.color = 0xFF6E2230.toInt()
        for (c in intArrayOf(-1, 1)) {
            // A negative c gives a negative offset, so the left wing is the mirror of the right.
            val lado = c * anchoA
            camino.reset()
            camino.moveTo(a.cx, a.cy - a.deAdulta(6f))
            camino.lineTo(a.cx + lado, a.cy - a.deAdulta(16f) - aleteo)
            camino.lineTo(a.cx + lado * 0.74f, a.cy + a.deAdulta(2f))
            camino.lineTo(a.cx + lado * 0.80f, a.cy - a.deAdulta(6f))
            camino.lineTo(a.cx + lado * 0.50f, a.cy + a.deAdulta(6f))
            camino.lineTo(a.cx + lado * 0.56f, a.cy - a.deAdulta(4f))
            camino.lineTo(a.cx + lado * 0.24f, a.cy + a.deAdulta(4f))
            camino.close()
            canvas.drawPath(camino, pincel)
        }
        // Nudo donde nacen las alas
        pincel.color = 0xFF8A2A3A.toInt()
        canvas.drawCircle(a.cx, a.cy - a.deAdulta(6f), a.deAdulta(2.4f), pincel)
    }

    // ---- Corona de flores: arco de tallo con cinco flores -------------------------------------
    private fun coronaDeFlores(canvas: Canvas, a: Anclaje) {
        val anchoA = a.ancho * 0.74f
        trazo.color = 0xFF5A8A46.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        caja.set(a.cx - anchoA / 2f, a.cy - a.deAdulta(4f), a.cx + anchoA / 2f, a.cy + a.deAdulta(20f))
        // Canvas angles run clockwise from +x with y pointing down, so sweeping 140 degrees from
        // 200 to 340 draws the upper part of the oval.
        canvas.drawArc(caja, 200f, 140f, false, trazo)
        val colores = intArrayOf(0xFFF2A0C0.toInt(), 0xFFF7D65A.toInt(), 0xFFB79BE0.toInt())
        for (i in 0 until 5) {
            // The flowers sit at 205, 237.5, 270, 302.5 and 335 degrees, all inside the arc's
            // span.
            val ang = Math.toRadians((i * 32.5f + 205f).toDouble())
            val x = a.cx + cos(ang).toFloat() * anchoA / 2f
            // The center a.cy + 8 and radius 12 match caja, whose top is a.cy - 4 and bottom a.cy
            // + 20, so the flowers sit on the stem.
            val y = a.cy + a.deAdulta(8f) + sin(ang).toFloat() * a.deAdulta(12f)
            // Cinco pétalos alrededor del centro
            pincel.color = colores[i % 3]
            for (p in 0 until 5) {
                // 1.256 is about 2π/5, which spaces the five petals evenly around the flower.
                val d = (p * 1.256f).toDouble()
                canvas.drawCircle(cos(d).toFloat() * a.deAdulta(2.2f) + x,
                                  sin(d).toFloat() * a.deAdulta(2.2f) + y, a.deAdulta(1.7f), pincel)
            }
            pincel.color = 0xFFFFF3C0.toInt()
            canvas.drawCircle(x, y, a.deAdulta(1.4f), pincel)
        }
    }

    // ---- Kimono: mangas anchas, solapa cruzada y obi -----------------------------------------
    private fun kimono(canvas: Canvas, a: Anclaje) {
        val arriba = torsoArriba(a)
        val abajo = torsoAbajo(a)
        val alto = abajo - arriba
        pincel.style = Paint.Style.FILL
        // Mangas
        pincel.color = 0xFF2C4670.toInt()
        for (c in intArrayOf(-1, 1)) {
            val cmm = c.toFloat()
            camino.reset()
            camino.moveTo(a.cx + a.ancho * cmm * 0.30f, arriba + alto * 0.06f)
            camino.lineTo(a.cx + a.ancho * cmm * 0.72f, arriba + alto * 0.22f)
            camino.lineTo(a.cx + a.ancho * cmm * 0.68f, abajo + alto * 0.26f)
            camino.quadTo(a.cx + a.ancho * cmm * 0.52f, abajo + alto * 0.34f,
                          a.cx + cmm * a.ancho * 0.40f, abajo + alto * 0.10f)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
        cuerpoDePrenda(canvas, a, 0.38f, 0.58f, arriba, abajo, 0xFF33507E.toInt())
        // Solapa cruzada
        if (!a.deEspaldas) {
            pincel.color = 0xFF4A6DA0.toInt()
            camino.reset()
            camino.moveTo(a.cx - a.ancho * 0.38f, arriba)
            camino.lineTo(a.cx, arriba + alto * 0.10f)
            camino.lineTo(a.cx, a.cy + alto * 0.06f)
            camino.lineTo(a.cx - a.ancho * 0.50f, a.cy)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
        // Obi con su cordón
        pincel.color = 0xFFB23B44.toInt()
        canvas.drawRect(a.cx - a.ancho * 0.52f, a.cy + alto * 0.06f,
                        a.cx + a.ancho * 0.52f, a.cy + alto * 0.28f, pincel)
        pincel.color = 0xFFE0C25A.toInt()
        canvas.drawRect(a.cx - a.deAdulta(2.0f), a.cy + alto * 0.06f,
                        a.cx + a.deAdulta(2.0f), a.cy + alto * 0.28f, pincel)
    }

    private fun poncho(canvas: Canvas, a: Anclaje) {
        val anchoA = a.ancho
        val arriba = torsoArriba(a)
        val abajo = torsoAbajo(a)
        val alto = abajo - arriba
        val lana = 0xFFB5642E.toInt()
        val lanaOscura = 0xFF7C3E1A.toInt()

        pincel.style = Paint.Style.FILL
        // Forma de trapecio, más estrecha arriba
        pincel.color = lana
        camino.reset()
        camino.moveTo(a.cx - anchoA * 0.54f, arriba + alto * 0.04f)
        camino.lineTo(a.cx + anchoA * 0.54f, arriba + alto * 0.04f)
        camino.lineTo(a.cx + anchoA * 0.60f, abajo - alto * 0.04f)
        camino.lineTo(a.cx - anchoA * 0.60f, abajo - alto * 0.04f)
        camino.close()
        canvas.drawPath(camino, pincel)

        // Flecos de lana en el ruedo
        val lecos = 9
        // Nine fringe slots span 1.2 * anchoA, the same width as the bottom edge. With anchoA =
        // 100, each slot is about 13.3 and each fringe about 5.3 wide.
        val anchoLeco = anchoA * 1.2f / lecos
        pincel.color = lanaOscura
        for (i in 0 until lecos) {
            val cxLeco = a.cx - anchoA * 0.60f + anchoLeco * (i + 0.5f)
            caja.set(cxLeco - anchoLeco * 0.20f, abajo - alto * 0.06f,
                     cxLeco + anchoLeco * 0.20f, abajo + alto * 0.20f)
            canvas.drawRect(caja, pincel)
        }

        // Cuello y bandas de bordado
        trazo.color = lanaOscura
        trazo.strokeWidth = a.deAdulta(2.4f)
        canvas.drawLine(a.cx - anchoA * 0.56f, a.cy - alto * 0.04f, a.cx + anchoA * 0.56f, a.cy - alto * 0.04f, trazo)
        trazo.color = 0xFFE0C25A.toInt()
        trazo.strokeWidth = a.deAdulta(1.8f)
        canvas.drawLine(a.cx - anchoA * 0.58f, a.cy + alto * 0.20f, a.cx + anchoA * 0.58f, a.cy + alto * 0.20f, trazo)

        // Abertura para la cabeza
        pincel.color = a.colorCuerpo
        caja.set(a.cx - anchoA * 0.16f, arriba + alto * 0.02f, a.cx + anchoA * 0.16f, arriba + alto * 0.16f)
        canvas.drawOval(caja, pincel)
    }

    // ---- Gorro de gnomo: puntiagudo, rojo y con borla en la punta -----------------------------
    private fun gorroDeGnomo(canvas: Canvas, a: Anclaje) {
        val anchoA = a.ancho * 0.52f
        val cy = a.cy - a.deAdulta(2f)
        // The hat tip and tassel lean to the side opposite the sign of a.mira.
        val dir = (-a.mira)
        pincel.color = 0xFFB33C3C.toInt()
        camino.reset()
        camino.moveTo(a.cx - anchoA / 2f, cy)
        camino.lineTo(a.cx + anchoA / 2f, cy)
        camino.quadTo(a.cx + dir * anchoA * 0.5f, cy - a.deAdulta(22f),
                      a.cx + dir * anchoA * 0.95f, cy - a.deAdulta(30f))
        camino.close()
        canvas.drawPath(camino, pincel)
        // Ribete blanco y borla
        pincel.color = 0xFFE8E2D4.toInt()
        caja.set(a.cx - anchoA * 0.56f, cy - a.deAdulta(3f), a.cx + anchoA * 0.56f, cy + a.deAdulta(3f))
        canvas.drawRoundRect(caja, a.deAdulta(3f), a.deAdulta(3f), pincel)
        // The tassel center matches the end point of the quadTo, so it caps the tip.
        canvas.drawCircle(a.cx + dir * anchoA * 0.95f, cy - a.deAdulta(30f), a.deAdulta(3f), pincel)
    }

    // ---- Capa de vampiro: carmesí por dentro y cuello alto ------------------------------------
    private fun capaVampiro(canvas: Canvas, a: Anclaje) {
        mantoDeCapa(canvas, a, 0xFF1B1D24.toInt(), 0xFF7A1220.toInt(), RuedoDeCapa.PICOS, CuelloDeCapa.ALTO)
        // Puntas que asoman a cada lado
        pincel.color = 0xFF1B1D24.toInt()
        for (c in intArrayOf(-1, 1)) {
            val cmm = c.toFloat()
            camino.reset()
            camino.moveTo(a.cx + cmm * a.ancho * 0.10f, a.cy - a.deAdulta(15f))
            camino.lineTo(a.cx + cmm * a.ancho * 0.34f, a.cy - a.deAdulta(34f))
            camino.lineTo(a.cx + cmm * a.ancho * 0.30f, a.cy - a.deAdulta(13f))
            camino.close()
            canvas.drawPath(camino, pincel)
        }
    }

}
