package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint

object Cosmeticos {

    /** Corona imperial: puntas con perlas, arcos cruzados con orbe y banda con piedras. */
    private fun coronaImperial(canvas: Canvas, a: Anclaje) {
        val ancho = a.ancho
        // With ancho 100: r 29, banda 7.5, alto 12.5, and the crown is 58 wide.
        val r = 0.29f * ancho // medio ancho de la corona
        val base = a.cy + ancho * 0.1f
        val banda = 0.075f * ancho
        val y0 = base - banda // borde de arriba de la banda
        val alto = 0.125f * ancho
        // forro de terciopelo detrás de las puntas
        pincel.color = 0xFF9E2440.toInt()
        // Drawn first so the golden points cover it. It reaches 0.92·alto high and stays below the
        // tallest point.
        caja.set(a.cx - 0.94f * r, y0 - 0.92f * alto, a.cx + 0.94f * r, y0 + 0.2f * banda)
        canvas.drawRoundRect(caja, r * 0.5f, r * 0.5f, pincel)
        // puntas: (x relativo al medio ancho, alto relativo)
        val puntas = arrayOf(
            -1f to 0f, -1f to 0.62f, -0.75f to 0.18f, -0.5f to 0.8f, -0.25f to 0.18f, 0f to 1f,
            0.25f to 0.18f, 0.5f to 0.8f, 0.75f to 0.18f, 1f to 0.62f, 1f to 0f
        )
        pincel.color = 0xFFFFD25A.toInt()
        camino.reset()
        for (i in puntas.indices) {
            val x = a.cx + puntas[i].first * r
            val y = y0 - puntas[i].second * alto
            if (i == 0) camino.moveTo(x, y) else camino.lineTo(x, y)
        }
        camino.close()
        canvas.drawPath(camino, pincel)
        // perlas en las puntas altas
        pincel.color = 0xFFFFF3D6.toInt()
        // These must match the tall entries in `puntas` so each pearl sits on a tip.
        for ((px, py) in listOf(-1f to 0.62f, -0.5f to 0.8f, 0f to 1f, 0.5f to 0.8f, 1f to 0.62f)) {
            canvas.drawCircle(a.cx + px * r, y0 - py * alto, 0.022f * ancho, pincel)
        }
        // arcos que se juntan arriba
        val cima = y0 - 1.45f * alto
        trazo.color = 0xFFFFD25A.toInt()
        trazo.strokeWidth = 0.035f * ancho
        for (s in intArrayOf(-1, 1)) {
            camino.reset()
            camino.moveTo(a.cx + 0.9f * s * r, y0 - 0.12f * alto)
            camino.quadTo(a.cx + s * r * 0.85f, cima + alto * 0.1f, a.cx, cima)
            canvas.drawPath(camino, trazo)
        }
        // orbe con su piedra
        pincel.color = 0xFFFFD25A.toInt()
        val brillo = 0.015f * ancho
        // The orb is lifted by `brillo` so its base meets the top of the arches.
        val yOrbe = cima - brillo
        canvas.drawCircle(a.cx, yOrbe, 0.038f * ancho, pincel)
        pincel.color = 0xFFE8455E.toInt()
        canvas.drawCircle(a.cx, yOrbe, brillo, pincel)
        // banda con tres piedras
        pincel.color = 0xFFC08214.toInt()
        // Drawn after the points so it hides the straight closing edge of their outline.
        caja.set(a.cx - r, y0, a.cx + r, base)
        canvas.drawRoundRect(caja, 0.4f * banda, 0.4f * banda, pincel)
        val piedras = intArrayOf(0xFFE8455E.toInt(), 0xFF4A8FE8.toInt(), 0xFFE8455E.toInt())
        for (i in 0..2) {
            pincel.color = piedras[i]
            canvas.drawCircle(a.cx + (i - 1) * r * 0.55f, base - banda * 0.5f, ancho * 0.022f, pincel)
        }
    }

    // ════════════════════ CUELLO ════════════════════

    fun cuello(canvas: Canvas, arte: String?, a: Anclaje, dibujo: DibujoDeObjeto? = null) {
        // Precedence matters: a given drawing wins first, then exclusive cosmetics. Both run
        // before the back-facing check, so they decide for themselves what shows from behind.
        if (ObjetosPreciados.dibujar(canvas, dibujo, a)) return
        if (CosmeticosExclusivos.cuello(canvas, arte, a)) return
        // De espaldas, lo que va en el pecho no se ve.
        if (a.deEspaldas && esDelPecho(arte)) return
        // `null` and any unlisted name both draw nothing.
        when (arte) {
            null -> {}
            "monito" -> monito(canvas, a)
            "bufanda" -> bufanda(canvas, a)
            "cascabel" -> cascabel(canvas, a)
            "medalla" -> medalla(canvas, a)
            "panuelo_cuello" -> panueloAlCuello(canvas, a)
            "barba_mago" -> barbaDeMago(canvas, a)
            "collar_pinchos" -> collarDePuas(canvas, a)
        }
    }

    // ════════════════════ TORSO ════════════════════

    fun torso(canvas: Canvas, arte: String?, a: Anclaje, dibujo: DibujoDeObjeto? = null) {
        if (ObjetosPreciados.dibujar(canvas, dibujo, a)) return
        if (CosmeticosExclusivos.torso(canvas, arte, a)) return
        when (arte) {
            null -> {}
            "chaleco" -> chaleco(canvas, a)
            "corbata" -> corbata(canvas, a)
            "corbata_tejida" -> corbataTejida(canvas, a)
            "kimono" -> kimono(canvas, a)
            "poncho" -> poncho(canvas, a)
            "peto_armadura" -> petoDeArmadura(canvas, a)
            "armadura_dorada" -> armaduraDorada(canvas, a)
            "tunica_elfo" -> tunicaDeElfo(canvas, a)
            "tunica_mago" -> tunicaDeMago(canvas, a)
        }
    }

    /** Marca central de la espalda, de arriba abajo. */
    private fun costuraDeLaEspalda(canvas: Canvas, a: Anclaje, color: Int, arriba: Float, abajo: Float) {
        trazo.color = color
        trazo.strokeWidth = a.u * 1.6f
        // doce por ciento menos en cada punta
        val margen = (abajo - arriba) * 0.12f
        canvas.drawLine(a.cx, arriba + margen, a.cx, abajo - margen, trazo)
    }

    /** Versión pública de cuerpoDePrenda. */
    fun cuerpoDePrendaDesde(canvas: Canvas, a: Anclaje, hombro: Float, ruedo: Float, arriba: Float, abajo: Float, color: Int)
        = cuerpoDePrenda(canvas, a, hombro, ruedo, arriba, abajo, color)

    /** Rellena la forma de la prenda con un color. */
    private fun cuerpoDePrenda(canvas: Canvas, a: Anclaje, hombro: Float, ruedo: Float, arriba: Float, abajo: Float, color: Int) {
        // Forces FILL because `pincel` is shared, and another drawing may have left a different
        // style on it.
        pincel.style = Paint.Style.FILL
        pincel.color = color
        formaDePrenda(a, hombro, ruedo, arriba, abajo)
        canvas.drawPath(camino, pincel)
    }

    /** Limita lo que se dibuje después a la forma de la prenda. */
    fun recortarAlCuerpoDePrenda(canvas: Canvas, a: Anclaje, hombro: Float, ruedo: Float, arriba: Float, abajo: Float) {
        // Uses the same outline as `cuerpoDePrenda`, so later drawing stays inside the filled
        // garment.
        formaDePrenda(a, hombro, ruedo, arriba, abajo)
        canvas.clipPath(camino)
    }

    /**
     * Writes the outline into the shared `camino`, so callers must draw or clip right after this
     * and before anything else resets it. `hombro` and `ruedo` are half-widths as fractions of
     * `ancho`. With ancho 100 and hombro 0.34, the top edge runs from cx-34 to cx+34.
     */
    private fun formaDePrenda(a: Anclaje, hombro: Float, ruedo: Float, arriba: Float, abajo: Float) {
        // With arriba 100 and abajo 150 the margin is 8, so each lower corner curves over 8 px on
        // both axes.
        val margen = (abajo - arriba) * 0.16f // redondeo de las esquinas de abajo
        camino.reset()
        camino.moveTo(a.cx - a.ancho * hombro, arriba)
        camino.lineTo(a.cx + a.ancho * hombro, arriba)
        camino.lineTo(a.cx + a.ancho * ruedo, abajo - margen)
        camino.quadTo(a.cx + a.ancho * ruedo, abajo, a.cx + a.ancho * ruedo - margen, abajo)
        camino.lineTo(a.cx - a.ancho * ruedo + margen, abajo)
        camino.quadTo(a.cx - a.ancho * ruedo, abajo, a.cx - a.ancho * ruedo, abajo - margen)
        camino.close()
    }

    /** Tres placas de metal colgando del borde de abajo, con su borde. */
    private fun faldonDeArmadura(canvas: Canvas, a: Anclaje, abajo: Float, color: Int, borde: Int) {
        // The three plates sit at cx-s, cx and cx+s. With ancho 100 that is 40 px apart and 30 px
        // tall, with the middle plate slightly wider.
        val u = a.ancho * 0.30f
        val s = a.ancho * 0.40f
        pincel.style = Paint.Style.FILL
        for (i in -1..1) {
            val cx = a.cx + i * s
            val ancho = a.ancho * (if (i == 0) 0.17f else 0.16f)
            pincel.color = color
            caja.set(cx - ancho, abajo - u * 0.34f, cx + ancho, abajo + u * 0.66f)
            canvas.drawRoundRect(caja, ancho * 0.34f, ancho * 0.34f, pincel)
            pincel.color = borde
            // The trim band is the bottom 0.2·u of each plate, painted over the plate in the
            // border colour.
            caja.set(cx - ancho, abajo + u * 0.46f, cx + ancho, abajo + u * 0.66f)
            canvas.drawRoundRect(caja, ancho * 0.34f, ancho * 0.34f, pincel)
        }
    }

    /** Chaleco con camisa asomando, solapas y dos botones. */
    private fun chaleco(canvas: Canvas, a: Anclaje) {
        val hombros = a.ancho * 0.92f
        val tA = torsoArriba(a); val tB = torsoAbajo(a); val h = tB - tA
        cuerpoDePrenda(canvas, a, 0.34f, 0.56f, tA, tB, 0xFF4C86C4.toInt()) // azul
        // The body is filled before this check, so the vest shows from both sides. Only the front
        // details are skipped.
        if (a.deEspaldas) {
            // de espaldas solo se ve la costura
            costuraDeLaEspalda(canvas, a, 0xFF2E5C8C.toInt(), tA, tB)
            return
        }
        // triángulo de camisa por delante (donde abre)
        pincel.color = 0xFFEDF0F5.toInt()
        camino.reset()
        camino.moveTo(a.cx - hombros * 0.30f, tA)
        camino.lineTo(a.cx, tA + h * 0.46f)
        camino.lineTo(a.cx + hombros * 0.30f, tA)
        camino.close()
        canvas.drawPath(camino, pincel)
        // solapas
        pincel.color = 0xFF2E5C8C.toInt()
        for (s in intArrayOf(-1, 1)) {
            camino.reset()
            camino.moveTo(a.cx + s * hombros * 0.30f, tA)
            camino.lineTo(a.cx, tA + h * 0.46f)
            camino.lineTo(a.cx + s * hombros * 0.12f, tA + h * 0.46f)
            camino.lineTo(a.cx + s * hombros * 0.40f, tA)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
        // botones madreperla
        pincel.color = 0xFFDCE8DF.toInt()
        canvas.drawCircle(a.cx, tA + h * 0.60f, a.deAdulta(1.5f), pincel)
        canvas.drawCircle(a.cx, tA + h * 0.78f, a.deAdulta(1.5f), pincel)
    }

    /** Camisa con corbata tejida a rayas. */
    private fun corbataTejida(canvas: Canvas, a: Anclaje) {
        pecheraDeCamisa(canvas, a, 0xFFEDE4D2.toInt(), 0xFFCDBFA6.toInt())
        val tA = torsoArriba(a); val tB = torsoAbajo(a)
        pincel.color = 0xFF4E6B54.toInt()
        caja.set(a.cx - a.deAdulta(3.0f), tA, a.cx + a.deAdulta(3.0f), tA + a.deAdulta(4.2f))
        canvas.drawRoundRect(caja, a.deAdulta(1.6f), a.deAdulta(1.6f), pincel)
        // The knot is drawn before this return so it still shows from behind. `pecheraDeCamisa`
        // has already skipped the shirt in that case.
        if (a.deEspaldas) return // de espaldas solo se ve el nudo
        // The sway shifts both the tie and its stripes together. `arrastre` pushes it the opposite
        // way to the drag.
        val s = kotlin.math.sin(a.elapsed * 1.4f) * a.deAdulta(1.1f) - a.arrastre * 1f
        val mitad = tA + (tB - tA) * 0.62f // largo de la corbata
        caja.set(a.cx - a.deAdulta(2.8f) + s, tA + a.deAdulta(3.6f), a.cx + a.deAdulta(2.8f) + s, mitad)
        pincel.color = 0xFF4E6B54.toInt()
        canvas.drawRoundRect(caja, a.deAdulta(1.1f), a.deAdulta(1.1f), pincel)
        trazo.color = 0xFF8FA98D.toInt()
        trazo.strokeWidth = a.deAdulta(1.1f)
        // The length is split in three and only k = 1 and 2 are drawn, so the stripes sit at one
        // third and two thirds.
        val paso = (mitad - (tA + a.deAdulta(3.6f))) / 3f
        for (k in 1..2) {
            val y = tA + a.deAdulta(3.6f) + paso * k
            canvas.drawLine(a.cx - a.deAdulta(2.4f) + s, y, a.cx + a.deAdulta(2.4f) + s, y, trazo)
        }
    }

    /** Pechera de camisa con solapas; solo se dibuja de frente. */
    private fun pecheraDeCamisa(canvas: Canvas, a: Anclaje, tela: Int, sombra: Int) {
        if (a.deEspaldas) return
        val tA = torsoArriba(a); val tB = torsoAbajo(a)
        val w = a.ancho * 0.86f
        pincel.style = Paint.Style.FILL
        pincel.color = tela
        caja.set(a.cx - w / 2f, tA, a.cx + w / 2f, tB - (tB - tA) * 0.12f)
        canvas.drawRoundRect(caja, w * 0.30f, w * 0.26f, pincel)
        pincel.color = sombra
        // solapas a cada lado del cuello
        camino.reset()
        camino.moveTo(a.cx - w * 0.42f, tA); camino.lineTo(a.cx - w * 0.10f, tA)
        camino.lineTo(a.cx, tA + a.deAdulta(6.5f))
        camino.lineTo(a.cx - w * 0.30f, tA + a.deAdulta(5.0f))
        camino.close()
        canvas.drawPath(camino, pincel)
        camino.reset()
        camino.moveTo(a.cx + w * 0.42f, tA); camino.lineTo(a.cx + w * 0.10f, tA)
        camino.lineTo(a.cx, tA + a.deAdulta(6.5f))
        camino.lineTo(a.cx + w * 0.30f, tA + a.deAdulta(5.0f))
        camino.close()
        canvas.drawPath(camino, pincel)
    }

    /** Corbata triangular con nudo asomado. */
    private fun corbata(canvas: Canvas, a: Anclaje) {
        pecheraDeCamisa(canvas, a, 0xFFE9EDF2.toInt(), 0xFFC3CBD6.toInt())
        val tA = torsoArriba(a); val tB = torsoAbajo(a)
        pincel.color = 0xFF8E2C34.toInt()
        caja.set(a.cx - a.deAdulta(2.6f), tA, a.cx + a.deAdulta(2.6f), tA + a.deAdulta(4.5f))
        canvas.drawRoundRect(caja, a.deAdulta(1.0f), a.deAdulta(1.0f), pincel)
        if (a.deEspaldas) return // de espaldas solo se ve el nudo
        // Only the lower three points take this offset, so the top edge stays attached to the knot
        // while the tip swings.
        val s = kotlin.math.sin(a.elapsed * 1.5f) * a.deAdulta(1.4f) - a.arrastre * 1.2f // se balancea
        pincel.color = 0xFFB23B44.toInt()
        camino.reset()
        camino.moveTo(a.cx - a.deAdulta(2.4f), tA + a.deAdulta(4.5f))
        camino.lineTo(a.cx + a.deAdulta(2.4f), tA + a.deAdulta(4.5f))
        camino.lineTo(a.cx + a.deAdulta(3.8f) + s, tB - a.deAdulta(3.0f))
        camino.lineTo(a.cx + s, tB)
        camino.lineTo(a.cx - a.deAdulta(3.8f) + s, tB - a.deAdulta(3.0f))
        camino.close()
        canvas.drawPath(camino, pincel)
    }

    /** Bufanda con flequillo al viento. */
    private fun bufanda(canvas: Canvas, a: Anclaje) {
        val w = a.ancho * 0.68f
        // banda
        pincel.color = 0xFFC4553F.toInt()
        caja.set(a.cx - w / 2f, a.cy + a.deAdulta(1.0f), a.cx + w / 2f, a.cy + a.deAdulta(7.4f))
        canvas.drawRoundRect(caja, a.deAdulta(3.0f), a.deAdulta(3.0f), pincel)
        // Sets `trazo` to STROKE. The fringe outline below reuses it, and the setting stays on the
        // shared paint afterwards.
        trazo.style = Paint.Style.STROKE; trazo.color = 0xFF5A2418.toInt(); trazo.strokeWidth = a.deAdulta(1.1f)
        canvas.drawRoundRect(caja, a.deAdulta(3.0f), a.deAdulta(3.0f), trazo)
        // flequillo
        val s = kotlin.math.sin(a.elapsed * 1.7f) * a.deAdulta(3.2f) - a.arrastre * 2.2f
        pincel.color = 0xFFA8452F.toInt()
        camino.reset()
        // The fringe hangs on the side opposite `mira`, offset by 30% of the band width.
        val baseX = a.cx - a.mira * w * 0.3f
        camino.moveTo(baseX - a.deAdulta(3.2f), a.cy + a.deAdulta(5.0f))
        camino.lineTo(baseX + a.deAdulta(3.2f), a.cy + a.deAdulta(5.0f))
        camino.lineTo(baseX + a.deAdulta(4.4f) + s, a.cy + a.deAdulta(18.0f))
        camino.lineTo(baseX - a.deAdulta(1.6f) + s, a.cy + a.deAdulta(18.0f))
        camino.close()
        canvas.drawPath(camino, pincel)
        canvas.drawPath(camino, trazo)
    }

    /** Moño al cuello. */
    private fun monito(canvas: Canvas, a: Anclaje) {
        val off = a.ancho * 0.17f // uno a cada lado del nudo
        // lazos
        pincel.color = 0xFF6E4FA8.toInt()
        camino.reset()
        // Both bows go into one path, each as a closed triangle meeting at the knot, so a single
        // drawPath fills them.
        camino.moveTo(a.cx, a.cy); camino.lineTo(a.cx - off, a.cy - a.deAdulta(4.6f)); camino.lineTo(a.cx - off, a.cy + a.deAdulta(4.6f)); camino.close()
        camino.moveTo(a.cx, a.cy); camino.lineTo(a.cx + off, a.cy - a.deAdulta(4.6f)); camino.lineTo(a.cx + off, a.cy + a.deAdulta(4.6f)); camino.close()
        canvas.drawPath(camino, pincel)
        // nudo
        pincel.color = 0xFF553B85.toInt()
        canvas.drawCircle(a.cx, a.cy, a.deAdulta(2.6f), pincel)
    }

    /** Cascabel colgando de un tirita. */
    private fun cascabel(canvas: Canvas, a: Anclaje) {
        val w = a.ancho * 0.86f
        trazo.color = 0xFF7A4A2E.toInt(); trazo.strokeWidth = a.deAdulta(5f)
        caja.set(a.cx - w / 2f, a.cy - a.deAdulta(5f), a.cx + w / 2f, a.cy + a.deAdulta(5f))
        // Angles run clockwise from +x with y pointing down, so a 140° sweep from 20° covers the
        // lower front of the oval.
        canvas.drawArc(caja, 20f, 140f, false, trazo) // tirita (herradura por delante)
        // The arrastre term shifts the bell against the drag. The sine gives the idle sway.
        val s = kotlin.math.sin(a.elapsed * 3.1f) * a.deAdulta(1.6f) - a.arrastre * 1.4f // cuelga y se balancea si corre
        pincel.color = 0xFFE8C34A.toInt()
        canvas.drawCircle(a.cx + s, a.cy + a.deAdulta(6.4f), a.deAdulta(4.8f), pincel)
        pincel.color = 0xFF9A7A1E.toInt()
        canvas.drawCircle(a.cx + s, a.cy + a.deAdulta(7.6f), a.deAdulta(1.1f), pincel) // la bolita de la campanita
    }

}
