/*
 * Draws a house-shaped frame around a rectangular room: gable roof, capped chimney, side walls,
 * floor and room outline, plus optional smoke puffs animated by t. cuartoDe, chimeneaDe and
 * transformacion derive every position from width and height, so content inside the room can share
 * the geometry; transformacion centers a 3:2 space in the room.
 */
package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.min
import kotlin.math.sin

object MarcoDeCasita {
    data class Cuarto(val izq: Float, val arriba: Float, val der: Float, val abajo: Float) {
        val ancho get() = der - izq
        val alto get() = abajo - arriba
    }

    data class Transformacion(val ox: Float, val oy: Float, val escala: Float)

    data class Chimenea(
        val x: Float,
        val izq: Float,
        val der: Float,
        val arriba: Float,
        val remateIzq: Float,
        val remateDer: Float,
        val remateAbajo: Float,
        val techo: Float,
    ) {
        val cuerpoVisible get() = techo - remateAbajo
        val remate get() = remateAbajo - arriba
    }

    const val PROPORCION_DE_LA_VISTA = 1.25f

    /**
     * Roof takes the top 20% of the height, walls 5% of the width on each side, floor the bottom
     * 5%.
     */
    const val TECHO = 0.20f

    const val PARED = 0.05f

    const val PISO = 0.05f

    /**
     * With w 400, h 500: Cuarto(20, 100, 380, 475), ancho 360, alto 375.
     */
    fun cuartoDe(w: Float, h: Float): Cuarto =
        Cuarto(w * PARED, h * TECHO, w * (1f - PARED), h * (1f - PISO))

    fun transformacion(w: Float, h: Float): Transformacion {
        val c = cuartoDe(w, h)
        val vh = altoDelEspacio(w)
        // Zero width gives scale 0 at the room's top-left corner.
        if (w <= 0f || vh <= 0f) return Transformacion(c.izq, c.arriba, 0f)
        // Same sizes: space 400×266.7, escala min(0.9, 1.41) = 0.9, scaled 360×240, ox 20, oy
        // 167.5.
        val escala = min(c.ancho / w, c.alto / vh)
        return Transformacion(
            ox = c.izq + (c.ancho - w * escala) / 2f,
            oy = c.arriba + (c.alto - vh * escala) / 2f,
            escala = escala,
        )
    }

    fun altoDelEspacio(w: Float): Float = w / 1.5f

    fun chimeneaDe(w: Float, h: Float): Chimenea {
        val cx = w * 0.26f
        val ch = w * 0.095f
        val tope = h * TECHO
        val arriba = tope * 0.26f
        val sobresale = ch * 0.18f
        val izq = cx - ch / 2f
        val der = cx + ch / 2f
        val remateIzq = izq - sobresale
        val remateDer = der + sobresale
        val remateAbajo = arriba + tope * 0.62f * 0.16f
        // With w 400, h 500: cx 104, body 85 to 123, cap 78.2 to 129.8 from y 26 to 35.9; techo 48
        // is where the left roof slope meets cx if the apex were at y 0.
        return Chimenea(cx, izq, der, arriba, remateIzq, remateDer, remateAbajo, tope * (1f - cx / (w / 2f)))
    }
    private const val CONTORNO = 0xFF2B2B3A.toInt()
    private const val TECHO_COLOR = 0xFF8FDCC4.toInt()
    private const val PARED_COLOR = 0xFF3F4152.toInt()

    private const val CHIMENEA_COLOR = 0xFFE9C77A.toInt()
    private const val CHIMENEA_JUNTA = 0xFFC9A459.toInt()

    private val relleno by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val trazo by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE } }
    private val pincelHumo by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val camino by lazy { Path() }

    fun dibujar(canvas: Canvas, w: Float, h: Float, t: Float, conHumo: Boolean = true) {
        if (w <= 0f || h <= 0f) return
        val c = cuartoDe(w, h)
        val marco = RectF(c.izq, c.arriba, c.der, c.abajo)
        val grosor = min(w, h) * 0.008f

        trazo.strokeWidth = grosor
        trazo.color = CONTORNO
        relleno.style = Paint.Style.FILL

        val ch = chimeneaDe(w, h)
        val cx = ch.x
        val topeY = ch.arriba

        relleno.color = CHIMENEA_COLOR
        // Body runs down to the room top and is drawn before the roof, so the roof covers its
        // lower part.
        val cuerpo = RectF(ch.izq, ch.arriba, ch.der, c.arriba)
        canvas.drawRect(cuerpo, relleno)
        canvas.drawRect(cuerpo, trazo)

        val remate = RectF(ch.remateIzq, ch.arriba, ch.remateDer, ch.remateAbajo)
        canvas.drawRect(remate, relleno)
        canvas.drawRect(remate, trazo)

        // Covers the cap's bottom outline inside the body width, then a thinner seam line is drawn
        // in its place.
        canvas.drawRect(ch.izq + grosor / 2f, ch.remateAbajo - grosor / 2f, ch.der - grosor / 2f, ch.remateAbajo + grosor / 2f, relleno)

        trazo.color = CHIMENEA_JUNTA
        trazo.strokeWidth = grosor * 0.5f
        canvas.drawLine(ch.izq + grosor / 2f, ch.remateAbajo, ch.der - grosor / 2f, ch.remateAbajo, trazo)

        trazo.color = CONTORNO
        trazo.strokeWidth = grosor

        relleno.color = TECHO_COLOR
        camino.reset()
        camino.moveTo(0f, c.arriba)
        // Apex is inset by grosor so its stroke stays inside the canvas.
        camino.lineTo(w / 2f, grosor)
        camino.lineTo(w, c.arriba)
        camino.close()
        canvas.drawPath(camino, relleno)
        canvas.drawPath(camino, trazo)

        relleno.color = PARED_COLOR
        val lateralIzq = RectF(0f, marco.top, marco.left, marco.bottom)
        val lateralDer = RectF(marco.right, marco.top, w, marco.bottom)
        canvas.drawRect(lateralIzq, relleno)
        canvas.drawRect(lateralDer, relleno)
        val suelo = RectF(0f, marco.bottom, w, h)
        canvas.drawRect(suelo, relleno)
        canvas.drawRect(suelo, trazo)
        canvas.drawRect(marco, trazo)

        // Puffs rise from the chimney top through 92% of its y, stopping just below the canvas
        // top.
        if (conHumo) humo(canvas, cx, topeY, topeY * 0.92f, min(w, h), t)
    }

    private fun humo(canvas: Canvas, cx: Float, topeY: Float, altura: Float, u: Float, t: Float) {
        val columnas = 3
        for (k in 0 until columnas) {
            // Each of the three puffs loops every 1/0.22 ≈ 4.5 units of t, offset by 0.34; at t 1,
            // k 1: fase 0.56.
            val fase = ((t * 0.22f + k * 0.34f) % 1f)
            val subida = altura * fase
            val deriva = sin((fase * 3.1f + k)) * u * 0.012f
            // As fase goes from 0 to 1 the radius grows from 0.008u to 0.02u and alpha falls from
            // 120 to 0.
            val radio = (fase * 0.012f + 0.008f) * u
            val x = cx + deriva
            val y = topeY - subida
            val alfa = ((1f - fase) * 120f).toInt().coerceIn(0, 255)
            pincelHumo.color = 0xFFFFFFFF.toInt()
            pincelHumo.alpha = alfa
            canvas.drawCircle(x, y, radio, pincelHumo)
        }
        pincelHumo.alpha = 255
    }
}
