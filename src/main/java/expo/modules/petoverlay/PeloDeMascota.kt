/*
 * Draws cartoon hair styles onto a Canvas, sizing every shape from the head anchor's `u`, `ancho`,
 * `cx`, `cy` and `mira` values. `dibujar` picks one private drawing function by style name, and a
 * null or unknown name draws nothing. Almost every style first paints the half-dome from
 * `casquete` and then layers extra shapes over it. `afro` is the exception: it paints its circles
 * first and the dome last. All styles share one Paint, Path and RectF, so each function sets its
 * own colour, and any function that switches the paint to STROKE must switch it back to FILL
 * before returning.
 */
package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * Pelo de la mascota: peinados dibujados sobre el anclaje de la cabeza.
 *
 * Las medidas van en unidades del anclaje (`a.u`) y en proporción a su
 * ancho, no en píxeles.
 */
object PeloDeMascota {

    /** Los peinados que sabe dibujar. */
    val CONOCIDOS = listOf(
        "flequillo", "remolino", "cresta", "rulos", "colita",
        "tupe", "melena", "trenzas", "afro", "antenitas"
    )

    /**
     * A null style gives false, because `CONOCIDOS` holds no null. The list must stay in step with
     * the branches in `dibujar`.
     */
    fun esConocido(estilo: String?) = estilo in CONOCIDOS

    /** Se crean una vez y se reutilizan en cada dibujo. */
    private val pincel by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    /**
     * Reset before every triangle in `cresta`, so that earlier outlines are not drawn again.
     */
    private val camino by lazy { Path() }
    /**
     * Overwritten by each oval, arc or rect, so its bounds are only valid until the next `set`.
     */
    private val caja by lazy { RectF() }

    /** Dibuja el peinado `estilo`; si no es uno conocido, no dibuja nada. */
    fun dibujar(canvas: Canvas, estilo: String?, a: Cosmeticos.Anclaje) {
        // There is no else branch, so names outside the listed ones, including null, fall through
        // without drawing.
        when (estilo) {
            "flequillo" -> flequillo(canvas, a)
            "remolino" -> remolino(canvas, a)
            "cresta" -> cresta(canvas, a)
            "rulos" -> rulos(canvas, a)
            "colita" -> colita(canvas, a)
            "tupe" -> tupe(canvas, a)
            "melena" -> melena(canvas, a)
            "trenzas" -> trenzas(canvas, a)
            "afro" -> afro(canvas, a)
            "antenitas" -> antenitas(canvas, a)
        }
    }

    // MARK: peinados

    /** Media cúpula de pelo sobre la cabeza, base de casi todos los peinados. */
    private fun casquete(canvas: Canvas, a: Cosmeticos.Anclaje, anchoF: Float, altoU: Float) {
        // The dome is 0.62 of the anchor width, scaled again by `anchoF`. For example, ancho 200
        // with anchoF 1.14 gives about 141 px.
        val pelo = a.ancho * CASQUETE_ANCHO * anchoF
        val y = a.cy - a.u * 7f
        pincel.color = PELO
        // The oval runs from `altoU` units above `y` to 6 units below it. The 180° start with a
        // 180° sweep fills only its upper half as a closed wedge.
        caja.set(
            a.cx - pelo / 2f, y - altoU * a.u,
            a.cx + pelo / 2f, y + a.u * 6f
        )
        canvas.drawArc(caja, 180f, 180f, true, pincel)
    }

    private fun flequillo(canvas: Canvas, a: Cosmeticos.Anclaje) {
        casquete(canvas, a, 1f, 4f)

        // Matches the dome width only because `flequillo` passes anchoF 1.
        val pelo = a.ancho * CASQUETE_ANCHO
        val y = a.cy - a.u * 7f
        pincel.color = PELO
        // Mechones que caen sobre la frente
        val mechones = 5
        // Tuft centres sit at 0.1, 0.3, 0.5, 0.7 and 0.9 of the dome width. Each tuft is 0.22
        // dome-widths wide, and the 0–180° arc keeps the lower half, so the tufts hang downward.
        repeat(mechones) { i ->
            val mx = a.cx - pelo / 2f + pelo * (i + 0.5f) / mechones
            caja.set(
                mx - pelo * 0.11f, y - a.u * 1f,
                mx + pelo * 0.11f, y + a.u * 8f
            )
            canvas.drawArc(caja, 0f, 180f, true, pincel)
        }
    }

    /** Casquete angosto, un trazo en espiral y un brote cerrándola. */
    private fun remolino(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // This narrow dome is 0.62 of the usual width, leaving room for the spiral above it.
        casquete(canvas, a, 0.62f, 3f)
        val y = a.cy - a.u * 9f

        pincel.color = PELO
        pincel.style = Paint.Style.STROKE
        pincel.strokeWidth = a.u * 3.2f
        // A 16u square is used for the swirl. With useCenter false the 240° arc stays an open
        // curve instead of a wedge.
        caja.set(a.cx - a.u * 7f, y - a.u * 12f, a.cx + a.u * 9f, y + a.u * 4f)
        // Arco abierto de 240°
        canvas.drawArc(caja, 200f, 240f, false, pincel)
        // Restored because every other style draws with the shared paint and never sets its style
        // itself.
        pincel.style = Paint.Style.FILL

        // The end circle's horizontal side follows the sign of `mira`.
        canvas.drawCircle(a.cx + a.mira * 7f * a.u, y - a.u * 9f, a.u * 2.6f, pincel)
    }

    private fun cresta(canvas: Canvas, a: Cosmeticos.Anclaje) {
        casquete(canvas, a, 0.9f, 2f)
        val pelo = a.ancho * CASQUETE_ANCHO
        val base = a.cy - a.u * 6f
        val altos = floatArrayOf(11f, 16f, 18f, 13f)
        for (i in altos.indices) {
            // Centres fall at −0.36, −0.12, 0.12 and 0.36 dome-widths, which is symmetric around
            // `cx`. Each base is 0.18 dome-widths wide.
            val cx = a.cx - pelo * 0.36f + pelo * 0.24f * i
            pincel.color = if (i % 2 == 0) PELO else PELO_CLARO
            camino.reset()
            camino.moveTo(cx - pelo * 0.09f, base)
            camino.lineTo(cx + pelo * 0.09f, base)
            camino.lineTo(cx, base - altos[i] * a.u)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
    }

    private fun rulos(canvas: Canvas, a: Cosmeticos.Anclaje) {
        casquete(canvas, a, 1f, 3f)
        val pelo = a.ancho * CASQUETE_ANCHO
        val y = a.cy - a.u * 8f
        pincel.color = PELO
        // Two side curls at ±0.3 dome-widths, plus a larger one raised 3.5u in the middle.
        canvas.drawCircle(a.cx - pelo * 0.3f, y, a.u * 7f, pincel)
        canvas.drawCircle(a.cx + pelo * 0.3f, y, a.u * 7f, pincel)
        canvas.drawCircle(a.cx, y - a.u * 3.5f, a.u * 8.5f, pincel)
    }

    private fun colita(canvas: Canvas, a: Cosmeticos.Anclaje) {
        casquete(canvas, a, 0.94f, 3f)
        val y = a.cy - a.u * 7f
        pincel.color = PELO
        // The tail oval is 6.8u wide and reaches from 16u above `y` to 1u below it.
        caja.set(a.cx - a.u * 3.4f, y - a.u * 16f, a.cx + a.u * 3.4f, y + a.u * 1f)
        canvas.drawOval(caja, pincel)
        // Goma atando el nacimiento
        pincel.color = GOMITA
        // The band is a slightly wider 3u strip across the tail.
        caja.set(a.cx - a.u * 3.8f, y - a.u * 7f, a.cx + a.u * 3.8f, y - a.u * 4f)
        canvas.drawRect(caja, pincel)
        pincel.color = PELO_CLARO
        canvas.drawCircle(a.cx, y - a.u * 17f, a.u * 4.6f, pincel)
    }

    private fun tupe(canvas: Canvas, a: Cosmeticos.Anclaje) {
        casquete(canvas, a, 1f, 3f)
        val y = a.cy - a.u * 8f
        pincel.color = PELO
        // `mira` shifts the quiff sideways and also stretches its right edge.
        val base = a.cx - a.mira * 4f * a.u
        caja.set(
            base - a.u * 14f, y - a.u * 12f,
            base + a.u * 14f + a.mira * 16f * a.u, y + a.u * 4f
        )
        // The box width is 28u + 16·mira·u, so it turns negative when mira is below −1.75. `sort`
        // swaps left and right so the arc still draws.
        caja.sort()
        canvas.drawArc(caja, 200f, 160f, true, pincel)
        pincel.color = PELO_CLARO
        canvas.drawCircle(a.cx + a.mira * 12f * a.u, y - a.u * 3f, a.u * 3.2f, pincel)
    }

    private fun melena(canvas: Canvas, a: Cosmeticos.Anclaje) {
        casquete(canvas, a, 1.14f, 4f)
        val pelo = a.ancho * CASQUETE_ANCHO
        val y = a.cy - a.u * 5f
        pincel.color = PELO
        // `lado` mirrors each lock to 0.55 dome-widths on either side, with a round end circle at
        // the bottom of the oval.
        for (lado in listOf(-1f, 1f)) {
            val rx = a.cx + lado * pelo * 0.55f
            caja.set(rx - a.u * 3.6f, y, rx + a.u * 3.6f, y + a.u * 20f)
            canvas.drawOval(caja, pincel)
            canvas.drawCircle(rx, y + a.u * 20f, a.u * 4.4f, pincel)
        }
    }

    private fun trenzas(canvas: Canvas, a: Cosmeticos.Anclaje) {
        casquete(canvas, a, 1f, 3f)
        val pelo = a.ancho * CASQUETE_ANCHO
        for (lado in listOf(-1f, 1f)) {
            val gx = a.cx + lado * pelo * 0.56f
            // Nudos que alternan tono, cada vez más chicos
            var gy = a.cy + a.u * 1f
            // Knots start 1u below `cy` and step 6.4u down. After three steps `gy` is cy + 20.2u.
            for ((i, r) in floatArrayOf(4.2f, 3.7f, 3.2f).withIndex()) {
                pincel.color = if (i % 2 == 0) PELO else PELO_CLARO
                canvas.drawCircle(gx, gy, r * a.u, pincel)
                gy += a.u * 6.4f
            }
            pincel.color = GOMITA
            // The tie lands at cy + 17.8u, overlapping the bottom of the last knot, which ends at
            // 17u.
            canvas.drawCircle(gx, gy - a.u * 2.4f, a.u * 1.9f, pincel)
        }
    }

    private fun afro(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val pelo = a.ancho * CASQUETE_ANCHO
        val cy = a.cy - a.u * 5f
        pincel.color = PELO
        val n = 7
        for (i in 0 until n) {
            // Angles go from 0.08π to 0.92π in six steps of 0.14π. Because of the minus sign on
            // cosine, i = 0 is the leftmost circle, and the sine lifts the middle circles up to
            // 16u above `cy`.
            val t = Math.PI * 0.08 + Math.PI * 0.84 * i / (n - 1)
            val x = a.cx - (pelo * 0.58f * kotlin.math.cos(t)).toFloat()
            val y = cy - (a.u * 16f * kotlin.math.sin(t)).toFloat()
            canvas.drawCircle(x, y, a.u * 7.2f, pincel)
        }
        // Casquete asentado encima de los círculos
        casquete(canvas, a, 1.16f, 6f)
    }

    private fun antenitas(canvas: Canvas, a: Cosmeticos.Anclaje) {
        casquete(canvas, a, 0.66f, 2f)
        val base = a.cy - a.u * 7f
        pincel.color = PELO
        pincel.style = Paint.Style.STROKE
        pincel.strokeWidth = a.u * 2.2f
        // Each line runs from x·u out to 1.6·x·u. For example, x = −4 ends at cx − 6.4u and base −
        // 12u, which is exactly where the first tip circle sits.
        for ((x, alto) in listOf(-4f to 12f, 5f to 16f)) {
            canvas.drawLine(
                a.cx + a.u * x, base,
                a.cx + x * 1.6f * a.u, base - alto * a.u,
                pincel
            )
        }
        // Returns the shared paint to FILL for the tips and for later styles.
        pincel.style = Paint.Style.FILL
        canvas.drawCircle(a.cx - a.u * 6.4f, base - a.u * 12f, a.u * 2.4f, pincel)
        canvas.drawCircle(a.cx + a.u * 8f, base - a.u * 16f, a.u * 2.6f, pincel)
    }

    // MARK: constantes

    private const val PELO = 0xFF5E4230.toInt()
    /**
     * Alternated with `PELO` in `cresta` and `trenzas`.
     */
    private const val PELO_CLARO = 0xFF785840.toInt()
    /**
     * Used for the band in `colita` and the ties in `trenzas`.
     */
    private const val GOMITA = 0xFFDC5A5A.toInt()

    /** Ancho del casquete respecto del ancho del anclaje. */
    private const val CASQUETE_ANCHO = 0.62f
}
