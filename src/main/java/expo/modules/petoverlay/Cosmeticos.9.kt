package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.sin

// Drawing routines for a pet's accessories, such as the staff, hook, elf ears,
// hats, horns, robes and capes.
object Cosmeticos {

    private fun bastonBo(canvas: Canvas, a: Anclaje) {
        val mira = a.mira
        // xi equals xf, so the staff is vertical. Its side is set by the sign of mira.
        val xi = a.cx + a.ancho * mira * 0.55f
        val yi = a.cy + a.deAdulta(28f)
        val xf = a.cx + a.ancho * mira * 0.55f
        val yf = a.cy - a.deAdulta(58f)
        trazo.apply { color = 0xFFA8C46A.toInt(); strokeWidth = a.deAdulta(4.2f) }
        canvas.drawLine(xi, yi, xf, yf, trazo)
        trazo.apply { color = 0xFF6E8A3C.toInt(); strokeWidth = a.deAdulta(5.8f) }
        // Bands sit 30% and 66% of the way up from the bottom end, each tilted slightly upward.
        for (t in floatArrayOf(0.3f, 0.66f)) {
            val y = yi - t * (yi - yf)
            canvas.drawLine(xi, y, xf, y - a.deAdulta(1.2f), trazo)
        }
    }

    /**
     * Draws only while avanceDeMagia gives a progress value; a null return skips the effect.
     */
    private fun giroDeBaston(canvas: Canvas, a: Anclaje) {
        val p = avanceDeMagia(a.elapsed) ?: return
        // For p from 0 to 1 this rises from 0 to 1 and back, so the effect fades in and out.
        // Anything below 0.05 is skipped.
        val fuerza = sin(p * Math.PI).toFloat()
        if (fuerza < 0.05f) return
        val cx = a.cx + a.mira * a.ancho * 0.32f
        val cy = a.cy - a.deAdulta(4f)
        val radio = a.ancho * 0.5f
        // The clamp keeps the alpha within one byte before it is shifted into the top of the ARGB
        // value. For example, fuerza 0.5 gives alpha 34 over white.
        trazo.apply { color = ((fuerza * 68).toInt().coerceIn(0, 68) shl 24) or 0xFFFFFF; strokeWidth = a.deAdulta(3f) }
        caja.set(cx - radio, cy - radio, cx + radio, cy + radio)
        canvas.drawArc(caja, 0f, 360f, false, trazo)
        // Each bar gets its own save and restore, so its rotation never carries over to the next
        // drawing.
        canvas.save()
        // As p runs from 0 to 1 this turns through 900 degrees, two and a half turns.
        val ang = p * 900f
        canvas.rotate(ang, cx, cy)
        trazo.apply {
            color = (((fuerza * 255).toInt()).coerceIn(0, 255) shl 24) or 0xE9D8B0
            strokeWidth = a.deAdulta(3f)
        }
        canvas.drawLine(cx - radio, cy, cx + radio, cy, trazo)
        canvas.restore()
        canvas.save()
        // The second, shorter and fainter bar stays at right angles to the first.
        canvas.rotate(ang + 90f, cx, cy)
        trazo.apply {
            color = (((fuerza * 153).toInt()).coerceIn(0, 153) shl 24) or 0xE9D8B0
            strokeWidth = a.deAdulta(2.2f)
        }
        canvas.drawLine(cx - radio * 0.82f, cy, cx + radio * 0.82f, cy, trazo)
        canvas.restore()
    }

    private fun ganchoPirata(canvas: Canvas, a: Anclaje) {
        val mira = a.mira
        val mx = a.cx + a.ancho * mira * 0.58f
        val my = a.cy + a.deAdulta(4f)
        pincel.color = 0xFF4B3524.toInt()
        caja.set(mx - a.deAdulta(5f), my - a.deAdulta(3f), mx + a.deAdulta(5f), my + a.deAdulta(15f))
        canvas.drawRoundRect(caja, a.deAdulta(2.5f), a.deAdulta(2.5f), pincel)
        trazo.apply { color = 0xFFC9A24E.toInt(); strokeWidth = a.deAdulta(2f) }
        for (yi in floatArrayOf(2f, 10f)) {
            canvas.drawLine(mx - a.deAdulta(5f), my + a.deAdulta(yi), mx + a.deAdulta(5f), my + a.deAdulta(yi), trazo)
        }
        // The hook tip and curve are offset by mira, so the hook opens toward the facing side.
        val gx = mx + a.deAdulta(17f) * mira
        val gy = my - a.deAdulta(15f)
        // camino is shared, so every shape resets it before being built.
        camino.reset()
        camino.moveTo(mx, my - a.deAdulta(2f))
        camino.lineTo(mx, my - a.deAdulta(18f))
        camino.quadTo(mx, my - a.deAdulta(33f), mx + a.deAdulta(12f) * mira, my - a.deAdulta(33f))
        camino.quadTo(mx + a.deAdulta(21f) * mira, my - a.deAdulta(33f), gx, gy)
        trazo.apply { color = 0xFFC9D0DC.toInt(); strokeWidth = a.deAdulta(4.2f) }
        canvas.drawPath(camino, trazo)
        trazo.apply { color = 0xFFEDF1F7.toInt(); strokeWidth = a.deAdulta(1.4f) }
        camino.reset()
        camino.moveTo(mx - a.deAdulta(1.4f) * mira, my - a.deAdulta(18f))
        camino.quadTo(mx - a.deAdulta(1.4f) * mira, my - a.deAdulta(35f), mx + a.deAdulta(12f) * mira, my - a.deAdulta(35f))
        canvas.drawPath(camino, trazo)
        pincel.color = 0xFFC9D0DC.toInt()
        camino.reset()
        camino.moveTo(gx, gy + a.deAdulta(6f))
        camino.lineTo(gx - a.deAdulta(3.2f) * mira, gy - a.deAdulta(3f))
        camino.lineTo(gx + a.deAdulta(3.2f) * mira, gy - a.deAdulta(3f))
        camino.close()
        canvas.drawPath(camino, pincel)
    }

    // === Atuendos =================================================================================

    fun torsoArribaDe(a: Anclaje): Float = torsoArriba(a)

    fun torsoAbajoDe(a: Anclaje): Float = torsoAbajo(a)

    // Donde empieza y termina el torso, según el alto del torso cuando se
    // conoce; sin él, se estima a partir de a.u.
    private fun torsoArriba(a: Anclaje): Float =
        a.cy - (if (a.altoTorso > 0f) a.altoTorso * 0.44f else a.u * 14f)

    private fun torsoAbajo(a: Anclaje): Float =
        a.cy + (if (a.altoTorso > 0f) a.altoTorso * 0.44f else a.u * 14f)

    // Orejas altas que salen de la cabeza, por encima de los ojos.
    private fun orejasDeElfo(canvas: Canvas, a: Anclaje) {
        // signo mirrors each point about cx, which gives the left and right ears.
        for (signo in intArrayOf(-1, 1)) {
            val ax = a.cx + signo * a.ancho * 0.40f
            val ay = a.ojosY - a.ojosR
            pincel.color = a.colorCuerpo
            camino.reset()
            camino.moveTo(ax - signo * a.deAdulta(2f), ay + a.deAdulta(8f))
            camino.lineTo(ax + signo * a.deAdulta(11f), ay - a.deAdulta(20f))
            camino.lineTo(ax + signo * a.deAdulta(4f), ay - a.deAdulta(2f))
            camino.close()
            canvas.drawPath(camino, pincel)
            pincel.color = 0xFFE7A9B0.toInt()
            camino.reset()
            camino.moveTo(ax + signo * a.deAdulta(0.5f), ay + a.deAdulta(4f))
            camino.lineTo(ax + signo * a.deAdulta(7.5f), ay - a.deAdulta(14f))
            camino.lineTo(ax + signo * a.deAdulta(4f), ay - a.deAdulta(1f))
            camino.close()
            canvas.drawPath(camino, pincel)
        }
    }

    // Gorro de casquete oscuro con dos orejas redondas.
    private fun gorroDeRaton(canvas: Canvas, a: Anclaje) {
        val borde = bordeDeCasquete(a, 0.270f, 0.16f, 0.06f)
        val r = a.ancho * 0.94f / 2f
        // The box is twice as tall as the distance from its top to borde, so the upper half-arc
        // ends exactly at borde.
        caja.set(a.cx - r, a.cy - a.deAdulta(3f), a.cx + r, a.cy - a.deAdulta(3f) + 2f * (borde - (a.cy - a.deAdulta(3f))))
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF1C1C1E.toInt()
        // Angles 180 to 360 draw the upper half. useCenter true closes the fill, while the outline
        // stays open.
        canvas.drawArc(caja, 180f, 180f, true, pincel)
        pincel.style = Paint.Style.STROKE
        pincel.strokeWidth = a.deAdulta(1.4f)
        pincel.color = 0xFF44444C.toInt()
        canvas.drawArc(caja, 180f, 180f, false, pincel)
        // Orejas redondas que asoman a los lados del gorro.
        val rOreja = a.ancho * 0.195f
        for (signo in intArrayOf(-1, 1)) {
            val ox = a.cx + signo * a.ancho * 0.36f
            val oy = a.cy - a.deAdulta(8f)
            pincel.style = Paint.Style.FILL
            pincel.color = 0xFF1C1C1E.toInt()
            canvas.drawCircle(ox, oy, rOreja, pincel)
            pincel.style = Paint.Style.STROKE
            pincel.color = 0xFF44444C.toInt()
            canvas.drawCircle(ox, oy, rOreja, pincel)
        }
        // pincel is shared. Routines such as orejasDeElfo fill with it without setting the style,
        // so it must be left as FILL.
        pincel.style = Paint.Style.FILL
    }

    private fun cascoDeCaballero(canvas: Canvas, a: Anclaje) {
        val acero = 0xFFAEB6C2.toInt()
        val oscuro = oscurecer(acero, 0.28f)
        val r = a.ancho * 1.04f
        val borde = bordeDeCasquete(a, 0.32f, 0.2f, 0.03f)
        // plumaje rojo
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFC0392B.toInt()
        camino.reset()
        camino.moveTo(a.cx - a.mira * a.deAdulta(1f), a.cy - a.deAdulta(3f) + a.deAdulta(4f))
        camino.quadTo(a.cx - a.mira * r * 0.34f, a.cy - a.deAdulta(3f) - a.deAdulta(16f), a.cx - a.mira * r * 0.52f, a.cy - a.deAdulta(3f) - a.deAdulta(4f))
        camino.quadTo(a.cx - a.mira * r * 0.3f, a.cy - a.deAdulta(3f) - a.deAdulta(6f), a.cx - a.mira * a.deAdulta(1f), a.cy - a.deAdulta(3f) + a.deAdulta(4f))
        camino.close()
        canvas.drawPath(camino, pincel)
        // casquete de metal
        pincel.color = acero
        caja.set(a.cx - r / 2f, a.cy - a.deAdulta(3f), a.cx + r / 2f, a.cy - a.deAdulta(3f) + 2f * (borde - (a.cy - a.deAdulta(3f))))
        canvas.drawArc(caja, 180f, 180f, true, pincel)
        trazo.apply { color = 0xFFE2E8F0.toInt(); strokeWidth = a.deAdulta(2.2f) }
        caja.set(a.cx - r * 0.3f, a.cy - a.deAdulta(3f) + a.deAdulta(3f), a.cx + r * 0.3f, a.cy - a.deAdulta(3f) + (borde - (a.cy - a.deAdulta(3f))) * 1.5f)
        // 200 to 240 and 300 to 340 mirror each other about 270, so the shine follows the facing
        // side.
        canvas.drawArc(caja, if (a.mira > 0f) 200f else 300f, 40f, false, trazo)
        trazo.apply { color = oscuro; strokeWidth = a.deAdulta(2.4f) }
        canvas.drawLine(a.cx - r * 0.48f, borde, a.cx + r * 0.48f, borde, trazo)
        // Visera, solo al frente.
        if (a.deEspaldas) return
        pincel.color = acero
        caja.set(a.cx - a.deAdulta(2.2f), borde - a.deAdulta(1f), a.cx + a.deAdulta(2.2f), a.ojosY + a.ojosR)
        canvas.drawRoundRect(caja, a.deAdulta(1.6f), a.deAdulta(1.6f), pincel)
    }

    private fun cuernosDeDemonio(canvas: Canvas, a: Anclaje) {
        val rojo = 0xFF5A2323.toInt()
        val brillo = 0xFF8A4040.toInt()
        val ox = a.ancho * 0.17f
        val ancho = a.ancho * 0.085f
        val alto = a.ancho * 0.34f
        for (signo in intArrayOf(-1, 1)) {
            val bx = a.cx + signo * ox
            val by = a.cy + a.ancho * 0.06f
            val px = bx + signo * a.ancho * 0.13f
            val py = by - alto
            pincel.style = Paint.Style.FILL
            pincel.color = rojo
            camino.reset()
            camino.moveTo(bx - signo * ancho, by)
            camino.cubicTo(bx - signo * ancho * 0.6f, by - alto * 0.55f, bx + signo * ancho * 1.2f, by - alto * 0.85f, px, py)
            camino.cubicTo(bx + signo * ancho * 1.4f, by - alto * 0.55f, bx + signo * ancho * 1.2f, by - alto * 0.18f, bx + signo * ancho, by)
            camino.close()
            canvas.drawPath(camino, pincel)
            // Anillos/estrías a lo largo del cuerno.
            trazo.apply { color = 0xFF3B1616.toInt(); strokeWidth = ancho * 0.3f }
            // Rings sit at 25%, 50% and 75% of the height. The f*f offset follows the curve out to
            // the tip offset of 0.13 * ancho.
            for (s in 1..3) {
                val f = s / 4f
                val ox2 = bx + signo * a.ancho * 0.13f * f * f
                val oy2 = by - alto * f
                // Rings narrow toward the tip. At f = 0.5 the radius is 0.725 * ancho.
                val ra = ancho * (1f - f * 0.55f)
                caja.set(ox2 - ra, oy2 - ra * 0.7f, ox2 + ra, oy2 + ra * 0.7f)
                canvas.drawArc(caja, 200f, 140f, false, trazo)
            }
            // Brillo a lo largo del cuerno.
            trazo.apply { color = brillo; strokeWidth = a.deAdulta(1.6f) }
            camino.reset()
            camino.moveTo(bx - signo * ancho * 0.55f, by - alto * 0.1f)
            camino.cubicTo(bx - signo * ancho * 0.3f, by - alto * 0.55f, bx + signo * ancho * 0.7f, by - alto * 0.8f, px - signo * ancho * 0.25f, py + alto * 0.1f)
            canvas.drawPath(camino, trazo)
        }
    }

    private fun tunicaDeMago(canvas: Canvas, a: Anclaje) {
        val cuerpo = a.ancho
        // La túnica va de los hombros hasta cerca del piso (nunca por encima
        // del final del torso) y se mece un poco a los lados.
        val topeTorso = torsoArriba(a)
        // The robe's lower edge is clamped to at least the bottom of the torso, so altoTorso is
        // never smaller than the torso span.
        val piso = (pisoDe(a) - a.deAdulta(3f)).coerceAtLeast(torsoAbajo(a))
        val altoTorso = piso - topeTorso
        // Sway swings with elapsed and is shifted against arrastre.
        val mece = sin(a.elapsed * 1.6f) * a.deAdulta(2.2f) - a.arrastre * 2f
        pincel.color = 0xFF43408F.toInt()
        camino.reset()
        camino.moveTo(a.cx - cuerpo * 0.42f, topeTorso) // hombros
        camino.lineTo(a.cx + cuerpo * 0.42f, topeTorso)
        camino.lineTo(a.cx + cuerpo * 0.78f + mece, piso)
        camino.quadTo(a.cx + mece * 0.5f, piso + a.deAdulta(3.5f), a.cx - cuerpo * 0.78f + mece, piso)
        camino.close()
        canvas.drawPath(camino, pincel)
        // pliegues
        trazo.apply { color = 0xFF35326F.toInt(); strokeWidth = a.deAdulta(1.8f) }
        canvas.drawLine(a.cx - cuerpo * 0.16f, topeTorso + altoTorso * 0.45f, a.cx - cuerpo * 0.4f + mece, piso, trazo)
        canvas.drawLine(a.cx + cuerpo * 0.18f, topeTorso + altoTorso * 0.45f, a.cx + cuerpo * 0.44f + mece, piso, trazo)
        // Cuello, faja y estrellitas, solo al frente.
        if (a.deEspaldas) return
        pincel.color = 0xFF5D59B8.toInt()
        camino.reset()
        camino.moveTo(a.cx - cuerpo * 0.24f, topeTorso)
        camino.lineTo(a.cx, topeTorso + altoTorso * 0.2f)
        camino.lineTo(a.cx + cuerpo * 0.24f, topeTorso)
        camino.close()
        canvas.drawPath(camino, pincel)
        pincel.color = 0xFF2C2A5C.toInt()
        canvas.drawRect(a.cx - cuerpo * 0.46f, topeTorso + altoTorso * 0.34f, a.cx + cuerpo * 0.46f, topeTorso + altoTorso * 0.42f, pincel)
        pincel.color = 0xFFF2DE8A.toInt()
        estrella(canvas, a.cx - cuerpo * 0.26f, topeTorso + altoTorso * 0.18f, a.deAdulta(2.4f))
        estrella(canvas, a.cx + cuerpo * 0.28f, topeTorso + altoTorso * 0.28f, a.deAdulta(2f))
        estrella(canvas, a.cx + cuerpo * 0.06f, topeTorso + altoTorso * 0.56f, a.deAdulta(2.2f))
        estrella(canvas, a.cx - cuerpo * 0.34f, topeTorso + altoTorso * 0.7f, a.deAdulta(1.9f))
        estrella(canvas, a.cx + cuerpo * 0.36f, topeTorso + altoTorso * 0.8f, a.deAdulta(1.7f))
    }

    private fun capaEstrellada(canvas: Canvas, a: Anclaje) {
        // Manto con ruedo de ondas, cierre sobre el pecho y estrellas.
        mantoDeCapa(canvas, a, 0xFF2A2C6B.toInt(), ruedo = RuedoDeCapa.ONDAS)
        pincel.color = 0xFF3E4193.toInt()
        caja.set(a.cx - a.ancho * 0.22f, a.cy - a.deAdulta(20f), a.cx + a.ancho * 0.22f, a.cy - a.deAdulta(14f))
        canvas.drawRoundRect(caja, a.deAdulta(2.5f), a.deAdulta(2.5f), pincel)
        // The hem is kept at least 22 adult units below cy, so the star fractions stay spread on
        // short pets.
        val piso = (pisoDe(a) - a.deAdulta(4f)).coerceAtLeast(a.cy + a.deAdulta(22f))
        val hall = piso - (a.cy - a.deAdulta(18f))
        pincel.color = 0xFFF2DE8A.toInt()
        estrella(canvas, a.cx - a.ancho * 0.34f, a.cy - a.deAdulta(18f) + hall * 0.45f, a.deAdulta(2.4f))
        estrella(canvas, a.cx + a.ancho * 0.30f, a.cy - a.deAdulta(18f) + hall * 0.62f, a.deAdulta(2.1f))
        estrella(canvas, a.cx - a.ancho * 0.10f, a.cy - a.deAdulta(18f) + hall * 0.80f, a.deAdulta(2.6f))
        estrella(canvas, a.cx + a.ancho * 0.44f, a.cy - a.deAdulta(18f) + hall * 0.88f, a.deAdulta(1.8f))
    }

    // Forma del borde inferior de una capa.
    private enum class RuedoDeCapa { RECTO, ONDAS, PICOS, HOJAS }

}
