package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint

class Cosmeticos {

    /**
     * Anclaje del cosmético: dónde (cx, cy) y cuánto (ancho) dibujarlo.
     * [deAdulta] pasa medidas pensadas para el ancho de adulta ([anchoDeAdulta]) al ancho actual.
     */
    data class Anclaje(
        val cx: Float, val cy: Float, val ancho: Float, val u: Float,
        val ojosY: Float = cy, val ojosDx: Float = ancho * 0.20f, val ojosR: Float = u * 5.2f,
        val mira: Float, val deEspaldas: Boolean = false, val elapsed: Float, val arrastre: Float,
        val atacando: Boolean = false, val colorCuerpo: Int = 0xFF9AA0A8.toInt(), val altoTorso: Float = 0f, val pisoY: Float = 0f,
        val lienzoW: Float = 0f, val lienzoH: Float = 0f,
        val manoX: Float = 0f, val manoY: Float = 0f, val giroDelArma: Float = 0f,
        val anchoDeAdulta: Float = 40.920002f,
    ) {
        /**
         * Converts a measure given for an adult-width body to the current width: with ancho 20.46
         * and the default anchoDeAdulta 40.92, deAdulta(16f) gives 8. anchoDeAdulta is the
         * divisor, so it must not be zero.
         */
        fun deAdulta(unidades: Float) = ancho * (unidades / anchoDeAdulta)
    }

    // ===== Piezas compartidas =====

    private fun orejasDeZorro(c: Canvas, a: Anclaje) {
        val ancho = a.ancho * 0.66f
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFF3EFE8.toInt()
        for (signo in intArrayOf(-1, 1)) {
            camino.reset()
            val baseX = a.cx + (ancho * 0.34f) * signo; val topeY = a.cy - a.deAdulta(16f)
            camino.moveTo(baseX, a.cy - a.deAdulta(2f))
            camino.lineTo(baseX + a.deAdulta(3f) * signo, topeY)
            camino.lineTo(baseX + a.deAdulta(8f) * signo, a.cy - a.deAdulta(3f))
            camino.close(); c.drawPath(camino, pincel)
        }
    }

    private fun orejasDeCapucha(c: Canvas, a: Anclaje, crema: Int) {
        val ancho = a.ancho * 0.66f; val raizY = a.cy - a.deAdulta(1f)
        pincel.style = Paint.Style.FILL; pincel.color = crema
        for (signo in intArrayOf(-1, 1)) {
            camino.reset()
            val baseX = a.cx + signo * ancho * 0.30f; val topeY = raizY - a.deAdulta(13f)
            camino.moveTo(baseX, topeY)
            camino.lineTo(baseX - a.deAdulta(3.4f), raizY + a.deAdulta(3f))
            camino.lineTo(baseX + a.deAdulta(3.4f), raizY + a.deAdulta(3f))
            camino.close(); c.drawPath(camino, pincel)
        }
    }

    private fun mascaraZorro(c: Canvas, a: Anclaje) {
        val ancho = a.ancho * 0.66f
        // The ears leave the brush filled in cream, and the face path below is drawn with that
        // same brush, so the ears must be drawn first.
        orejasDeZorro(c, a)
        // cara (mismo color que las orejas)
        camino.reset()
        camino.moveTo(a.cx - ancho * 0.5f, a.ojosY - a.ojosR)
        camino.quadTo(a.cx, a.cy - a.deAdulta(6f), a.cx + ancho * 0.5f, a.ojosY - a.ojosR)
        camino.quadTo(a.cx + ancho * 0.34f, a.ojosY + a.ojosR * 2.0f, a.cx, a.ojosY + a.ojosR * 3.2f)
        camino.quadTo(a.cx - ancho * 0.34f, a.ojosY + a.ojosR * 2.0f, a.cx - ancho * 0.5f, a.ojosY - a.ojosR)
        camino.close(); c.drawPath(camino, pincel)
        // arcos sobre los ojos + nariz
        trazo.color = 0xFFC0392B.toInt(); trazo.strokeWidth = a.deAdulta(2f)
        for (signo in intArrayOf(-1, 1)) {
            val ojoX = a.cx + signo * a.ojosDx
            caja.set(ojoX - a.ojosR, a.ojosY - a.ojosR, ojoX + a.ojosR, a.ojosY + a.ojosR)
            // On Android's canvas, angles run clockwise from 3 o'clock and 270° points up, so 200°
            // to 340° traces only the top of each eye circle.
            c.drawArc(caja, 200f, 140f, false, trazo)
        }
        pincel.color = 0xFFC0392B.toInt(); c.drawCircle(a.cx, a.ojosY + a.ojosR * 2.4f, a.deAdulta(1.8f), pincel)
        // pupilas (círculos sólidos)
        pincel.color = 0xFF2A2C30.toInt()
        for (signo in intArrayOf(-1, 1)) c.drawCircle(a.cx + signo * a.ojosDx, a.ojosY, a.deAdulta(1.7f), pincel)
    }

    private fun capaDeHojas(c: Canvas, a: Anclaje) {
        // The cloak is drawn first so the leaves are painted over it.
        mantoDeCapa(c, a, 0xFF3E7233.toInt(), ruedo = RuedoDeCapa.HOJAS)
        // The lower edge is kept at least 22 adult units below cy, so the leaf rows keep their
        // height when the floor is close to cy.
        val top = a.cy - a.deAdulta(18f); val bot = (pisoDe(a) - a.deAdulta(4f)).coerceAtLeast(a.cy + a.deAdulta(22f))
        val sombra = intArrayOf(0xFF4E8A3E.toInt(), 0xFF5FA24A.toInt(), 0xFF6FB457.toInt())
        for (fila in 0..3) {
            // Rows sit at 18%, 40%, 62% and 84% of the top-to-bottom span, and each lower row is
            // wider and holds one more leaf (3 to 6).
            val y = top + (bot - top) * (0.18f + 0.22f * fila); val semi = a.ancho * (0.34f + 0.16f * fila)
            val hojas = 3 + fila
            for (i in 0 until hojas) {
                // Each leaf is centred in its own equal slice of the row's width.
                val hx = a.cx - semi + 2f * semi * (i + 0.5f) / hojas
                // Shifting the shade index by the row number keeps neighbouring leaves in a
                // different shade.
                pincel.color = sombra[(fila + i) % 3]
                camino.reset()
                camino.moveTo(hx, y)
                camino.lineTo(hx - a.deAdulta(4.5f), y + a.deAdulta(6f))
                camino.lineTo(hx, y + a.deAdulta(13f))
                camino.lineTo(hx + a.deAdulta(4.5f), y + a.deAdulta(6f))
                camino.close(); c.drawPath(camino, pincel)
            }
        }
    }

    /** Estrella de 5 puntas: alterna radio exterior [r] e interior (0.45·r) cada 36°. */
    private fun estrella(c: Canvas, cx: Float, cy: Float, r: Float) {
        camino.reset()
        for (i in 0 until 10) {
            val radio = if (i % 2 == 0) r else 0.45f * r
            // Starting at -90° puts the first outer point straight up.
            val ang = Math.toRadians((i * 36 - 90).toDouble())
            val x = (Math.cos(ang) * radio).toFloat() + cx
            val y = (Math.sin(ang) * radio).toFloat() + cy
            if (i == 0) camino.moveTo(x, y) else camino.lineTo(x, y)
        }
        camino.close(); c.drawPath(camino, pincel)
    }

    /** Oscurece los canales RGB de [c] en la fracción [f]; el alfa queda igual. */
    private fun oscurecer(c: Int, f: Float): Int {
        // Each RGB channel is scaled by 1 - f and truncated while alpha is kept, so with f = 0.25
        // a channel of 200 becomes 150.
        val k = 1f - f
        return (((c ushr 24) and 0xff) shl 24) or
            ((((c ushr 16) and 0xff) * k).toInt() shl 16) or
            ((((c ushr 8) and 0xff) * k).toInt() shl 8) or
            ((c and 0xff) * k).toInt()
    }

    private enum class CuelloDeCapa { NINGUNO, PIEL, ALTO }

    private enum class Elemento { FUEGO, HIELO, RAYO, CURA }

    private enum class RuedoDeCapa { RECTO, ONDAS, PICOS, HOJAS }
}
