package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.floor
import kotlin.math.sin

/**
 * Dibujitos — escenas simples que se turnan dentro de un recuadro, derivadas solo del tiempo.
 */
object Dibujitos {

    /** Cuántas escenas se turnan. */
    const val ESCENAS = 3

    /** Cada cuánto una escena da paso a la siguiente. */
    const val SEGUNDOS_POR_ESCENA = 20f

    /** Qué escena toca en este momento. */
    fun escena(t: Float): Int =
        (floor(t / SEGUNDOS_POR_ESCENA).toInt() % ESCENAS + ESCENAS) % ESCENAS

    // Pinceles compartidos: se reusan en cada cuadro en vez de crearse de nuevo.
    private val fondo by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    /**
     * Shared and mutable: every drawing sets color right before use, so no scene inherits another
     * scene's color.
     */
    private val figura by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val ojo by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2B2B3A.toInt() } }
    private val brillo by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() } }
    private val sombra by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(60, 20, 20, 40) } }

    /** Una criatura redonda con un ojo del lado hacia el que mira. */
    private fun criatura(canvas: Canvas, cx: Float, cy: Float, r: Float, color: Int, haciaDerecha: Boolean) {
        figura.color = color
        canvas.drawCircle(cx, cy, r, figura)
        canvas.drawCircle(cx + if (haciaDerecha) r * 0.35f else -r * 0.35f, cy - r * 0.15f, r * 0.13f, ojo)
    }

    private fun estrella(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // Una estrella es una cruz de dos barras.
        canvas.drawRect(cx - r * 0.18f, cy - r, cx + r * 0.18f, cy + r, brillo)
        canvas.drawRect(cx - r, cy - r * 0.18f, cx + r, cy + r * 0.18f, brillo)
    }

    // Ida y vuelta entre 0 y 1 cada 2 unidades.
    private fun rebote(x: Float): Float = 1f - kotlin.math.abs(1f - (x % 2f))

    /**
     * Dibuja la escena del momento recortada a `caja`, con una franja de sombra arriba y abajo.
     */
    fun dibujar(canvas: Canvas, caja: RectF, t: Float) {
        // save/restore around the clip keeps it from limiting whatever the caller draws
        // afterwards.
        canvas.save()
        canvas.clipRect(caja)
        when (escena(t)) {
            0    -> pelota(canvas, caja, dentroDeLaEscena(t))
            1    -> lluviaDeEstrellas(canvas, caja, dentroDeLaEscena(t))
            else -> pez(canvas, caja, dentroDeLaEscena(t))
        }
        // Un poco de sombra en los bordes de arriba y de abajo.
        val sh = sombra
        // The bands are 6 % of the box height and are drawn after the scene, so they sit on top.
        canvas.drawRect(caja.left, caja.top, caja.right, caja.top + caja.height() * 0.06f, sh)
        canvas.drawRect(caja.left, caja.bottom - caja.height() * 0.06f, caja.right, caja.bottom, sh)
        canvas.restore()
    }

    // Dos criaturas se pasan una pelota en arco; la que la toca da un saltito.
    private fun pelota(canvas: Canvas, c: RectF, t: Float) {
        fondo.color = 0xFF8FDCC4.toInt()
        canvas.drawRect(c, fondo)
        // El piso.
        val piso = c.bottom - c.height() * 0.18f
        fondo.color = 0xFFE9C77A.toInt()
        canvas.drawRect(c.left, piso, c.right, c.bottom, fondo)
        val tb = c.height() * 0.14f
        val izqX = c.left + c.width() * 0.20f
        val derX = c.right - c.width() * 0.20f
        // Ping-pong 0..1..0 cada 4 segundos.
        val u = (t * 0.5f) % 2f
        val vYendo = if (u > 1f) 2f - u else u
        // Each creature hops while the ball is within the last 8 % of the path on its side.
        val derechaSale  = vYendo > 0.92f
        val izquierdaEntra = vYendo < 0.08f
        val salto = if (izquierdaEntra || derechaSale) c.height() * 0.05f else 0f
        val yBase = piso - tb
        criatura(canvas, izqX, yBase + if (izquierdaEntra) -salto else 0f, tb, 0xFF8CD3E8.toInt(), true)
        criatura(canvas, derX, yBase +  if (derechaSale) -salto else 0f, tb, 0xFFE59191.toInt(), false)
        // La pelota, en vuelo entre ellas.
        val px = izqX + (derX - izqX) * vYendo
        // 4v(1-v) is 0 at either creature and peaks at v = 0.5, at 40 % of the box height; v =
        // 0.25 lifts the ball 30 %.
        val py = yBase - 4f * vYendo * (1f - vYendo) * c.height() * 0.40f
        figura.color = 0xFFF2F2F2.toInt()
        canvas.drawCircle(px, py, c.height() * 0.06f, figura)
        figura.color = 0xFF2B2B3A.toInt()
        canvas.drawCircle(px, py, c.height() * 0.02f, figura)
    }

    // Una nube cruza el cielo y deja caer estrellas.
    private fun lluviaDeEstrellas(canvas: Canvas, c: RectF, t: Float) {
        fondo.color = 0xFF243A66.toInt()
        canvas.drawRect(c, fondo)

        val r = c.height() * 0.14f
        // Within a scene t/20 stays in [0, 1). The cloud therefore slides once, from 10 % left of
        // the box to 10 % past its right edge, and is centered at t = 10.
        val fx = c.left + ((t / SEGUNDOS_POR_ESCENA) * 1.2f % 1.2f) * c.width() - c.width() * 0.1f
        figura.color = 0xFFDDEEF7.toInt()
        canvas.drawCircle(fx, c.top + c.height() * 0.30f, r, figura)
        canvas.drawCircle(fx - c.width() * 0.09f, c.top + c.height() * 0.30f + c.height() * 0.04f, c.height() * 0.10f, figura)
        canvas.drawCircle(fx + c.width() * 0.09f, c.top + c.height() * 0.30f + c.height() * 0.04f, c.height() * 0.11f, figura)

        // Seis estrellas que caen desde la nube, cada una desfasada.
        for (i in 0 until 6) {
            // Each star restarts every 1/0.6 ≈ 1.67 s, and the 0.17 offsets keep them from falling
            // together.
            val fase = (t * 0.6f + i * 0.17f) % 1f
            val ex = fx + (i - 2.5f) * c.width() * 0.050f
            val ey = c.top + c.height() * 0.30f + c.height() * 0.15f + fase * (c.bottom - (c.top + c.height() * 0.30f) - c.height() * 0.15f)
            // Each star fades from alpha 230 to 0 and shrinks to 60 % as it falls. Alpha is set
            // back to 255 after the loop because brillo is shared.
            brillo.alpha = (230 * (1f - fase)).toInt()
            estrella(canvas, ex, ey, c.height() * 0.045f * (1f - fase * 0.4f))
        }
        brillo.alpha = 255
    }

    private fun pez(canvas: Canvas, c: RectF, t: Float) {
        fondo.color = 0xFF8CD3E8.toInt()
        canvas.drawRect(c, fondo)

        // Twice as fast as the cloud, giving two 10 s crossings per scene; t = 5 puts x at the
        // center.
        val fase = (t / SEGUNDOS_POR_ESCENA * 2.4f) % 1.2f   // 1,2 = entra y sale del encuadre
        val x = c.left - c.width() * 0.1f + fase * c.width()
        // Bobs ±12 % of the height with a period of π s (about 3.1 s).
        val y = c.top + c.height() * 0.5f + sin(t * 2f) * c.height() * 0.12f

        // Cuerpo ovalado y cola triangular.
        figura.color = 0xFFE9C77A.toInt()
        canvas.drawOval(RectF(x - c.width() * 0.09f, y - c.height() * 0.09f, x + c.width() * 0.09f, y + c.height() * 0.09f), figura)
        val cola = Path().apply {
            moveTo(x - c.width() * 0.08f, y)
            lineTo(x - c.width() * 0.15f, y - c.height() * 0.09f)
            lineTo(x - c.width() * 0.15f, y + c.height() * 0.09f)
            close()
        }
        canvas.drawPath(cola, figura)

        // Su ojo, y unas burbujitas que suben.
        canvas.drawCircle(x + c.width() * 0.04f, y - c.height() * 0.02f, c.height() * 0.022f, ojo)
        for (i in 0 until 4) {
            // Each bubble rises from the bottom over 1/0.35 ≈ 2.9 s, starts a quarter cycle after
            // the previous one, and fades from alpha 150.
            val bf = (t * 0.35f + i * 0.25f) % 1f
            val bx = c.left + c.width() * (0.15f + i * 0.22f)
            val by = c.bottom - bf * c.height()
            brillo.alpha = (150 * (1f - bf)).toInt()
            canvas.drawCircle(bx, by, c.height() * 0.03f, brillo)
        }
        brillo.alpha = 255
    }

    /** Segundos transcurridos dentro de la escena actual. */
    fun dentroDeLaEscena(t: Float): Float =
        ((t % SEGUNDOS_POR_ESCENA) + SEGUNDOS_POR_ESCENA) % SEGUNDOS_POR_ESCENA
}
