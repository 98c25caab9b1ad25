/*
 * Draws a set of exclusive pet cosmetics by hand onto an Android Canvas, positioning every shape
 * from a Cosmeticos.Anclaje. There are four public zone methods: cabeza, cuello, torso and lomo.
 * Each one switches on the cosmetic id, calls one private drawing routine and returns true, or
 * returns false for null or for an id it does not handle. Together the four zones cover exactly
 * the 50 ids in CONOCIDOS, each id in a single zone. All routines share one set of lazily built
 * Paint, Path and RectF objects, so calls must not overlap across threads, and colors or widths
 * left by one routine carry into the next. Two helpers pass results through that shared state:
 * casqueteDelCraneo leaves its rectangle in caja for the haircut routines, and florcita leaves
 * pincel set to its own color.
 */
package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * Prendas y accesorios exclusivos, dibujados a mano sobre el [Cosmeticos.Anclaje]
 * de la mascota. Cada zona (cabeza, cuello, torso, lomo) devuelve true si reconoce
 * el id y lo dibujó.
 */
internal object CosmeticosExclusivos {

    /**
     * Shared fill paint for every routine. Each drawing step sets its color just before use,
     * because the previous routine or a helper such as florcita may have left any color in it.
     * Every style assignment to pincel in this object is FILL.
     */
    private val pincel by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
    /**
     * Shared outline paint, created in STROKE style; every later style assignment in this object
     * is also STROKE. Color and strokeWidth persist from one routine to the next, so routines set
     * the width they need before drawing.
     */
    private val trazo by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE } }
    /**
     * Scratch path that each shape resets before building. babero is the exception: it keeps a
     * finished outline here while it builds its trims in camino2.
     */
    private val camino by lazy { Path() }
    /**
     * Second scratch path, used only by babero, so that the bib outline held in camino survives
     * until it is stroked after the bottom trim.
     */
    private val camino2 by lazy { Path() }
    /**
     * Scratch rectangle that nearly every shape overwrites. casqueteDelCraneo leaves its skull
     * rectangle here, and its callers read caja right after calling it.
     */
    private val caja by lazy { RectF() }

    /** Ids de todos los cosméticos exclusivos. */
    val CONOCIDOS: List<String> = listOf(
        "vestido_flores", "tutu", "vestido_gala", "trenzas_flores", "diadema_perlas", "collar_perlas",
        "alas_hada", "galera", "smoking", "pajarita", "capa_prisma", "vincha_prisma", "bufanda_prisma",
        "cartera", "sombrilla", "pollera_tablas", "sombrero_sol", "gargantilla", "collar_flores",
        "gorguera", "esclavina_encaje", "auriculares_cuello", "bandolera", "campera_inflable",
        "camisa_lenador", "piloto_lluvia", "gorro_lana", "boina", "boa_plumas", "rapado_lineas",
        "mohicano", "medio_rapado", "caparazon", "guitarra", "overol", "mate", "ramo_flores",
        "canasta", "tabla_surf", "cuello_marinero", "salvavidas", "toalla_hombro", "libro", "pelota",
        "babero", "almohada", "camara_fotos", "camisa_hawaiana", "guirnalda_luces", "pulover_nordico"
    )

    /**
     * Bulb colors for guirnaldaDeLuces, picked with i % 5. With seven bulbs, bulbs 5 and 6 reuse
     * the first two colors.
     */
    private val COLORES_DE_LA_GUIRNALDA = intArrayOf(0xFFE34A42.toInt(), 0xFFF2C14E.toInt(),
        0xFF4CA6E8.toInt(), 0xFF5FBF6A.toInt(), 0xFFE07AB8.toInt())

    // dx (en anchos), dy (fracción del torso), giro en grados
    private val HOJAS_HAWAIANAS = arrayOf(
        floatArrayOf(-0.30f, 0.20f, -35f), floatArrayOf(0.20f, 0.44f, 40f),
        floatArrayOf(-0.10f, 0.70f, 15f), floatArrayOf(0.44f, 0.86f, -30f),
        floatArrayOf(-0.46f, 0.58f, 60f)
    )

    // dx (en anchos), dy y radio (fracción del torso), giro de los pétalos en grados
    private val FLORES_HAWAIANAS = arrayOf(
        floatArrayOf(-0.22f, 0.40f, 0.17f, 10f), floatArrayOf(0.30f, 0.24f, 0.15f, 40f),
        floatArrayOf(0.10f, 0.74f, 0.17f, 25f), floatArrayOf(-0.50f, 0.88f, 0.16f, 0f),
        floatArrayOf(0.52f, 0.60f, 0.15f, 55f)
    )

    /**
     * Head-zone dispatcher. A null arte, or any id not listed here, falls to else and returns
     * false without drawing. That includes ids that another zone handles, such as pajarita, so the
     * result only says whether this zone drew something.
     */
    fun cabeza(canvas: Canvas, arte: String?, a: Cosmeticos.Anclaje): Boolean {
        // The when is used as a statement: matching branches only draw. The early return in else
        // is what keeps unknown ids from reaching the trailing return true.
        when (arte) {
            "vincha_prisma"  -> vinchaPrisma(canvas, a)
            "sombrero_sol"   -> sombreroDeSol(canvas, a)
            "galera"         -> galera(canvas, a)
            "medio_rapado"   -> medioRapado(canvas, a)
            "mohicano"       -> mohicano(canvas, a)
            "boina"          -> boina(canvas, a)
            "gorro_lana"     -> gorroDeLana(canvas, a)
            "rapado_lineas"  -> rapadoConLineas(canvas, a)
            "trenzas_flores" -> trenzasConFlores(canvas, a)
            "diadema_perlas" -> diademaDePerlas(canvas, a)
            else -> return false
        }
        return true
    }

    /**
     * Neck-zone counterpart of cabeza with 15 ids and the same contract: true after drawing, false
     * for null or an unlisted id.
     */
    fun cuello(canvas: Canvas, arte: String?, a: Cosmeticos.Anclaje): Boolean {
        when (arte) {
            "bufanda_prisma"   -> bufandaPrisma(canvas, a)
            "pajarita"         -> pajarita(canvas, a)
            "collar_perlas"    -> collarDePerlas(canvas, a)
            "gargantilla"      -> gargantilla(canvas, a)
            "collar_flores"    -> collarDeFlores(canvas, a)
            "gorguera"         -> gorguera(canvas, a)
            "esclavina_encaje" -> esclavinaDeEncaje(canvas, a)
            "auriculares_cuello" -> auricularesAlCuello(canvas, a)
            "camara_fotos"     -> camaraDeFotos(canvas, a)
            "guirnalda_luces"  -> guirnaldaDeLuces(canvas, a)
            "cuello_marinero"  -> cuelloMarinero(canvas, a)
            "boa_plumas"       -> boaDePlumas(canvas, a)
            "salvavidas"       -> salvavidas(canvas, a)
            "toalla_hombro"    -> toallaAlHombro(canvas, a)
            "babero"           -> babero(canvas, a)
            else -> return false
        }
        return true
    }

    /**
     * Torso zone with 12 ids. Every garment handled here measures itself between
     * Cosmeticos.torsoArribaDe and Cosmeticos.torsoAbajoDe, rather than from a.cy.
     */
    fun torso(canvas: Canvas, arte: String?, a: Cosmeticos.Anclaje): Boolean {
        when (arte) {
            "vestido_gala"    -> vestidoDeGala(canvas, a)
            "smoking"         -> smoking(canvas, a)
            "pollera_tablas"  -> polleraTableada(canvas, a)
            "tutu"            -> tutu(canvas, a)
            "vestido_flores"  -> vestidoDeFlores(canvas, a)
            "campera_inflable" -> camperaInflable(canvas, a)
            "camisa_lenador"  -> camisaDeLenador(canvas, a)
            "piloto_lluvia"   -> pilotoDeLluvia(canvas, a)
            "bandolera"       -> bandolera(canvas, a)
            "overol"          -> overol(canvas, a)
            "camisa_hawaiana" -> camisaHawaiana(canvas, a)
            "pulover_nordico" -> puloverNordico(canvas, a)
            else -> return false
        }
        return true
    }

    /**
     * Back zone with 13 ids. Several of these place their prop on one side of a.cx, chosen by the
     * sign of a.mira.
     */
    fun lomo(canvas: Canvas, arte: String?, a: Cosmeticos.Anclaje): Boolean {
        when (arte) {
            "alas_hada"    -> alasDeHada(canvas, a)
            "capa_prisma"  -> capaPrisma(canvas, a)
            "sombrilla"    -> sombrilla(canvas, a)
            "canasta"      -> canasta(canvas, a)
            "cartera"      -> cartera(canvas, a)
            "guitarra"     -> guitarra(canvas, a)
            "mate"         -> mate(canvas, a)
            "ramo_flores"  -> ramoDeFlores(canvas, a)
            "tabla_surf"   -> tablaDeSurf(canvas, a)
            "libro"        -> libro(canvas, a)
            "pelota"       -> pelota(canvas, a)
            "almohada"     -> almohada(canvas, a)
            "caparazon"    -> caparazon(canvas, a)
            else -> return false
        }
        return true
    }

    /** Dos trenzas castañas con una florcita arriba de cada una. */
    private fun trenzasConFlores(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // The braids start from a.ojosY rather than a.cy, so they begin above the eye line. sep
        // puts each braid 0.40·a.ancho to either side of a.cx.
        val y = a.ojosY - a.deAdulta(2f)   // largas: arrancan sobre los ojos
        val sep = a.ancho * 0.40f
        pincel.style = Paint.Style.FILL
        for (lado in intArrayOf(-1, 1)) {
            val cx = a.cx + lado * sep
            // Reset inside the loop because florcita, called at the end of the first side, leaves
            // pincel holding its center color; without this the second braid would take that
            // color.
            pincel.color = 0xFF6B4A2F.toInt()   // castaño
            // trenza = rulitos apilados
            for (i in 0 until 4) {
                // The curl offset alternates by 0.9·deAdulta(1f) times lado, so the four stacked
                // circles zigzag like a braid. On both sides, i = 0 and 2 lean outward and i = 1
                // and 3 lean inward.
                val sx = cx + lado * a.deAdulta(1f) * (if (i % 2 == 0) 0.9f else -0.9f)
                canvas.drawCircle(sx, y + i * a.deAdulta(3.2f), a.deAdulta(2.4f), pincel)
            }
            // The flower is centered deAdulta(2.4f) above the first curl. It is drawn after the
            // curls, so it overlaps the top of the braid.
            florcita(canvas, cx, y - a.deAdulta(2.4f), a.deAdulta(2.3f))
        }
    }

    /** Perlas alineadas sobre la frente siguiendo la curva del cráneo. */
    private fun diademaDePerlas(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // The ribbon and the pearl row share the same endpoints, y + deAdulta(3f) at ±ancho/2, so
        // the first and last pearls sit on the ribbon's ends.
        val y = a.cy - a.deAdulta(4f)
        val ancho = a.ancho * 0.62f
        trazo.color = 0xFFD9C98A.toInt()   // cinta base
        trazo.strokeWidth = a.deAdulta(1.6f)
        camino.reset()
        camino.moveTo(a.cx - ancho / 2f, y + a.deAdulta(3f))
        camino.quadTo(a.cx, y - a.deAdulta(4f), a.cx + ancho / 2f, y + a.deAdulta(3f))
        canvas.drawPath(camino, trazo)
        pincel.style = Paint.Style.FILL
        val n = 7
        for (i in 0 until n) {
            val t = i / (n - 1f)
            val px = a.cx - ancho / 2f + ancho * t
            // Parabolic lift: 1 − (2t − 1)² is 0 at both ends and 1 at t = 0.5. With n = 7, pearls
            // 0 and 6 rest at the ribbon ends, pearl 3 rises the full deAdulta(7f), and pearl 1 (t
            // = 1/6) rises 5/9 of it.
            val py = y + a.deAdulta(3f) - a.deAdulta(7f) * (1f - (2f * t - 1f) * (2f * t - 1f))
            pincel.color = 0xFFF6F1E6.toInt()
            canvas.drawCircle(px, py, a.deAdulta(1.9f), pincel)
            // A small white highlight, offset up and to the left, is drawn after each bead so it
            // sits on top of it.
            pincel.color = Color.WHITE
            canvas.drawCircle(px - a.deAdulta(0.6f), py - a.deAdulta(0.6f), a.deAdulta(0.7f), pincel)
        }
    }

    /** Galera: ala ancha, copa alta y cinta. */
    private fun galera(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // The brim is drawn first and the crown after it. The crown ends exactly at alaY, so it
        // covers the upper half of the brim.
        val alaY = a.cy - a.deAdulta(5f)
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF1B1D22.toInt()
        caja.set(a.cx - a.ancho * 0.52f, alaY - a.deAdulta(1.6f),
            a.cx + a.ancho * 0.52f, alaY + a.deAdulta(1.6f))
        canvas.drawRoundRect(caja, a.deAdulta(1.6f), a.deAdulta(1.6f), pincel)
        // copa
        pincel.color = 0xFF25282F.toInt()
        caja.set(a.cx - a.ancho * 0.26f, alaY - a.deAdulta(15f),
            a.cx + a.ancho * 0.26f, alaY)
        canvas.drawRoundRect(caja, a.deAdulta(1.4f), a.deAdulta(1.4f), pincel)
        pincel.color = 0xFF7B2B36.toInt()   // cinta
        // The hatband spans 0.27·a.ancho to each side, slightly wider than the crown's 0.26, so it
        // shows past both crown edges.
        caja.set(a.cx - a.ancho * 0.27f, alaY - a.deAdulta(5f),
            a.cx + a.ancho * 0.27f, alaY - a.deAdulta(2f))
        canvas.drawRect(caja, pincel)
    }

    /** Cabeza rapada con dos líneas marcadas del lado de la mira. */
    private fun rapadoConLineas(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // Must run first: besides drawing the dome, it fills caja with the skull rectangle that
        // the lines below use for their vertical placement.
        casqueteDelCraneo(canvas, a, 0xFF2B2B33.toInt())
        // líneas de rapado
        val r = caja.height() / 2f
        trazo.color = 0xFF6E6E7A.toInt()
        trazo.strokeWidth = a.deAdulta(1.4f)
        val espejo = a.mira
        for (i in 0 until 2) {
            // The two lines sit 42% and 66% of the way from the top of the dome to its flat edge.
            val ly = caja.top + (0.42f + i * 0.24f) * r
            // Multiplying the x offsets by a.mira puts both lines on the side given by its sign.
            // Each line runs from 0.10 to 0.38·a.ancho away from a.cx and rises deAdulta(2f) over
            // that span.
            canvas.drawLine(a.cx + a.ancho * 0.10f * espejo, ly,
                a.cx + a.ancho * 0.38f * espejo, ly - a.deAdulta(2f), trazo)
        }
    }

    /** Media elipse sobre el cráneo; deja en [caja] el rectángulo usado. */
    private fun casqueteDelCraneo(canvas: Canvas, a: Cosmeticos.Anclaje, color: Int) {
        // Draws the upper half of an ellipse whose flat side lies at the y returned by
        // Cosmeticos.bordeDeCasquete.
        val ancho = a.ancho * 0.98f
        val top = a.cy - a.deAdulta(1f)
        val borde = Cosmeticos.bordeDeCasquete(a, 0.22f, 0.13f, 0.05f)
        // The bottom is set to top + 2·(borde − top), which puts the ellipse's vertical middle at
        // borde. For example, top = 100 and borde = 130 give a rectangle from 100 to 160, and the
        // drawn half ends at 130.
        caja.set(a.cx - ancho / 2f, top, a.cx + ancho / 2f, (borde - top) * 2f + top)
        pincel.style = Paint.Style.FILL
        pincel.color = color
        // A start angle of 180° with a 180° sweep runs clockwise from the left through the top to
        // the right. useCenter = true closes the arc through the middle, giving a filled half
        // ellipse.
        canvas.drawArc(caja, 180f, 180f, true, pincel)
    }

    /** Casquete rapado con una cresta de cinco puntas. */
    private fun mohicano(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // This call also sets pincel to FILL and fills caja, and the code below relies on both;
        // only the color is changed afterwards.
        casqueteDelCraneo(canvas, a, 0xFF33333C.toInt())
        pincel.color = 0xFF7C3FA8.toInt()
        // Spikes start deAdulta(1.5f) below the top of the dome, so their bases sit inside it.
        val base = caja.top + a.deAdulta(1.5f)
        val altos = floatArrayOf(6f, 11f, 14f, 11f, 7f)
        for (i in 0 until 5) {
            // Five spikes spaced deAdulta(3.2f) apart, with i − 2 running from −2 to 2. The middle
            // spike, the tallest at 14 in altos, is therefore at a.cx.
            val px = a.cx + (i - 2) * a.deAdulta(3.2f)
            camino.reset()
            camino.moveTo(px - a.deAdulta(1.9f), base)
            camino.lineTo(px, base - a.deAdulta(altos[i]))
            camino.lineTo(px + a.deAdulta(1.9f), base)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
    }

    /** Medio rapado: el lado de la mira más claro y un mechón largo del otro lado. */
    private fun medioRapado(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val mira = a.mira
        casqueteDelCraneo(canvas, a, 0xFF3A2E28.toInt())
        // Reuses caja from casqueteDelCraneo. The clip keeps only the half of the dome from a.cx
        // toward the mira side: right when mira > 0, otherwise left, including when mira is 0.
        // Redrawing the same arc inside the clip recolors that half.
        canvas.save()
        canvas.clipRect(if (mira > 0f) a.cx else caja.left, caja.top,
            if (mira > 0f) caja.right else a.cx, caja.bottom)
        pincel.color = 0xFF6A5B52.toInt()
        canvas.drawArc(caja, 180f, 180f, true, pincel)
        // restore removes the clip, so the lock drawn next is not confined to half the dome.
        canvas.restore()
        // mechón que cae hacia el lado opuesto a la mira
        val y = caja.top + caja.height() * 0.1f
        pincel.color = 0xFF3A2E28.toInt()
        camino.reset()
        camino.moveTo(a.cx - a.deAdulta(1f) * mira, y)
        // The lock is closed from two quads: the outer edge bows out through 0.5·a.ancho to a
        // point deAdulta(24f) lower, and the inner edge returns through 0.2·a.ancho to the start.
        camino.quadTo(a.cx - a.ancho * 0.5f * mira, y + a.deAdulta(10f),
            a.cx - a.ancho * 0.38f * mira, y + a.deAdulta(24f))
        camino.quadTo(a.cx - a.ancho * 0.2f * mira, y + a.deAdulta(14f),
            a.cx - a.deAdulta(1f) * mira, y)
        camino.close()
        canvas.drawPath(camino, pincel)
    }

    /** Vincha de franjas diagonales de colores, recortada con bordes redondeados. */
    private fun vinchaPrisma(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val y = a.cy - a.deAdulta(3f)
        val ancho = a.ancho * 0.7f
        val alto = a.deAdulta(4.2f)
        // save is called before clipPath so that the restore at the end undoes the rounded clip;
        // otherwise every later drawing on this canvas would stay clipped.
        canvas.save()
        caja.set(a.cx - ancho / 2f, y - alto / 2f, a.cx + ancho / 2f, y + alto / 2f)
        camino.reset()
        // camino first holds the clip outline. clipPath applies it immediately, so the path can
        // then be reset and reused for the stripes.
        camino.addRoundRect(caja, a.deAdulta(2f), a.deAdulta(2f), Path.Direction.CW)
        canvas.clipPath(camino)
        pincel.style = Paint.Style.FILL
        val colores = intArrayOf(0xFFE05C5C.toInt(), 0xFFE9A24B.toInt(), 0xFFEDD05A.toInt(),
            0xFF6BBE7A.toInt(), 0xFF5A8FD6.toInt(), 0xFF9B6BD1.toInt())
        // Each of the six stripes is ancho / 6 wide at its bottom. Its top is shifted right by
        // alto, which slants it.
        val franja = ancho / 6
        for (i in 0 until 6) {
            pincel.color = colores[i]
            camino.reset()
            val x0 = a.cx - ancho / 2f + i * franja
            // The stripe quads run from y + alto to y − alto, twice the band's own height of
            // alto/2 each way, so the clip trims them to the band.
            camino.moveTo(x0, y + alto)
            camino.lineTo(x0 + franja, y + alto)
            camino.lineTo(x0 + franja + alto, y - alto)
            camino.lineTo(x0 + alto, y - alto)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
        canvas.restore()
    }

    /** Sombrero de sol: ala curva, copa y cinta con moño al costado. */
    private fun sombreroDeSol(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val y = a.cy - a.deAdulta(4f)
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFEBD8A8.toInt()
        camino.reset()
        // The brim is a lens between ±0.66·a.ancho: the first quad bows down toward y +
        // deAdulta(6f), and the return quad bows up toward y − deAdulta(4f).
        camino.moveTo(a.cx - a.ancho * 0.66f, y)
        camino.quadTo(a.cx, y + a.deAdulta(6f), a.cx + a.ancho * 0.66f, y)
        camino.quadTo(a.cx, y - a.deAdulta(4f), a.cx - a.ancho * 0.66f, y)
        camino.close()
        canvas.drawPath(camino, pincel)
        // copa
        pincel.color = 0xFFF3E6C4.toInt()
        // The crown spans 0.24·a.ancho to each side and lies entirely above y, over the brim's
        // upper bulge.
        caja.set(a.cx - a.ancho * 0.24f, y - a.deAdulta(9f), a.cx + a.ancho * 0.24f, y)
        canvas.drawRoundRect(caja, a.deAdulta(4f), a.deAdulta(4f), pincel)
        // cinta + moño
        pincel.color = 0xFFE79BB4.toInt()
        caja.set(a.cx - a.ancho * 0.25f, y - a.deAdulta(4f),
            a.cx + a.ancho * 0.25f, y - a.deAdulta(1.4f))
        canvas.drawRect(caja, pincel)
        // The bow is always at the right end of the band, a.cx + 0.24·a.ancho; it does not follow
        // a.mira.
        canvas.drawCircle(a.cx + a.ancho * 0.24f, y - a.deAdulta(2.6f), a.deAdulta(2.4f), pincel)
    }

    /**
     * Tutú: corpiño ajustado arriba y tres volados que se abren hacia abajo.
     */
    private fun tutu(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val abajo = Cosmeticos.torsoAbajoDe(a)
        val alto = abajo - top
        // The waist is at 40% of the torso height. The bodice fills from top to the waist, and the
        // ruffles start there.
        val cinturaY = top + 0.40f * alto

        pincel.style = Paint.Style.FILL

        // Corpiño
        pincel.color = 0xFFD98BB8.toInt()   // rosa fuerte
        caja.set(a.cx - a.ancho * 0.28f, top, a.cx + a.ancho * 0.28f, cinturaY)
        canvas.drawRoundRect(caja, a.u * 3f, a.u * 3f, pincel)

        // 3 volados que se expanden hacia abajo (tutu)
        for (i in 0 until 3) {
            // Ruffle half-widths are 0.44, 0.55 and 0.66·a.ancho. Each ruffle is 0.22·alto tall
            // but starts only 0.11·alto below the previous one, so they overlap by half and each
            // wider one covers the bottom of the one above. The last ruffle ends at 0.40 + 0.22 +
            // 0.22 = 0.84 of the torso height.
            val f = 0.44f + i * 0.11f
            pincel.color = if (i % 2 == 0) 0xFFF7CFE4.toInt() else 0xFFFDE7F1.toInt()
            caja.set(a.cx - a.ancho * f, cinturaY + i * (alto * 0.11f),
                a.cx + a.ancho * f, cinturaY + i * (alto * 0.11f) + alto * 0.22f)
            canvas.drawRoundRect(caja, alto * 0.11f, alto * 0.11f, pincel)
        }
    }

    /**
     * Vestido largo elegante: entallado arriba y bien acampanado hacia abajo,
     * con faja y, de frente, tres punticos decorativos.
     */
    private fun vestidoDeGala(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val abajo = Cosmeticos.torsoAbajoDe(a)
        val alto = abajo - top

        pincel.style = Paint.Style.FILL

        // Cuerpo del vestido (de cintura estrecha a base ancha)
        pincel.color = 0xFF5B2D6E.toInt()   // violeta profundo
        camino.reset()
        // Trapezoid that is 0.26·a.ancho per side at the top and 0.58 at the bottom, so the skirt
        // is more than twice as wide as the bodice.
        camino.moveTo(a.cx - a.ancho * 0.26f, top)
        camino.lineTo(a.cx + a.ancho * 0.26f, top)
        camino.lineTo(a.cx + a.ancho * 0.58f, abajo)
        camino.lineTo(a.cx - a.ancho * 0.58f, abajo)
        camino.close()
        canvas.drawPath(camino, pincel)

        // Faja
        pincel.color = 0xFF7C4392.toInt()
        // The sash runs from 34% to 45% of the height. It is drawn over the dress and is slightly
        // wider (0.29) than the dress's top edge.
        caja.set(a.cx - a.ancho * 0.29f, top + 0.34f * alto,
            a.cx + a.ancho * 0.29f, top + 0.45f * alto)
        canvas.drawRoundRect(caja, a.deAdulta(2f), a.deAdulta(2f), pincel)

        // Pedrería en punticos (solo de frente)
        if (!a.deEspaldas) {
            pincel.color = 0xFFF6E4A8.toInt()
            for ((dx, dy) in listOf(-0.16f to 0.60f, 0.20f to 0.72f, -0.02f to 0.86f)) {
                canvas.drawCircle(a.cx + a.ancho * dx, top + dy * alto, a.deAdulta(1.5f), pincel)
            }
        }
    }

    /**
     * Smoking clásico con solapas y moño.
     * De frente: solapas en V + camisa blanca + moño y botones.
     * De espaldas: solo el saco negro.
     */
    private fun smoking(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val abajo = Cosmeticos.torsoAbajoDe(a)
        val alto = abajo - top

        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF23252C.toInt()   // negro
        // The jacket is drawn in both views. Its corner radii differ slightly between x
        // (0.20·a.ancho) and y (0.18).
        caja.set(a.cx - a.ancho * 0.46f, top, a.cx + a.ancho * 0.46f, abajo)
        canvas.drawRoundRect(caja, a.ancho * 0.20f, a.ancho * 0.18f, pincel)

        if (!a.deEspaldas) {
            // Camisa blanca (V central)
            pincel.color = 0xFFF0F1F4.toInt()
            camino.reset()
            camino.moveTo(a.cx - a.ancho * 0.17f, top)
            camino.lineTo(a.cx + a.ancho * 0.17f, top)
            // The shirt V ends at 52% of the height. Each lapel triangle runs from the collar line
            // down to 56%, with its inner edge running from 0.18 to 0.06·a.ancho, just outside the
            // V's edge.
            camino.lineTo(a.cx, top + 0.52f * alto)
            camino.close()
            canvas.drawPath(camino, pincel)

            // Solapas
            pincel.color = 0xFF3B3E48.toInt()
            for (lado in intArrayOf(-1, 1)) {
                camino.reset()
                camino.moveTo(a.cx + lado * a.ancho * 0.18f, top)
                camino.lineTo(a.cx + lado * a.ancho * 0.40f, top)
                camino.lineTo(a.cx + lado * a.ancho * 0.06f, top + 0.56f * alto)
                camino.close()
                canvas.drawPath(camino, pincel)
            }

            // Moño
            pincel.color = 0xFF14161B.toInt()
            caja.set(a.cx - a.deAdulta(3.2f), top + 0.05f * alto,
                a.cx + a.deAdulta(3.2f), top + 0.05f * alto + a.deAdulta(3f))
            canvas.drawRoundRect(caja, a.deAdulta(1.2f), a.deAdulta(1.2f), pincel)
            // Botones
            for (i in 0 until 2) {
                // The buttons reuse the bow's color because pincel is not changed between them.
                // They sit at 62% and 78% of the height.
                canvas.drawCircle(a.cx, top + (0.62f + i * 0.16f) * alto,
                    a.deAdulta(1.3f), pincel)
            }
        }
    }

    /** Bufanda prisma de 6 franjas con flecos que ondean. */
    private fun bufandaPrisma(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val y = a.cy
        val ancho = a.ancho * 0.68f
        pincel.style = Paint.Style.FILL
        val colores = intArrayOf(0xFFE05C5C.toInt(), 0xFFE9A24B.toInt(), 0xFFEDD05A.toInt(),
            0xFF6BBE7A.toInt(), 0xFF5A8FD6.toInt(), 0xFF9B6BD1.toInt())
        // ondea con el tiempo y se corre con el arrastre
        val ondear = Math.sin((a.elapsed * 1.6f).toDouble()).toFloat() *
            a.deAdulta(2.4f) - a.arrastre * 1.6f
        // cuerpo prismático de 6 franjas + flecos solo de frente
        val yf = y + a.deAdulta(1f)
        val banda = a.deAdulta(6.4f)
        val fleco = a.deAdulta(15f)
        val franja = ancho / 6f
        for (i in 0 until 6) {
            pincel.color = colores[i]
            caja.set(a.cx - ancho / 2f + franja * i, yf,
                a.cx - ancho / 2f + franja * (i + 1), yf + banda)
            canvas.drawRect(caja, pincel)
            if (!a.deEspaldas) {
                val lado = ancho * 0.38f
                val x0 = a.cx - a.mira * ancho * 0.26f - lado / 2f
                val fw = lado / 6f
                camino.reset()
                camino.moveTo(x0 + i * fw, yf + banda)
                camino.lineTo(x0 + (i + 1) * fw, yf + banda)
                camino.lineTo(x0 + (i + 1) * fw + ondear, yf + banda + fleco)
                camino.lineTo(x0 + i * fw + ondear, yf + banda + fleco)
                camino.close()
                canvas.drawPath(camino, pincel)
            }
        }
    }

    /** Pajarita sobre el borde del cuello; de espaldas no se dibuja. */
    private fun pajarita(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // se posa sobre la base del cuello, un toque más abajo
        val y = a.cy + a.ancho * 0.04f
        // Both half-extents are 0.20·a.ancho. They are computed before the back-view check, which
        // returns without drawing anything.
        val w = a.ancho * 0.20f; val h = a.ancho * 0.20f
        if (a.deEspaldas) return
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFEDF0F5.toInt()
        // The light triangles are drawn before the dark wings and knot, so those cover the
        // triangles' middle.
        for (lado in intArrayOf(-1, 1)) {
            camino.reset()
            camino.moveTo(a.cx, y - h * 0.9f)
            camino.lineTo(a.cx + lado * a.ancho * 0.30f, y - h * 0.5f)
            camino.lineTo(a.cx + lado * a.ancho * 0.09f, y + h * 1.5f)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
        pincel.color = 0xFF2C2F38.toInt()
        for (lado in intArrayOf(-1, 1)) {
            camino.reset()
            // Each dark wing is a triangle pointing inward from a vertical edge at ±w to a tip at
            // ±0.03·a.ancho, spanning 0.72h above and below y.
            camino.moveTo(a.cx + lado * a.ancho * 0.03f, y)
            camino.lineTo(a.cx + lado * w, y - h * 0.72f)
            camino.lineTo(a.cx + lado * w, y + h * 0.72f)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
        pincel.color = 0xFF15171C.toInt()   // nudo
        // The knot is drawn last and is about 0.09·a.ancho wide, covering the two wing tips near
        // a.cx.
        caja.set(a.cx - a.ancho * 0.045f, y - h * 0.48f, a.cx + a.ancho * 0.045f, y + h * 0.48f)
        canvas.drawRoundRect(caja, a.deAdulta(0.8f), a.deAdulta(0.8f), pincel)
    }

    /** Collar de perlas en curva con un dije al frente. */
    private fun collarDePerlas(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val y = a.cy - a.deAdulta(1f)
        val ancho = a.ancho * 0.86f
        pincel.style = Paint.Style.FILL
        // Nine beads at t = i/8. c = 2t − 1 runs from −1 to 1, so 1 − c² lowers the middle bead (i
        // = 4) by the full deAdulta(3.2f) and leaves the two ends at y. Because canvas y grows
        // downward, this makes the strand sag.
        for (i in 0 until 9) {
            val t = i / 8f
            val px = a.cx - ancho / 2f + ancho * t
            val c = t * 2f - 1f
            pincel.color = 0xFFF3EDE0.toInt()
            canvas.drawCircle(px, a.deAdulta(3.2f) * (1f - c * c) + y, a.deAdulta(3.2f), pincel)
        }
        // In back view the beads are still drawn; only the pendant is skipped.
        if (a.deEspaldas) return
        // dije
        pincel.color = 0xFFD9C98A.toInt()
        canvas.drawCircle(a.cx, y + a.deAdulta(5.6f), a.deAdulta(2.2f), pincel)
        pincel.color = 0xFFF6E4A8.toInt()
        canvas.drawCircle(a.cx - a.deAdulta(0.7f), y + a.deAdulta(4.9f), a.deAdulta(0.8f), pincel)
    }

    /** Gargantilla ajustada con una gota colgando al frente. */
    private fun gargantilla(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val y = a.cy - a.deAdulta(1.5f)
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF2E1F33.toInt()
        caja.set(a.cx - a.ancho * 0.26f, y, a.cx + a.ancho * 0.26f, y + a.deAdulta(2.6f))
        canvas.drawRoundRect(caja, a.deAdulta(1.2f), a.deAdulta(1.2f), pincel)
        if (a.deEspaldas) return
        pincel.color = 0xFFCBA8D8.toInt()
        camino.reset()
        // The drop is built from two quads running from y + deAdulta(2.4f) down to y +
        // deAdulta(7.4f), bowing out ±deAdulta(2.2f). Its top starts just above the band's bottom
        // edge at deAdulta(2.6f).
        camino.moveTo(a.cx, y + a.deAdulta(2.4f))
        camino.quadTo(a.cx + a.deAdulta(2.2f), y + a.deAdulta(5f), a.cx, y + a.deAdulta(7.4f))
        camino.quadTo(a.cx - a.deAdulta(2.2f), y + a.deAdulta(5f), a.cx, y + a.deAdulta(2.4f))
        camino.close()
        canvas.drawPath(camino, pincel)
    }

    /** Collar de flores sobre un cordón curvo; las del medio más grandes. */
    private fun collarDeFlores(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val y = a.cy - a.deAdulta(0.5f)
        val ancho = a.ancho * 0.86f
        trazo.color = 0xFF4E7A46.toInt()
        trazo.strokeWidth = a.deAdulta(2.2f)
        camino.reset()
        camino.moveTo(a.cx - ancho / 2f, y)
        // The cord is a quad with both endpoints at y and its control point at y + deAdulta(9.5f).
        camino.quadTo(a.cx, y + a.deAdulta(9.5f), a.cx + ancho / 2f, y)
        canvas.drawPath(camino, trazo)
        val colores = intArrayOf(0xFFFF7A59.toInt(), 0xFFFFD166.toInt(), 0xFFFFF3E2.toInt(),
            0xFFFF9BB3.toInt(), 0xFFFFF3E2.toInt(), 0xFFFFD166.toInt(), 0xFFFF7A59.toInt())
        pincel.style = Paint.Style.FILL
        for (i in 0 until 7) {
            val t = i / (7 - 1f)
            val px = a.cx - ancho / 2f + ancho * t
            val dosT = t * 2f
            // This is the cord's own quadratic Bézier: y rises by 2t(1 − t) times the control
            // offset, and x is linear in t because the control x is the midpoint. So every flower
            // sits exactly on the cord; at t = 0.5 it drops by half of deAdulta(9.5f).
            val py = a.deAdulta(9.5f) * ((1f - t) * dosT) + y
            // The radius factor is 0.72 at the two ends and rises linearly to 1.0 at the middle
            // flower (dosT = 1), so the center flowers are the largest.
            val r = a.deAdulta(2.7f) * ((1f - Math.abs(dosT - 1f)) * 0.28f + 0.72f)
            pincel.color = colores[i]
            for (k in 0 until 5) {
                // Petals are 72° apart, and the ring is rotated a further 17° for each flower, so
                // each flower's petals sit at a different angle.
                val ag = Math.toRadians(k * 72.0 + i * 17.0)
                canvas.drawCircle((Math.cos(ag) * r * 0.62f).toFloat() + px,
                    (Math.sin(ag) * r * 0.62f).toFloat() + py, 0.58f * r, pincel)
            }
            // The center is drawn after the petals so it covers their inner overlap.
            pincel.color = 0xFFE8B33A.toInt()
            canvas.drawCircle(px, py, r * 0.34f, pincel)
        }
    }

    /** Vestido de flores con volante y estampado floral (solo visible de frente). */
    private fun vestidoDeFlores(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val abajo = Cosmeticos.torsoAbajoDe(a)
        val alto = abajo - top
        pincel.style = Paint.Style.FILL
        // cuerpo del vestido: trapecio que se abre hacia abajo
        pincel.color = 0xFFE79BB4.toInt()   // rosa
        // Trapezoid that is 0.30·a.ancho per side at the top and 0.54 at the hem.
        camino.reset()
        camino.moveTo(a.cx - a.ancho * 0.30f, top)
        camino.lineTo(a.cx + a.ancho * 0.30f, top)
        camino.lineTo(a.cx + a.ancho * 0.54f, abajo)
        camino.lineTo(a.cx - a.ancho * 0.54f, abajo)
        camino.close()
        canvas.drawPath(camino, pincel)
        // volante inferior
        pincel.color = 0xFFF6C9D8.toInt()
        // The frill covers the bottom 16% of the height and is slightly wider (0.55) than the hem,
        // so it hides the hem's corners.
        caja.set(a.cx - a.ancho * 0.55f, abajo - alto * 0.16f,
            a.cx + a.ancho * 0.55f, abajo)
        canvas.drawRoundRect(caja, a.deAdulta(2f), a.deAdulta(2f), pincel)
        // florcita sets its own style and colors, so pincel needs no setup for the flowers.
        if (!a.deEspaldas) {
            // flores del estampado
            for ((dx, dy, r) in listOf(Triple(-0.20f, 0.40f, 2.2f),
                    Triple(0.24f, 0.58f, 1.9f), Triple(0.0f, 0.76f, 2.4f))) {
                florcita(canvas, a.cx + a.ancho * dx, top + dy * alto,
                    a.deAdulta(r))
            }
        }
    }

    /** Flor de 5 pétalos con parte central. */
    private fun florcita(canvas: Canvas, x: Float, y: Float, r: Float) {
        // Overwrites pincel's style and color and leaves it holding the center color, so callers
        // must set pincel again before their next fill.
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFFFF3F7.toInt()
        for (i in 0 until 5) {
            // Petal centers lie on a circle of radius r at 0°, 72° and so on up to 288°. Adjacent
            // centers are about 1.18r apart, which is less than the 1.32r sum of two petal radii,
            // so neighboring petals overlap; the 0.62r center covers their inner parts.
            val ag = i * 72.0 * Math.PI / 180.0
            canvas.drawCircle((Math.cos(ag) * r).toFloat() + x,
                (Math.sin(ag) * r).toFloat() + y, r * 0.66f, pincel)
        }
        pincel.color = 0xFFF2C14E.toInt()
        canvas.drawCircle(x, y, r * 0.62f, pincel)
    }

    /** Pollera tableada: blusa arriba, cinturón y tablas de dos tonos que se abren. */
    private fun polleraTableada(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val abajo = Cosmeticos.torsoAbajoDe(a)
        // The waist is at 44% of the torso height.
        val cinturaY = (abajo - top) * 0.44f + top
        pincel.style = Paint.Style.FILL
        // blusa
        pincel.color = 0xFFE8E4DC.toInt()
        caja.set(a.cx - a.ancho * 0.3f, top, a.cx + a.ancho * 0.3f, cinturaY)
        canvas.drawRoundRect(caja, a.deAdulta(3f), a.deAdulta(3f), pincel)
        // cinturón
        pincel.color = 0xFF3E4A66.toInt()
        // The belt straddles the waist, from deAdulta(1.6f) above it to deAdulta(2f) below.
        caja.set(a.cx - a.ancho * 0.34f, cinturaY - a.deAdulta(1.6f),
            a.cx + a.ancho * 0.34f, cinturaY + a.deAdulta(2f))
        canvas.drawRect(caja, pincel)
        // tablas
        for (i in 0 until 6) {
            pincel.color = if (i % 2 == 0) 0xFF4C5B7D.toInt() else 0xFF5D6E94.toInt()
            // t0 and t1 map pleat i onto [−1, 1] in steps of 1/3; pleat 0 covers −1 to −2/3.
            // Scaled by 0.32·a.ancho at the top and 0.54 at the hem, the six pleats fan out and
            // together span the whole skirt.
            val t0 = i / 6f * 2f - 1f
            val t1 = (i + 1) / 6f * 2f - 1f
            camino.reset()
            // Pleats start deAdulta(1.5f) below the waist. They are drawn after the belt, so they
            // cover any part of it they overlap.
            camino.moveTo(a.cx + a.ancho * 0.32f * t0, cinturaY + a.deAdulta(1.5f))
            camino.lineTo(a.cx + a.ancho * 0.32f * t1, cinturaY + a.deAdulta(1.5f))
            camino.lineTo(a.cx + a.ancho * 0.54f * t1, abajo)
            camino.lineTo(a.cx + a.ancho * 0.54f * t0, abajo)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
    }

    /** Capa de 6 franjas de colores que cae detrás. */
    private fun capaPrisma(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // top works out to a.ojosY + 0.05·(a.cy − a.ojosY): 5% of the way from the eye line toward
        // a.cy.
        val cuelloY = a.cy - a.ojosY           // distancia de los ojos al cuello
        val top = a.cy - cuelloY * 0.95f       // casi a la altura de los ojos
        // The hem is measured from a.cy in units of a.ancho, so the cape's length does not depend
        // on a.ojosY.
        val abajo = a.cy + a.ancho * 0.85f
        // ondea con el tiempo y se corre con el arrastre
        val vuelo = Math.sin((a.elapsed * 1.2f).toDouble()).toFloat() *
            a.deAdulta(2f) - a.arrastre * 2f
        val colores = intArrayOf(0xFFE05C5C.toInt(), 0xFFE9A24B.toInt(), 0xFFEDD05A.toInt(),
            0xFF6BBE7A.toInt(), 0xFF5A8FD6.toInt(), 0xFF9B6BD1.toInt())
        pincel.style = Paint.Style.FILL
        // With half = 3, t0 = (i − 3)/3 gives −1, −2/3, … 2/3, and t1 ends at 1. The six stripes
        // therefore tile ±0.38·a.ancho at the top and ±1.20·a.ancho at the hem.
        val half = 3f
        for (i in 0 until 6) {
            pincel.color = colores[i]
            val t0 = (i - half) / half; val t1 = ((i + 1) - half) / half
            camino.reset()
            camino.moveTo(a.cx + a.ancho * 0.38f * t0, top)
            camino.lineTo(a.cx + a.ancho * 0.38f * t1, top)
            // Only the bottom corners get vuelo, a sine of a.elapsed minus twice a.arrastre, so
            // the cape stays fixed at the top and sways at the hem.
            camino.lineTo(a.cx + a.ancho * 1.20f * t1 + vuelo, abajo)
            camino.lineTo(a.cx + a.ancho * 1.20f * t0 + vuelo, abajo)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
    }

    /** Alas de hada: dos pares translúcidos que aletean, con nervaduras. */
    private fun alasDeHada(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // The wings hinge at y. aleteo is a sine of a.elapsed with amplitude deAdulta(3f).
        val y = a.cy - a.deAdulta(5f)
        val aleteo = Math.sin((a.elapsed * 2.2f).toDouble()).toFloat() * a.deAdulta(3f)
        pincel.style = Paint.Style.FILL
        for (lado in intArrayOf(-1, 1)) {
            // Two Quad entries per side, drawn in order: an outer upper wing (reach 0.98·a.ancho,
            // tip at −22) and a shorter lower wing (reach 0.66, tip at −2). The lower wing is
            // drawn second, so it lies over the upper one.
            for (q in listOf(Quad(0.98f, -22f, 4f, 0xFF8FD8E8.toInt()),
                    Quad(0.66f, -2f, 16f, 0xFFB9E6F0.toInt()))) {
                val dx = a.ancho * q.alcance * lado
                // The flap is scaled by reach, so the tips move in proportion: when the sine is 1,
                // the outer tip rises 0.98 and the inner tip 0.66 of deAdulta(3f).
                val punta = a.deAdulta(q.altoDePunta) + y - q.alcance * aleteo
                val caida = a.deAdulta(q.caida) + y
                // Keeps the RGB of q.color and replaces its alpha with 0xD8 (216 of 255), so every
                // wing has the same translucency.
                pincel.color = (q.color and 0xFFFFFF) or 0xD8000000.toInt()
                camino.reset()
                camino.moveTo(a.cx, y)
                // The upper edge is a cubic from the hinge out to the tip. The second cubic
                // returns through the caida level back to the hinge.
                camino.cubicTo(a.cx + 0.35f * dx, punta - a.deAdulta(6f),
                    a.cx + 0.85f * dx, punta - a.deAdulta(2f), a.cx + dx, punta)
                camino.cubicTo(a.cx + 0.8f * dx, caida,
                    a.cx + 0.4f * dx, caida + a.deAdulta(2f), a.cx, y)
                camino.close()
                canvas.drawPath(camino, pincel)
                // nervaduras
                trazo.color = 0xAAFFFFFF.toInt()
                trazo.strokeWidth = a.deAdulta(1.1f)
                canvas.drawLine(a.cx, y, a.cx + 0.86f * dx, punta + a.deAdulta(2f), trazo)
                canvas.drawLine(a.cx, y, a.cx + dx * 0.62f, caida - a.deAdulta(2f), trazo)
            }
        }
    }

    /** Ramo de flores a un costado, del lado opuesto a la mira. */
    private fun ramoDeFlores(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // −a.mira puts the bouquet on the side opposite the sign of a.mira, 0.8·a.ancho from a.cx.
        val fx = a.cx - a.mira * a.ancho * 0.8f
        val fy = a.cy + a.ancho * 0.30f
        val r = a.ancho * 0.30f                // cabeza del ramo
        // tallos verdes en abanico
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF4C7A3A.toInt()
        trazo.strokeWidth = a.ancho * 0.045f
        for (i in -1..1) {
            // Three stems share a base at fy + 0.62r and fan out to x offsets of −0.46r, 0 and
            // 0.46r at fy − 0.52r.
            canvas.drawLine(fx, fy + r * 0.62f, fx + i * r * 0.46f, fy - r * 0.52f, trazo)
        }
        // flores desparramadas
        pincel.style = Paint.Style.FILL
        // F is a local class holding offsets in units of r plus a color. The list is built again
        // on every call.
        data class F(val dx: Float, val dy: Float, val color: Int)
        val flores = listOf(
            F(-0.52f, -0.34f, 0xFFE4677E.toInt()), F(0.0f, -0.62f, 0xFFF2C14E.toInt()),
            F(0.52f, -0.34f, 0xFFCB7BD1.toInt()), F(-0.26f, -0.02f, 0xFFEF8B5C.toInt()),
            F(0.26f, -0.02f, 0xFFF0F0E2.toInt())
        )
        for (f in flores) {
            val px = fx + f.dx * r; val py = fy + f.dy * r
            pincel.color = f.color
            canvas.drawCircle(px, py, a.ancho * 0.105f, pincel)
            pincel.color = 0xFFFBE9A8.toInt()   // centro
            canvas.drawCircle(px, py, a.ancho * 0.038f, pincel)
        }
        // moñito del lazo en el cuello del ramo
        pincel.color = 0xFFD4547A.toInt()
        // The bow is drawn last. It spans fy + 0.44r to 0.78r, which covers the stems' shared base
        // at 0.62r.
        caja.set(fx - a.ancho * 0.09f, fy + r * 0.44f, fx + a.ancho * 0.09f, fy + r * 0.78f)
        canvas.drawRoundRect(caja, a.ancho * 0.03f, a.ancho * 0.03f, pincel)
    }

    /** Canasta de mimbre con asa y frutas, del lado opuesto a la mira. */
    private fun canasta(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // lado = −a.mira puts the basket on the side opposite the sign of a.mira.
        val lado = -a.mira
        val cx = a.cx + a.ancho * 0.82f * lado
        val cy = a.cy + a.ancho * 0.30f
        val w = a.ancho * 0.30f
        val h = a.ancho * 0.26f
        // asa
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF9A6B3A.toInt()
        trazo.strokeWidth = a.ancho * 0.05f
        camino.reset()
        camino.moveTo(cx - 0.72f * w, cy - 0.6f * h)
        // The handle is a quad arching up to a control point 2.1h above cy, between the two rim
        // corners at ±0.72w.
        camino.quadTo(cx, cy - 2.1f * h, cx + 0.72f * w, cy - 0.6f * h)
        canvas.drawPath(camino, trazo)
        // frutas asomando
        pincel.style = Paint.Style.FILL
        // The fruits are drawn before the basket body, so the body hides their lower parts and
        // they appear to sit inside it.
        pincel.color = 0xFFD2503F.toInt()
        canvas.drawCircle(cx - 0.36f * w, cy - h * 0.66f, a.ancho * 0.095f, pincel)
        pincel.color = 0xFFE8A33C.toInt()
        canvas.drawCircle(cx + w * 0.34f, cy - 0.62f * h, a.ancho * 0.085f, pincel)
        pincel.color = 0xFF6FA84B.toInt()
        canvas.drawCircle(cx, cy - 0.82f * h, a.ancho * 0.075f, pincel)
        // cesto
        pincel.color = 0xFFB9853F.toInt()
        // boca is the rim line at cy − 0.52h. The body tapers from ±w at the rim to ±0.66w at cy +
        // h, a height of 1.52h.
        val boca = cy - 0.52f * h
        camino.reset()
        camino.moveTo(cx - w, boca)
        camino.lineTo(cx + w, boca)
        camino.lineTo(cx + 0.66f * w, cy + h)
        camino.quadTo(cx, cy + 1.18f * h, cx - 0.66f * w, cy + h)
        camino.close()
        canvas.drawPath(camino, pincel)
        // trenzado
        trazo.color = 0xFF8E6229.toInt()
        trazo.strokeWidth = a.ancho * 0.035f
        for (i in 1 until 3) {
            val t = i / 3f
            // The weave lines at t = 1/3 and 2/3 follow that taper: half-width (1 − 0.34t)·w at y
            // = boca + 1.52h·t. That gives ±0.887w at boca + 0.507h and ±0.773w at boca + 1.013h,
            // so each line ends on the basket's sides.
            val mw = (1f - t * 0.34f) * w
            val ly = 1.52f * h * t + boca
            canvas.drawLine(cx - mw, ly, cx + mw, ly, trazo)
        }
        // borde
        trazo.color = 0xFFD9A968.toInt()
        trazo.strokeWidth = a.ancho * 0.055f
        // The rim is stroked last so it covers the body's top edge and the ends of the handle.
        canvas.drawLine(cx - w, boca, cx + w, boca, trazo)
    }

    /** Mate con bombilla, del lado opuesto a la mira. */
    private fun mate(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // lado = −a.mira puts the mate on the side opposite the sign of a.mira.
        val lado = -a.mira
        val cx = a.cx + a.ancho * 0.84f * lado
        val cy = a.cy + a.ancho * 0.26f
        val r = a.ancho * 0.26f
        // bombilla
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFFC9CEDA.toInt()
        trazo.strokeWidth = a.ancho * 0.07f
        // The straw's tip (bx, by) leans toward lado, 1.15r sideways and 1.7r up. Its other end
        // starts inside the gourd, which is drawn afterwards and hides it.
        val bx = cx + 1.15f * r * lado
        val by = cy - 1.7f * r
        canvas.drawLine(cx - 0.3f * r * lado, cy - 0.1f * r, bx, by, trazo)
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFE3E7EF.toInt()
        canvas.drawCircle(bx, by, a.ancho * 0.055f, pincel)
        // calabaza
        pincel.color = 0xFF6B4A2A.toInt()
        canvas.drawCircle(cx, cy, r, pincel)
        // boca y yerba
        pincel.color = 0xFF5A3D22.toInt()
        val bocaIzq = cx - 0.92f * r
        val bocaArriba = cy - 1.06f * r
        val bocaDer = cx + 0.92f * r
        val bocaAbajo = cy - 0.3f * r
        // The mouth bounds are kept in named values because the herb oval overwrites caja, and the
        // same rectangle is needed again for the ring outline at the end.
        caja.set(bocaIzq, bocaArriba, bocaDer, bocaAbajo)
        canvas.drawOval(caja, pincel)
        pincel.color = 0xFF5E7A3A.toInt()
        caja.set(cx - 0.66f * r, cy - 0.98f * r, cx + 0.66f * r, cy - r * 0.52f)
        canvas.drawOval(caja, pincel)
        // virola
        trazo.color = 0xFFD7DCE6.toInt()
        trazo.strokeWidth = a.ancho * 0.05f
        caja.set(bocaIzq, bocaArriba, bocaDer, bocaAbajo)
        canvas.drawOval(caja, trazo)
    }

    /** Cartera con correa al hombro, del lado opuesto a la mira. */
    private fun cartera(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // lado = −a.mira puts the bag on the side opposite the sign of a.mira.
        val lado = -a.mira
        val cx = a.cx + a.ancho * 0.86f * lado
        val cy = a.cy + a.ancho * 0.30f
        val w = a.ancho * 0.28f
        val h = a.ancho * 0.24f
        // correa
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF6B4A2F.toInt()
        trazo.strokeWidth = a.ancho * 0.06f
        camino.reset()
        // The strap starts on the far shoulder (−lado·0.3·a.ancho, high above a.cy) and curves to
        // the middle of the bag's top edge at cy − h.
        camino.moveTo(a.cx - a.ancho * 0.3f * lado, a.cy - a.ancho * 0.34f)
        camino.quadTo(a.cx + a.ancho * 0.2f * lado, a.cy - a.ancho * 0.04f, cx, cy - h)
        canvas.drawPath(camino, trazo)
        // cuerpo y solapa
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFB05A78.toInt()
        caja.set(cx - w, cy - h, cx + w, cy + h)
        val radio = 0.28f * w
        canvas.drawRoundRect(caja, radio, radio, pincel)
        pincel.color = 0xFF8E4460.toInt()
        // The flap repeats the body's top with its bottom edge at cy − 0.1h. The clasp at cy −
        // 0.02h straddles that edge.
        caja.set(cx - w, cy - h, cx + w, cy - 0.1f * h)
        canvas.drawRoundRect(caja, radio, radio, pincel)
        // broche
        pincel.color = 0xFFE0C169.toInt()
        canvas.drawCircle(cx, cy - h * 0.02f, w * 0.22f, pincel)
    }

    /** Sombrilla de gajos alternados, alzada del lado de la mira. */
    private fun sombrilla(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // Unlike canasta, mate and cartera, the parasol goes on the mira side (+a.mira).
        val mira = a.mira
        val x = a.cx + a.ancho * 0.88f * mira
        val top = a.cy - a.deAdulta(58f)
        val radio = a.deAdulta(26f)
        val alto = a.deAdulta(15f)
        val bordeBase = top + alto
        // borde de la tela: más bajo en el centro
        fun borde(t: Float) = bordeBase + alto * 0.4f * (1f - t * t)
        // bastón
        trazo.color = 0xFF8A6238.toInt()
        trazo.strokeWidth = a.deAdulta(2.4f)
        // The stick is drawn before the canopy, so the gores cover its upper part.
        canvas.drawLine(x, top, x, a.cy + a.deAdulta(16f), trazo)
        pincel.style = Paint.Style.FILL
        for (i in 0 until 5) {
            pincel.color = if (i % 2 == 0) 0xFFF2A7C3.toInt() else 0xFFFBD3E2.toInt()
            // Five gores across t in [−1, 1], in steps of 0.4. borde(t) = bordeBase + 0.4·alto·(1
            // − t²), so the edge is deepest in the middle (0.4·alto lower at t = 0) and at
            // bordeBase at t = ±1.
            val t0 = i / 5f * 2f - 1f
            val t1 = (i + 1) / 5f * 2f - 1f
            val controlY = 0.3f * alto + top
            camino.reset()
            camino.moveTo(x, top)
            // Each gore runs from the tip down a quad to its two edge corners and back up.
            // Neighbors share their side curves, so the gores meet without gaps.
            camino.quadTo(radio * t0 * 0.5f + x, controlY, radio * t0 + x, borde(t0))
            camino.lineTo(x + radio * t1, borde(t1))
            camino.quadTo(radio * t1 * 0.5f + x, controlY, x, top)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
        // puntera
        pincel.color = 0xFFE0C169.toInt()
        canvas.drawCircle(x, top - a.deAdulta(1.8f), a.deAdulta(2.2f), pincel)
    }

    /**
     * Tabla de surf en diagonal detrás del cuerpo: cuerpo de dos curvas,
     * banda de color, contorno y quilla.
     */
    private fun tablaDeSurf(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // punta arriba del lado de la mira, cola abajo del otro lado
        val ax = a.cx + a.mira * a.ancho * 1.00f; val ay = a.cy - a.ancho * 1.45f
        // The tip (ax, ay) is on the mira side, high above a.cy, and the tail (bx, by) mirrors it
        // across a.cx, lower down.
        val bx = a.cx - a.mira * a.ancho * 1.00f; val by = a.cy + a.ancho * 0.95f
        pincel.style = Paint.Style.FILL
        // media anchura de la tabla
        val half = a.ancho * 0.38f
        // (mx, my) is the midpoint of the axis from tip to tail. Both side curves bend away from
        // it.
        val mx = (ax + bx) / 2f; val my = (ay + by) / 2f
        // ejes perpendicular/paralela a la tabla
        val dx = bx - ax; val dy = by - ay
        // Clamped to at least 1 so the divisions below cannot divide by zero.
        val len = (Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()).coerceAtLeast(1f)
        // (px, py) is the direction perpendicular to the board axis, scaled to length half.
        val px = -dy / len * half; val py = dx / len * half
        camino.reset()
        camino.moveTo(ax, ay)
        // Each side is a quad through mid ± 2·(px, py). A quad's midpoint lies halfway between its
        // chord and its control point, so the board's widest point is exactly half from the axis
        // on each side.
        camino.quadTo(mx + 2f * px, my + 2f * py, bx, by)
        camino.quadTo(mx - 2f * px, my - 2f * py, ax, ay)
        camino.close()
        pincel.color = 0xFFF3EAD6.toInt()
        canvas.drawPath(camino, pincel)
        // banda de color fuerte a lo largo
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFFE2603F.toInt()
        trazo.strokeWidth = a.ancho * 0.09f
        // The band runs from 14% to 86% of the way from tip to tail, so it stops short of both
        // narrow ends.
        canvas.drawLine(ax + 0.14f * dx, ay + 0.14f * dy,
            ax + 0.86f * dx, ay + 0.86f * dy, trazo)
        // contorno
        trazo.color = 0xFF9C8B6E.toInt()
        trazo.strokeWidth = a.ancho * 0.02f
        // The outline reuses the body path still held in camino.
        canvas.drawPath(camino, trazo)
        // quilla cerca de la punta inferior
        val nx = px / half; val ny = py / half
        val ux = dx / len; val uy = dy / len
        val fx = ax + 0.78f * dx; val fy = ay + 0.78f * dy
        val qw = half * 0.62f
        pincel.color = 0xFF6B5B44.toInt()
        camino.reset()
        // The fin's base is about 78% of the way along the board, at qw = 0.62·half from the axis.
        // Its tip lies qw + 0.26·a.ancho away, which is 0.4956·a.ancho compared with half =
        // 0.38·a.ancho, so it pokes past the board's edge.
        camino.moveTo(fx + nx * qw - ux * a.ancho * 0.12f, fy + ny * qw - uy * a.ancho * 0.12f)
        camino.lineTo(fx + nx * (qw + a.ancho * 0.26f), fy + ny * (qw + a.ancho * 0.26f))
        camino.lineTo(fx + nx * qw + ux * a.ancho * 0.10f, fy + ny * qw + uy * a.ancho * 0.10f)
        camino.close()
        canvas.drawPath(camino, pincel)
    }

    /** Caparazón de tortuga detrás: borde claro abajo, placa central y gajos radiales. */
    private fun caparazon(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // The shell oval spans 1.06·a.ancho to each side and runs from 1.15·a.ancho above a.cy to
        // 0.8 below.
        val rx = a.ancho * 1.06f
        val top = a.cy - a.ancho * 1.15f
        val bot = a.cy + a.ancho * 0.8f
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF7A5230.toInt()
        caja.set(a.cx - rx, top, a.cx + rx, bot)
        canvas.drawOval(caja, pincel)
        // borde inferior más claro
        pincel.color = 0xFFC9A26A.toInt()
        // Lighter rim: the clip keeps a strip 0.16·a.ancho tall at the bottom, and redrawing the
        // same oval inside it recolors only that band. restore removes the clip.
        canvas.save()
        canvas.clipRect(a.cx - rx, bot - a.ancho * 0.16f, a.cx + rx, bot)
        caja.set(a.cx - rx, top, a.cx + rx, bot)
        canvas.drawOval(caja, pincel)
        canvas.restore()
        // placa central
        pincel.color = 0xFF8F6238.toInt()
        val rxPlaca = rx * 0.42f
        val alto = bot - top
        val ryPlaca = alto * 0.3f
        // The plate is offset downward around a.cy: 0.55·ryPlaca above and 0.75·ryPlaca below.
        caja.set(a.cx - rxPlaca, a.cy - 0.55f * ryPlaca, a.cx + rxPlaca, a.cy + 0.75f * ryPlaca)
        canvas.drawOval(caja, pincel)
        // gajos radiales
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF5A3A1E.toInt()
        trazo.strokeWidth = a.u * 2.2f
        val my = (top + bot) / 2f
        val ry = alto / 2f
        for (i in 0 until 8) {
            // Eight lines at 22.5° + k·45°, so none is exactly horizontal or vertical. Each runs
            // from 0.95 of the plate radii to 0.97 of the shell radii, measured from the shell's
            // middle at my.
            val ang = i * 2.0 * Math.PI / 8.0 + Math.PI / 8.0
            val c = Math.cos(ang).toFloat()
            val s = Math.sin(ang).toFloat()
            canvas.drawLine(a.cx + c * rxPlaca * 0.95f, s * ryPlaca * 0.95f + my,
                a.cx + c * rx * 0.97f, s * ry * 0.97f + my, trazo)
        }
    }

    /**
     * Libro abierto a un costado, con dos renglones por página.
     */
    private fun libro(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val mira = a.mira
        // The book sits on the mira side, with its spine at lx.
        val lx = a.cx + a.ancho * 0.84f * mira   // x del lomo
        val by = a.cy + a.deAdulta(5f)           // base del lomo
        val h2 = a.ancho * 0.3f                  // media-anchura de cada página
        val spine = a.deAdulta(13f)              // altura del lomo
        val pagH = a.deAdulta(5f); val cub = a.deAdulta(1.5f); val bk = a.deAdulta(2.5f)
        pincel.style = Paint.Style.FILL
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF16293E.toInt()
        trazo.strokeWidth = a.deAdulta(1.1f)
        // tapas, un poco más grandes que las páginas
        pincel.color = 0xFF2B5578.toInt()
        camino.reset()
        // The covers trace the open book enlarged by cub sideways and bk downward. The fill and
        // the stroke use the same path.
        camino.moveTo(lx - h2 - cub, by - spine - pagH)
        camino.lineTo(lx, by - spine)
        camino.lineTo(lx + h2 + cub, by - spine - pagH)
        camino.lineTo(lx + h2 + cub, by + pagH + bk)
        camino.lineTo(lx, by + bk)
        camino.lineTo(lx - h2 - cub, by + pagH + bk)
        camino.close()
        canvas.drawPath(camino, pincel); canvas.drawPath(camino, trazo)
        // páginas a cada lado del lomo
        pincel.color = 0xFFF4EFE0.toInt()
        for (s in floatArrayOf(-1f, 1f)) {
            camino.reset()
            // Each page runs from the spine out to lx ± h2. Its outer edge is pagH higher at the
            // top and pagH lower at the bottom than the spine, so the pages open in a shallow V.
            camino.moveTo(lx, by - spine)
            camino.lineTo(lx + s * h2, by - spine - pagH)
            camino.lineTo(lx + s * h2, by + pagH)
            camino.lineTo(lx, by)
            camino.close()
            canvas.drawPath(camino, pincel); canvas.drawPath(camino, trazo)
        }
        // texto genérico: dos renglones por página
        trazo.color = 0xFF9E937E.toInt()
        trazo.strokeWidth = a.deAdulta(0.9f)
        for (s in floatArrayOf(-1f, 1f)) {
            for (f in floatArrayOf(0.32f, 0.60f)) {
                // The text lines follow the slope of the page tops: at 0.20·h2 they are 0.20·pagH
                // above the spine-top level, and at 0.82·h2 they are 0.82·pagH above it. Each line
                // is shifted down by 32% or 60% of spine.
                val off = f * spine
                canvas.drawLine(lx + s * 0.20f * h2, by - spine - pagH * 0.20f + off,
                    lx + s * 0.82f * h2, by - spine - pagH * 0.82f + off, trazo)
            }
        }
        // Leaves trazo with the same color and width used for the cover outline.
        trazo.color = 0xFF16293E.toInt(); trazo.strokeWidth = a.deAdulta(1.1f)
    }

    /**
     * Pelota a un costado, a ras del suelo: blanca con gajo rojo.
     */
    private fun pelota(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val mira = a.mira
        val r = a.ancho * 0.30f
        val px = a.cx + a.ancho * 0.84f * mira
        // py = a.cy + deAdulta(14f) − r puts the bottom of the ball at a.cy + deAdulta(14f).
        val py = a.cy + a.deAdulta(14f) - r
        pincel.style = Paint.Style.FILL
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF4A2A22.toInt()
        trazo.strokeWidth = a.deAdulta(1.2f)
        pincel.color = 0xFFF4EFE0.toInt()
        canvas.drawCircle(px, py, r, pincel)       // cuero blanco
        pincel.color = 0xFFD8503F.toInt()
        // Both stripes are ovals the full height of the ball. The red one is 0.60r wide and the
        // white one 0.20r on top of it, which leaves two red bands between 0.2r and 0.6r on each
        // side.
        caja.set(px - r * 0.60f, py - r, px + r * 0.60f, py + r)
        canvas.drawOval(caja, pincel)              // gajo rojo
        pincel.color = 0xFFF4EFE0.toInt()
        caja.set(px - r * 0.20f, py - r, px + r * 0.20f, py + r)
        canvas.drawOval(caja, pincel)              // franja del medio
        pincel.color = 0x99FFFFFF.toInt()          // brillito
        // The highlight is offset away from the mira side, up and out by 0.38r.
        canvas.drawCircle(px - 0.38f * r * mira, py - 0.42f * r, r * 0.16f, pincel)
        canvas.drawCircle(px, py, r, trazo)        // contorno al final
    }

    /**
     * Almohada inclinada a un costado, con dos rayas y borde.
     */
    private fun almohada(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val mira = a.mira
        val cx = a.cx + a.ancho * 0.95f * mira
        // cy = a.cy + deAdulta(18f) − deAdulta(12f) is the pillow's middle, which is also the
        // pivot of the rotation.
        val cy = a.cy + a.deAdulta(18f) - a.deAdulta(12f)
        val w = a.ancho * 0.38f; val ph = a.deAdulta(9f)
        val hx = a.ancho * 0.055f; val vx = a.deAdulta(3.4f)
        canvas.save()
        // The rotation, −18° times a.mira around the pillow's middle, applies to everything until
        // the restore at the end, including the stripes and the outline.
        canvas.rotate(mira * -18f, cx, cy)         // asomando inclinada
        camino.reset()
        camino.moveTo(cx - w, cy - ph)
        // Four quads bulge the edges: the top and bottom outward by vx, and the sides by hx.
        camino.quadTo(cx, cy - ph - vx, cx + w, cy - ph)
        camino.quadTo(cx + w + hx, cy, cx + w, cy + ph)
        camino.quadTo(cx, cy + ph + vx, cx - w, cy + ph)
        camino.quadTo(cx - w - hx, cy, cx - w, cy - ph)
        camino.close()
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFC8CBE8.toInt()          // lila
        canvas.drawPath(camino, pincel)
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFFEDEEF8.toInt()          // rayas
        trazo.strokeWidth = a.deAdulta(1.6f)
        for (i in 0 until 2) {
            // Before rotation, the stripes are vertical lines at −0.62w and −0.46w from cx, near
            // one end of the pillow.
            val tx = cx - (0.62f - i * 0.16f) * w
            canvas.drawLine(tx, cy - ph * 0.64f, tx, cy + ph * 0.64f, trazo)
        }
        trazo.color = 0xFF3B3C55.toInt(); trazo.strokeWidth = a.deAdulta(1.2f)
        canvas.drawPath(camino, trazo)             // borde
        canvas.restore()
    }

    /**
     * Guitarra colgada: mástil que sube, cuerpo de dos lóbulos con roseta,
     * puente, cuerdas y correa.
     */
    private fun guitarra(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val mira = a.mira
        // Unlike the side props, the guitar body sits only 0.45·a.ancho toward the mira side,
        // overlapping the body.
        val gx = a.cx + a.ancho * mira * 0.45f    // corrida hacia la mira
        val gy = a.cy + a.ancho * 0.24f
        pincel.style = Paint.Style.FILL
        // mástil que sube
        val largo = a.ancho * 1.10f
        // The headstock point is 0.42·largo sideways toward mira and 0.91·largo up from the body
        // anchor.
        val mx = gx + mira * largo * 0.42f; val my = gy - largo * 0.91f
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF4A3020.toInt()
        trazo.strokeWidth = a.ancho * 0.10f
        // The neck line is drawn first so that the body circles drawn next cover its lower end.
        canvas.drawLine(gx, gy, mx, my, trazo)
        pincel.color = 0xFF2E1D12.toInt()
        caja.set(mx - a.ancho * 0.10f, my - a.ancho * 0.13f, mx + a.ancho * 0.10f, my + a.ancho * 0.04f)
        canvas.drawRoundRect(caja, a.deAdulta(2f), a.deAdulta(2f), pincel)
        // cuerpo: dos lóbulos
        pincel.color = 0xFFB5763A.toInt()
        // The body is two circles: a larger lower one (radius 0.46·a.ancho, 0.34 below gy) and a
        // smaller upper one (0.34, 0.06 above gy). The light ring and the dark hole both sit
        // 0.16·a.ancho below gy.
        canvas.drawCircle(gx, gy + a.ancho * 0.34f, a.ancho * 0.46f, pincel)
        canvas.drawCircle(gx, gy - a.ancho * 0.06f, a.ancho * 0.34f, pincel)
        pincel.color = 0xFFE8D3A8.toInt()
        canvas.drawCircle(gx, gy + a.ancho * 0.16f, a.ancho * 0.17f, pincel)
        pincel.color = 0xFF23160D.toInt()
        canvas.drawCircle(gx, gy + a.ancho * 0.16f, a.ancho * 0.13f, pincel)
        pincel.color = 0xFF5A3A22.toInt()
        caja.set(gx - a.ancho * 0.16f, gy + a.ancho * 0.50f, gx + a.ancho * 0.16f, gy + a.ancho * 0.57f)
        canvas.drawRoundRect(caja, a.deAdulta(1.5f), a.deAdulta(1.5f), pincel)
        // cuerdas
        trazo.color = 0xFFF0E6D2.toInt()
        trazo.strokeWidth = a.deAdulta(1.2f)
        for (i in intArrayOf(-1, 1)) {
            // Two strings run from the bridge area at gy + 0.52·a.ancho up to the headstock,
            // spaced slightly wider at the bridge (±0.05) than at the head (±0.04).
            canvas.drawLine(gx + i * a.ancho * 0.05f, gy + a.ancho * 0.52f,
                mx + i * a.ancho * 0.04f, my + a.ancho * 0.02f, trazo)
        }
        // correa de la guitarra
        trazo.color = 0xFF3E2A18.toInt()
        trazo.strokeWidth = a.ancho * 0.09f
        camino.reset()
        // The strap starts on the far shoulder (−mira) and curves to the body, 0.30·a.ancho below
        // gy, and is drawn over the guitar.
        camino.moveTo(a.cx - mira * a.ancho * 0.30f, a.cy - a.ancho * 0.42f)
        camino.quadTo(a.cx, a.cy - a.ancho * 0.10f, gx, gy + a.ancho * 0.30f)
        canvas.drawPath(camino, trazo)
    }

    /**
     * Overol: peto de jean desde la panza con dos tiras hacia los hombros.
     * De frente: bolsillo del pecho + remaches.
     */
    private fun overol(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val abajo = Cosmeticos.torsoAbajoDe(a)
        val alto = abajo - top
        val jean = 0xFF44618C.toInt()
        // The bib's body starts at 42% of the torso height (petoY). Above it, only the straps and,
        // in front view, the pocket are drawn.
        val petoY = top + 0.42f * alto

        pincel.style = Paint.Style.FILL
        // peto: desde la panza hacia abajo
        Cosmeticos.cuerpoDePrendaDesde(canvas, a, 0.40f, 0.56f, petoY, abajo, jean)

        trazo.style = Paint.Style.STROKE
        trazo.color = jean
        trazo.strokeWidth = a.ancho * 0.09f
        // tirantes: de la cintura del peto hasta el hombro
        for (lado in intArrayOf(-1, 1)) {
            // Each strap goes from ±0.20·a.ancho at petoY out to ±0.34·a.ancho at 4% of the
            // height.
            canvas.drawLine(a.cx + lado * a.ancho * 0.20f, petoY,
                a.cx + lado * a.ancho * 0.34f, top + 0.04f * alto, trazo)
        }

        // bolsillo del pecho + remaches (solo de frente)
        if (!a.deEspaldas) {
            pincel.color = jean
            // The pocket is filled in the same jean color, so only the stitching drawn next makes
            // it visible. It spans from 14% of the height down to petoY + 6%, which is 48%.
            caja.set(a.cx - a.ancho * 0.24f, top + 0.14f * alto,
                a.cx + a.ancho * 0.24f, petoY + 0.06f * alto)
            canvas.drawRoundRect(caja, a.ancho * 0.05f, a.ancho * 0.05f, pincel)
            // costura del bolsillo
            trazo.color = 0xFF2F4666.toInt()
            trazo.strokeWidth = a.deAdulta(1.4f)
            caja.set(a.cx - a.ancho * 0.13f, top + 0.26f * alto,
                a.cx + a.ancho * 0.13f, top + 0.52f * alto)
            canvas.drawRoundRect(caja, a.deAdulta(1.5f), a.deAdulta(1.5f), trazo)
            // remaches a los lados
            pincel.color = 0xFFD9A441.toInt()
            for (lado in intArrayOf(-1, 1)) {
                canvas.drawCircle(a.cx + lado * a.ancho * 0.20f, top + 0.17f * alto,
                    a.ancho * 0.045f, pincel)
            }
        }
    }

    /** Gorguera: vuelo circular alrededor del cuello con pliegues radiales. */
    private fun gorguera(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // The collar oval is 0.62·a.ancho wide to each side but only deAdulta(12f) tall, so it
        // reads as a flat ring around the neck.
        val y = a.cy - a.deAdulta(3f)           // alrededor de la base del cuello
        val ax = a.ancho * 0.62f; val ay = a.deAdulta(12f)
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFF2F4F8.toInt()
        caja.set(a.cx - ax, y - ay, a.cx + ax, y + ay)
        canvas.drawOval(caja, pincel)
        // pliegues radiales
        trazo.color = 0xFFC2C9D6.toInt()
        trazo.strokeWidth = a.deAdulta(1.1f)
        // Sixteen pleat lines every 22.5°, running from 0.38 to 0.97 of the oval's radii.
        val n = 16
        for (i in 0 until n) {
            val ang = i * 2.0 * Math.PI / n
            val c = Math.cos(ang).toFloat(); val s = Math.sin(ang).toFloat()
            canvas.drawLine(a.cx + c * ax * 0.38f, y + s * ay * 0.38f,
                a.cx + c * ax * 0.97f, y + s * ay * 0.97f, trazo)
        }
        // centro del color del cuerpo
        pincel.color = a.colorCuerpo
        // The center oval at 0.34 of the radii is filled with a.colorCuerpo and stops just inside
        // the pleats' inner ends at 0.38, leaving an opening that matches the body.
        caja.set(a.cx - ax * 0.34f, y - ay * 0.34f, a.cx + ax * 0.34f, y + ay * 0.34f)
        canvas.drawOval(caja, pincel)
    }

    /** Esclavina de encaje sobre los hombros, con festón y cinta. */
    private fun esclavinaDeEncaje(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = a.cy - a.deAdulta(4f)         // sobre el borde del cuello
        val boca = a.ancho * 0.16f              // apertura para la cabeza
        val aleros = a.ancho * 0.47f            // media anchura abajo
        val caida = a.deAdulta(13f)
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFF7E3EC.toInt()
        camino.reset()
        // The outline runs from the inner neck corner at −boca, out and down to −aleros at top +
        // caida, across the bottom, up the other side, and back along a concave neckline.
        camino.moveTo(a.cx - boca, top)
        camino.quadTo(a.cx - aleros * 0.96f, top + caida * 0.42f, a.cx - aleros, top + caida)
        camino.lineTo(a.cx + aleros, top + caida)
        camino.quadTo(a.cx + aleros * 0.96f, top + caida * 0.42f, a.cx + boca, top)
        camino.quadTo(a.cx, top + caida * 0.16f, a.cx - boca, top)  // cuello cóncavo
        camino.close()
        canvas.drawPath(camino, pincel)
        // festón de bolitas en el borde inferior
        val n = 7
        // The festoon is seven circles of diameter seg = 2·aleros/7, each centered on its
        // segment's midpoint, so together they tile the whole bottom edge.
        val seg = aleros * 2f / n
        for (i in 0 until n) {
            canvas.drawCircle(a.cx - aleros + seg * (i + 0.5f), top + caida, seg * 0.50f, pincel)
        }
        trazo.color = 0xFFD98FB3.toInt()
        trazo.strokeWidth = a.deAdulta(2f)
        // The ribbon extends to ±1.9·boca, beyond the neck opening, and sits deAdulta(1.5f) below
        // the top.
        canvas.drawLine(a.cx - boca * 1.9f, top + a.deAdulta(1.5f), a.cx + boca * 1.9f, top + a.deAdulta(1.5f), trazo)
    }

    /** Cámara colgada del cuello; de espaldas solo asoma la correa. */
    private fun camaraDeFotos(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // The camera hangs deAdulta(13f) below a.cy, and its size is fixed in deAdulta units
        // rather than a.ancho.
        val y = a.cy + a.deAdulta(13f)          // cuelga a la altura de la panza
        val w = a.deAdulta(24f); val h = a.deAdulta(16f)
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF3A2E26.toInt()
        trazo.strokeWidth = a.deAdulta(2.2f)
        // correa: de cada lado del cuello hasta la cámara
        val halfTira = a.ancho * 0.36f
        // In back view, only an arc across the neck is stroked, and the routine returns before
        // drawing the straps or the body.
        if (a.deEspaldas) {
            // de espaldas solo asoma la correa cruzando la nuca
            camino.reset()
            camino.moveTo(a.cx - halfTira, a.cy - a.deAdulta(1f))
            camino.quadTo(a.cx, a.cy - a.deAdulta(5f), a.cx + halfTira, a.cy - a.deAdulta(1f))
            canvas.drawPath(camino, trazo)
            return
        }
        // The straps go from ±halfTira beside the neck to ±0.4w on the camera's top edge.
        canvas.drawLine(a.cx - halfTira, a.cy - a.deAdulta(2f),
            a.cx - w * 0.4f, y - h / 2f, trazo)
        canvas.drawLine(a.cx + halfTira, a.cy - a.deAdulta(2f),
            a.cx + w * 0.4f, y - h / 2f, trazo)
        // cuerpo de la cámara
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF2B2F3A.toInt()
        // prisma del flash arriba
        caja.set(a.cx - w * 0.42f, y - h / 2f - a.deAdulta(3.2f),
            a.cx - w * 0.10f, y - h / 2f + a.deAdulta(1f))
        // The flash bump is drawn before the body in the same color, so the two merge into one
        // shape; only the body gets the outline.
        canvas.drawRoundRect(caja, a.deAdulta(1.2f), a.deAdulta(1.2f), pincel)
        // cuerpo
        caja.set(a.cx - w / 2f, y - h / 2f, a.cx + w / 2f, y + h / 2f)
        canvas.drawRoundRect(caja, a.deAdulta(3f), a.deAdulta(3f), pincel)
        trazo.color = 0xFF14161C.toInt()
        trazo.strokeWidth = a.deAdulta(1.2f)
        canvas.drawRoundRect(caja, a.deAdulta(3f), a.deAdulta(3f), trazo)
        // visor/botón del laterito
        pincel.color = 0xFF9AA3B3.toInt()
        caja.set(a.cx + w * 0.22f, y - h * 0.34f, a.cx + w * 0.40f, y - h * 0.12f)
        canvas.drawRect(caja, pincel)
        // lente al frente
        val lx = a.cx - w * 0.04f; val ly = y + h * 0.06f; val lr = h * 0.40f
        pincel.color = 0xFF9AA3B3.toInt()
        // The lens is three circles: a light ring, a dark glass at 0.66 of its radius, and a
        // translucent highlight up and to the left.
        canvas.drawCircle(lx, ly, lr, pincel)
        pincel.color = 0xFF1B1E26.toInt()
        canvas.drawCircle(lx, ly, lr * 0.66f, pincel)
        pincel.color = 0xCCFFFFFF.toInt()
        canvas.drawCircle(lx - lr * 0.26f, ly - lr * 0.26f, lr * 0.18f, pincel)
    }

    /** Guirnalda de bombillas de colores colgando de un cable en curva. */
    private fun guirnaldaDeLuces(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // The cable is a quad with its ends at y and its control point at y + deAdulta(7f).
        val y = a.cy - a.deAdulta(1f)
        val ancho = a.ancho * 0.86f
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF1F4A32.toInt()
        trazo.strokeWidth = a.deAdulta(1.6f)
        camino.reset()
        camino.moveTo(a.cx - ancho / 2f, y)
        camino.quadTo(a.cx, y + a.deAdulta(7f), a.cx + ancho / 2f, y)
        canvas.drawPath(camino, trazo)
        // bombillas colgando de la curva, con punto de luz
        pincel.style = Paint.Style.FILL
        val n = 7
        val colores = COLORES_DE_LA_GUIRNALDA
        for (i in 0 until n) {
            val t = i / (n - 1f)
            val px = a.cx - ancho / 2f + ancho * t
            // catenaria simple (parábola invertida)
            val py = y + a.deAdulta(3.5f) * (1f - (2f * t - 1f) * (2f * t - 1f))
            val color = colores[i % colores.size]
            val larg = a.deAdulta(2.6f)
            // Keeps the bulb's RGB but replaces the alpha with 0x55 (85 of 255), giving a faint
            // glow that is drawn larger and behind the bulb.
            pincel.color = (color and 0xFFFFFF) or 0x55000000
            canvas.drawCircle(px, py + larg * 0.7f, larg * 1.8f, pincel)   // resplandor
            pincel.color = color
            canvas.drawCircle(px, py + larg * 0.9f, larg, pincel)          // bulbo
            // The cap straddles py, where the bulb hangs from the cable, and is drawn over the top
            // of the bulb.
            pincel.color = 0xFF6E6257.toInt()                              // casquillo
            caja.set(px - larg * 0.42f, py - larg * 0.35f, px + larg * 0.42f, py + larg * 0.25f)
            canvas.drawRect(caja, pincel)
            pincel.color = 0xCCFFFFFF.toInt()
            canvas.drawCircle(px - larg * 0.3f, py + larg * 0.55f, larg * 0.28f, pincel)
        }
    }

    /** Auriculares colgados del cuello: vincha detrás y dos orejeras. */
    private fun auricularesAlCuello(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val y = a.cy + a.deAdulta(1f)
        val sep = a.ancho * 0.30f
        // The ear cups are sized in deAdulta units, independent of a.ancho.
        val tamaño = a.deAdulta(7.5f)
        trazo.color = 0xFFB9C0CC.toInt()
        trazo.strokeWidth = a.deAdulta(2.6f)
        // primero la vincha por detrás de la nuca...
        camino.reset()
        camino.moveTo(a.cx - sep, y)
        camino.quadTo(a.cx, y - a.deAdulta(11f), a.cx + sep, y)
        // The band is stroked before the ear cups, so the cups hide its ends at ±sep.
        canvas.drawPath(camino, trazo)
        // ...y las orejeras a la altura del cuello
        pincel.style = Paint.Style.FILL
        for (lado in intArrayOf(-1, 1)) {
            val ox = a.cx + lado * sep
            pincel.color = 0xFF2B2F3A.toInt()
            canvas.drawCircle(ox, y, tamaño, pincel)
            pincel.color = 0xFF8E96A6.toInt()    // almohadilla
            canvas.drawCircle(ox, y, tamaño * 0.52f, pincel)
        }
    }

    /** Camisa leñadora roja a cuadros oscuros, con tapeta, botoncitos y cuello. */
    private fun camisaDeLenador(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val ab = Cosmeticos.torsoAbajoDe(a)
        val alto = ab - top
        val rojo = 0xFFA8332E.toInt()

        // The body is drawn first. recortarAlCuerpoDePrenda below is called with the same four
        // shape arguments (0.46, 0.56, top, ab), so the plaid is clipped to this outline.
        Cosmeticos.cuerpoDePrendaDesde(canvas, a, 0.46f, 0.56f, top, ab, rojo)

        // cuadros cruzados (bandas oscuras semitransparentes) dentro del cuerpo
        canvas.save()
        // The clip sits inside save/restore, so the bands can be drawn across ±a.ancho and are
        // trimmed to the garment.
        Cosmeticos.recortarAlCuerpoDePrenda(canvas, a, 0.46f, 0.56f, top, ab)
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF2A1A18.toInt()
        // The alpha is set after the color because setting a color also sets its alpha. It is set
        // back to 255 afterwards because pincel is shared with every other routine.
        pincel.alpha = 90
        val banda = alto * 0.13f
        for (i in 0 until 2) {
            // The horizontal bands sit at 26% and 62% of the height and are 13% tall. The vertical
            // bands below use the same thickness, at −0.30 and +0.18·a.ancho.
            val y = top + alto * (0.26f + i * 0.36f)
            canvas.drawRect(a.cx - a.ancho, y, a.cx + a.ancho, y + banda, pincel)
        }
        for (i in 0 until 2) {
            val x = a.cx + a.ancho * (-0.30f + i * 0.48f)
            canvas.drawRect(x, top, x + banda, ab, pincel)
        }
        pincel.alpha = 255
        canvas.restore()

        // In back view, only the body and the plaid are drawn.
        if (a.deEspaldas) return
        // tapeta + botoncitos
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF2A1A18.toInt()
        trazo.strokeWidth = a.ancho * 0.035f
        canvas.drawLine(a.cx, top + alto * 0.10f, a.cx, ab - alto * 0.06f, trazo)
        pincel.color = 0xFFD9BFA0.toInt()
        var y = top + alto * 0.24f
        // The buttons land at 24%, 48% and 72% of the height; the next step, 96%, fails the < 90%
        // test.
        while (y < ab - alto * 0.10f) {
            canvas.drawCircle(a.cx, y, a.deAdulta(1.3f), pincel)
            y += alto * 0.24f
        }
        // cuello (dos puntas)
        pincel.color = 0xFF2A1A18.toInt()
        for (lado in intArrayOf(-1, 1)) {
            camino.reset()
            camino.moveTo(a.cx, top + alto * 0.02f)
            // Each collar point runs from a.cx out to ±0.26·a.ancho and back to ±0.08·a.ancho at
            // 20% of the height.
            camino.lineTo(a.cx + lado * a.ancho * 0.26f, top + alto * 0.03f)
            camino.lineTo(a.cx + lado * a.ancho * 0.08f, top + alto * 0.20f)
            camino.close()
            canvas.drawPath(camino, pincel)
        }
    }

    /**
     * Pulover nórdico azul con dos guardas en zigzag, rombos rojos
     * y cuello y puño claros.
     */
    private fun puloverNordico(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val abajo = Cosmeticos.torsoAbajoDe(a)
        val alto = abajo - top

        Cosmeticos.cuerpoDePrendaDesde(canvas, a, 0.48f, 0.52f, top, abajo, 0xFF27407A.toInt())

        // guardas en zigzag
        canvas.save()
        // The clip uses the same four shape arguments as the body above, so the patterns stay
        // inside the sweater.
        Cosmeticos.recortarAlCuerpoDePrenda(canvas, a, 0.48f, 0.52f, top, abajo)
        trazo.style = Paint.Style.STROKE
        trazo.strokeWidth = alto * 0.085f
        trazo.color = 0xFFF2E6CE.toInt()
        val bandas = floatArrayOf(0.34f, 0.70f)
        for (y0 in bandas) {
            val y = top + y0 * alto
            val paso = a.ancho * 0.16f
            val amp = alto * 0.075f
            camino.reset()
            // The zigzag starts at −0.6·a.ancho and steps 0.16·a.ancho per point, alternating
            // ±amp. The loop stops once x passes +0.6, so the last point lands at 0.68 and the
            // clip trims the overshoot.
            camino.moveTo(a.cx - a.ancho * 0.6f, y)
            var sube = true
            var x = a.cx - a.ancho * 0.6f
            while (x < a.cx + a.ancho * 0.6f) {
                x += paso
                camino.lineTo(x, if (sube) y - amp else y + amp)
                sube = !sube
            }
            canvas.drawPath(camino, trazo)
        }
        // rombos sólidos entre bandas (relleno)
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFC0453E.toInt()
        val yc = top + alto * 0.52f
        val medio = alto * 0.07f
        val paso = a.ancho * 0.30f
        // Diamonds are placed at x = −0.45, −0.15, 0.15 and 0.45 of a.ancho; the next one, at
        // 0.75, fails the < 0.5 test.
        var x = a.cx - a.ancho * 0.45f
        while (x < a.cx + a.ancho * 0.5f) {
            camino.reset()
            camino.moveTo(x, yc - medio)
            camino.lineTo(x + medio * 0.8f, yc)
            camino.lineTo(x, yc + medio)
            camino.lineTo(x - medio * 0.8f, yc)
            camino.close()
            canvas.drawPath(camino, pincel)
            x += paso
        }
        // The collar and hem band are drawn after restore, so they are not limited by the garment
        // clip.
        canvas.restore()

        // cuello redondo + puño
        pincel.color = 0xFFF2E6CE.toInt()
        caja.set(a.cx - a.ancho * 0.22f, top - alto * 0.02f,
            a.cx + a.ancho * 0.22f, top + alto * 0.10f)
        canvas.drawRoundRect(caja, alto * 0.05f, alto * 0.05f, pincel)
        caja.set(a.cx - a.ancho * 0.52f, abajo - alto * 0.10f,
            a.cx + a.ancho * 0.52f, abajo)
        canvas.drawRect(caja, pincel)
    }

    /**
     * Camisa hawaiana con estampado de hojas verdes y flores,
     * botonadura y cuello abierto.
     */
    private fun camisaHawaiana(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val abajo = Cosmeticos.torsoAbajoDe(a)
        val alto = abajo - top

        Cosmeticos.cuerpoDePrendaDesde(canvas, a, 0.47f, 0.52f, top, abajo, 0xFF136A73.toInt())

        canvas.save()
        // The clip matches the body outline above, so the leaves and flowers are trimmed to the
        // shirt.
        Cosmeticos.recortarAlCuerpoDePrenda(canvas, a, 0.47f, 0.52f, top, abajo)

        // hojas verdes (elipses rotadas)
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF2E9E5B.toInt()
        for (h in HOJAS_HAWAIANAS) {
            // Each leaf is an oval 0.30·alto long and 0.11·alto tall, rotated by h[2] degrees
            // around its own middle. The inner save/restore undoes each rotation while keeping the
            // outer clip.
            val hx = a.cx + h[0] * a.ancho; val hy = top + h[1] * alto
            canvas.save()
            canvas.rotate(h[2], hx, hy)
            caja.set(hx - alto * 0.15f, hy - alto * 0.055f,
                hx + alto * 0.15f, hy + alto * 0.055f)
            canvas.drawOval(caja, pincel)
            canvas.restore()
        }

        // flores (corola de pétalos redondos + centro)
        for ((i, f) in FLORES_HAWAIANAS.withIndex()) {
            val fx = a.cx + f[0] * a.ancho; val fy = top + f[1] * alto
            val r = f[2] * alto
            // Petal colors alternate with the flower's index: even indices get one color and odd
            // indices the other.
            pincel.color = if (i % 2 == 0) 0xFFF0584A.toInt() else 0xFFFFF1D6.toInt()
            for (k in 0 until 5) {
                // Each flower's petal ring is rotated by its own f[3] degrees.
                val ag = (k * 72.0 + f[3]) * Math.PI / 180.0
                canvas.drawCircle((Math.cos(ag) * r * 0.62f).toFloat() + fx,
                    (Math.sin(ag) * r * 0.62f).toFloat() + fy, r * 0.52f, pincel)
            }
            pincel.color = 0xFFF7C948.toInt()
            canvas.drawCircle(fx, fy, r * 0.26f, pincel)
        }
        canvas.restore()

        // botonadura central + cuello
        if (!a.deEspaldas) {
            trazo.style = Paint.Style.STROKE
            trazo.color = 0xFFFFF1D6.toInt()
            trazo.strokeWidth = a.ancho * 0.03f
            canvas.drawLine(a.cx, top + alto * 0.14f, a.cx, abajo - alto * 0.04f, trazo)
            pincel.color = 0xFF0B3F45.toInt()
            // The buttons land at 30%, 54% and 78% of the height; the next step, 102%, fails the <
            // 90% test.
            var y = top + alto * 0.30f
            while (y < abajo - alto * 0.10f) {
                canvas.drawCircle(a.cx, y, a.deAdulta(1.2f), pincel)
                y += alto * 0.24f
            }
            // cuello abierto: dos solapas
            pincel.color = 0xFFFFF1D6.toInt()
            for (lado in intArrayOf(-1, 1)) {
                camino.reset()
                // Each lapel runs from a.cx at 16% of the height out to ±0.30·a.ancho near the top
                // and back in to ±0.20·a.ancho at 20%.
                camino.moveTo(a.cx, top + alto * 0.16f)
                camino.lineTo(a.cx + lado * a.ancho * 0.30f, top + alto * 0.01f)
                camino.lineTo(a.cx + lado * a.ancho * 0.20f, top + alto * 0.20f)
                camino.close()
                canvas.drawPath(camino, pincel)
            }
        }
    }

    /**
     * Piloto de lluvia amarillo, más largo que el torso, con bandas y botones.
     */
    private fun pilotoDeLluvia(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val ab = Cosmeticos.torsoAbajoDe(a)
        // The coat hangs 12% of the torso height below it. With top = 0 and ab = 100, bajoPiloto =
        // 112 and alto = 112, so the fractions below refer to the coat, not the torso.
        val bajoPiloto = ab + (ab - top) * 0.12f
        val alto = bajoPiloto - top

        // The shape arguments (0.46, 0.66) differ from the shirts', and the clip below repeats
        // them.
        Cosmeticos.cuerpoDePrendaDesde(canvas, a, 0.46f, 0.66f, top, bajoPiloto, 0xFFF2B705.toInt())

        canvas.save()
        Cosmeticos.recortarAlCuerpoDePrenda(canvas, a, 0.46f, 0.66f, top, bajoPiloto)
        // bandas
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFFC98F04.toInt()
        trazo.strokeWidth = a.ancho * 0.055f
        // The upper band sits at 30% of the coat, and the lower band, slightly thinner, sits 5%
        // above the hem.
        val y1 = top + alto * 0.30f
        canvas.drawLine(a.cx - a.ancho, y1, a.cx + a.ancho, y1, trazo)
        trazo.strokeWidth = a.ancho * 0.045f
        val y2 = bajoPiloto - alto * 0.05f
        canvas.drawLine(a.cx - a.ancho, y2, a.cx + a.ancho, y2, trazo)
        canvas.restore()

        if (a.deEspaldas) return
        // tapeta + botones
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFC98F04.toInt()
        caja.set(a.cx - a.ancho * 0.045f, top + alto * 0.04f,
            a.cx + a.ancho * 0.045f, bajoPiloto - alto * 0.04f)
        canvas.drawRoundRect(caja, a.ancho * 0.02f, a.ancho * 0.02f, pincel)
        pincel.color = 0xFF3A2F12.toInt()
        // The buttons sit at 44%, 68% and 88% of the coat's height, along the placket.
        for (frac in floatArrayOf(0.44f, 0.68f, 0.88f)) {
            canvas.drawCircle(a.cx, top + frac * alto, a.deAdulta(1.8f), pincel)
        }
    }

    /**
     * Bandolera diagonal que cruza el torso, con un bolsito cerca de la cadera
     * (solo de frente).
     */
    private fun bandolera(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val abajo = Cosmeticos.torsoAbajoDe(a)
        val alto = abajo - top
        // This local mira depends only on a.deEspaldas (1 in front, −1 from behind), not on
        // a.mira, so the strap's diagonal mirrors when the pet turns around.
        val mira = if (a.deEspaldas) -1f else 1f
        // de un hombro a la cadera contraria; de espaldas, al revés
        val hx = a.cx - mira * a.ancho * 0.40f; val hy = top - alto * 0.12f
        // The strap runs from 12% of the torso height above its top to 26% below its bottom, on
        // the side opposite the shoulder.
        val cxb = a.cx + mira * a.ancho * 0.34f; val cyb = abajo + alto * 0.26f
        trazo.color = 0xFF6B4A2E.toInt()
        trazo.strokeWidth = a.ancho * 0.13f
        canvas.drawLine(hx, hy, cxb, cyb, trazo)
        trazo.color = 0xFFB08A5E.toInt()
        trazo.strokeWidth = a.ancho * 0.022f
        // The same line is stroked twice, first thick and then thin in a lighter color, which
        // gives a center stitch.
        canvas.drawLine(hx, hy, cxb, cyb, trazo)
        if (a.deEspaldas) return
        // bolsito con solapa y broche
        val bx = hx + (cxb - hx) * 0.74f; val by = hy + (cyb - hy) * 0.74f
        // The bag sits 74% of the way along the strap, measured from the shoulder end.
        val bw = a.ancho * 0.19f; val bh = alto * 0.30f
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF4E5E3A.toInt()
        caja.set(bx - bw, by - bh * 0.5f, bx + bw, by + bh * 0.5f)
        canvas.drawRoundRect(caja, a.deAdulta(2f), a.deAdulta(2f), pincel)
        pincel.color = 0xFF3A4A2A.toInt()
        caja.set(bx - bw, by - bh * 0.5f, bx + bw, by - bh * 0.06f)
        canvas.drawRoundRect(caja, a.deAdulta(2f), a.deAdulta(2f), pincel)
        pincel.color = 0xFFC9A24E.toInt()
        canvas.drawCircle(bx, by - bh * 0.06f, a.deAdulta(2.2f), pincel)
    }

    /**
     * Campera inflable: cuatro franjas abultadas de dos rojos, cada una más
     * ancha que la anterior, con cierre al frente.
     */
    private fun camperaInflable(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = Cosmeticos.torsoArribaDe(a)
        val ab = Cosmeticos.torsoAbajoDe(a)
        val alto = ab - top
        pincel.style = Paint.Style.FILL
        val n = 4
        for (i in 0 until n) {
            // cada franja más ancha que la anterior
            val half = a.ancho * (0.40f + 0.07f * i)
            // Each band gets a quarter of the height, but its rectangle extends 35% of its height
            // below its slot, so it overlaps the next band, which is drawn later on top. The
            // half-widths are 0.40, 0.47, 0.54 and 0.61·a.ancho, and the last band extends past ab
            // by 0.35h.
            val y0 = top + alto * (i / n.toFloat())
            val y1 = top + alto * ((i + 1) / n.toFloat())
            val h = y1 - y0
            pincel.color = if (i % 2 == 0) 0xFFC0392B.toInt() else 0xFFA93226.toInt()
            caja.set(a.cx - half, y0, a.cx + half, y1 + h * 0.35f)
            // The corner radius of 0.48h is about a third of the 1.35h rectangle height, which
            // gives each band rounded, padded ends.
            canvas.drawRoundRect(caja, h * 0.48f, h * 0.48f, pincel)
        }
        if (a.deEspaldas) return
        // cierre al frente
        trazo.color = 0xFFE8E2D8.toInt()
        trazo.strokeWidth = a.ancho * 0.035f
        canvas.drawLine(a.cx, top + alto * 0.06f, a.cx, ab, trazo)
        pincel.color = 0xFFE8E2D8.toInt()
        canvas.drawCircle(a.cx, top + alto * 0.10f, a.deAdulta(1.8f), pincel)
    }

    /** Gorro de lana con ribete tejido y borla. */
    private fun gorroDeLana(canvas: Canvas, a: Cosmeticos.Anclaje) {
        // The hat is anchored deAdulta(4f) below a.cy and built upward from there.
        val y = a.cy + a.deAdulta(4f)
        val ancho = a.ancho * 0.60f
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFC9752E.toInt()
        // copa
        camino.reset()
        // The crown is three quads: up the left side, over a peak near y − deAdulta(16f), and down
        // the right side. The path closes along y.
        camino.moveTo(a.cx - ancho / 2f, y)
        camino.quadTo(a.cx - ancho * 0.46f, y - a.deAdulta(13f),
            a.cx - ancho * 0.17f, y - a.deAdulta(11f))
        camino.quadTo(a.cx, y - a.deAdulta(16f),
            a.cx + ancho * 0.17f, y - a.deAdulta(11f))
        camino.quadTo(a.cx + ancho * 0.46f, y - a.deAdulta(13f), a.cx + ancho / 2f, y)
        camino.close()
        canvas.drawPath(camino, pincel)
        // ribete grueso del tejido
        pincel.color = 0xFFE0954A.toInt()
        caja.set(a.cx - ancho * 0.56f, y - a.deAdulta(3.5f),
            a.cx + ancho * 0.56f, y + a.deAdulta(3.5f))
        canvas.drawRoundRect(caja, a.deAdulta(3.5f), a.deAdulta(3.5f), pincel)
        // textura de tejido
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFFB9762F.toInt()
        trazo.strokeWidth = a.deAdulta(1.2f)
        // Five rib lines, at −0.38 to 0.38·a.ancho in steps of 0.19·a.ancho, across the band.
        for (i in -2..2) {
            val x = a.cx + ancho * 0.19f * i
            canvas.drawLine(x, y - a.deAdulta(2.6f), x, y + a.deAdulta(2.6f), trazo)
        }
        // borlita
        pincel.color = 0xFFF3D9B0.toInt()
        // The pompom sits deAdulta(16.5f) above y, at the top of the crown.
        canvas.drawCircle(a.cx, y - a.deAdulta(16.5f), a.deAdulta(4.2f), pincel)
    }

    /**
     * Boina ladeada hacia la mira: copa, vincha, reflejo y botoncito arriba.
     */
    private fun boina(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val mira = a.mira
        val base = a.cy + a.deAdulta(3f)
        pincel.style = Paint.Style.FILL
        // copa
        pincel.color = 0xFF8C2F39.toInt()
        // The left edge shifts by 0.06·a.ancho·mira and the right edge by 0.16. The oval therefore
        // widens by 0.10·a.ancho·mira and its middle moves 0.11·a.ancho·mira toward the mira side.
        caja.set(a.cx - a.ancho * 0.3f + a.ancho * mira * 0.06f, base - a.deAdulta(9f),
            a.cx + a.ancho * 0.3f + a.ancho * mira * 0.16f, base + a.deAdulta(2f))
        canvas.drawOval(caja, pincel)
        // vincha
        pincel.color = 0xFF5E1F27.toInt()
        // The headband is not shifted by mira, so the crown leans over it toward the mira side.
        caja.set(a.cx - a.ancho * 0.26f, base - a.deAdulta(1.5f),
            a.cx + a.ancho * 0.26f, base + a.deAdulta(2.4f))
        canvas.drawRoundRect(caja, a.deAdulta(1.4f), a.deAdulta(1.4f), pincel)
        // reflejo
        pincel.color = 0xFFC2566A.toInt()
        caja.set(a.cx - a.ancho * 0.22f + a.ancho * mira * 0.06f, base - a.deAdulta(8.2f),
            a.cx + a.ancho * 0.14f + a.ancho * mira * 0.16f, base - a.deAdulta(4.2f))
        // The highlight uses the same 0.06 and 0.16 shifts as the crown, so it tilts along with
        // it.
        canvas.drawOval(caja, pincel)
        // botoncito
        pincel.color = 0xFF5E1F27.toInt()
        // The button uses the same 0.11·a.ancho·mira offset as the crown's middle, so it stays on
        // top of the crown.
        canvas.drawCircle(a.cx + mira * a.ancho * 0.11f, base - a.deAdulta(8.5f),
            a.deAdulta(1.8f), pincel)
    }

    /** Salvavidas con franjas claras; en el hueco central asoma el color del cuerpo. */
    private fun salvavidas(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val y = a.cy + a.deAdulta(1f)
        val rx = a.ancho * 0.72f; val ry = a.deAdulta(13f)
        pincel.style = Paint.Style.FILL
        // aro
        pincel.color = 0xFFE8503A.toInt()
        caja.set(a.cx - rx, y - ry, a.cx + rx, y + ry)
        canvas.drawOval(caja, pincel)
        // franjas claras a los costados
        pincel.color = 0xFFF5F1E6.toInt()
        // Each light stripe is an oval 0.6·rx wide with its outer edge at ±0.98·rx. The stripes
        // cover the ring's two sides while the base color shows between them at the top and
        // bottom.
        caja.set(a.cx - rx * 0.98f, y - ry, a.cx - rx * 0.98f + rx * 0.3f * 2f, y + ry)
        canvas.drawOval(caja, pincel)
        caja.set(a.cx + rx * 0.98f - rx * 0.3f * 2f, y - ry, a.cx + rx * 0.98f, y + ry)
        canvas.drawOval(caja, pincel)
        // contorno del aro
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF7A2418.toInt()
        trazo.strokeWidth = a.deAdulta(1.2f)
        caja.set(a.cx - rx, y - ry, a.cx + rx, y + ry)
        canvas.drawOval(caja, trazo)
        // hueco central del color del cuerpo
        pincel.color = a.colorCuerpo
        // The hole is 0.52·rx wide and 0.42·ry tall, filled with a.colorCuerpo, and drawn after
        // the stripes so it cuts through them.
        caja.set(a.cx - rx * 0.52f, y - ry * 0.42f, a.cx + rx * 0.52f, y + ry * 0.42f)
        canvas.drawOval(caja, pincel)
        trazo.color = 0xFF7A2418.toInt()
        trazo.strokeWidth = a.deAdulta(0.9f)
        canvas.drawOval(caja, trazo)
        trazo.style = Paint.Style.STROKE
    }

    /**
     * Toalla al hombro: dos paños colgando de distinto largo, con dos franjas,
     * y el arco de la toalla detrás del cuello.
     */
    private fun toallaAlHombro(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val wAncho = a.ancho * 0.30f
        val mira = a.mira
        // un paño a cada lado
        val hx = a.cx - a.ancho * mira * 0.24f
        // The two panels sit 0.24·a.ancho to either side of a.cx, mirrored by a.mira.
        val hx2 = a.cx + mira * a.ancho * 0.24f
        val top = a.cy - a.deAdulta(2f)
        pincel.style = Paint.Style.FILL
        trazo.style = Paint.Style.STROKE
        trazo.color = 0xFF24404F.toInt()
        trazo.strokeWidth = a.deAdulta(1.2f)
        // The panel at a.cx − 0.24·a.ancho·mira, opposite the mira side, is the longer one at
        // deAdulta(34f); the other is deAdulta(25f).
        for ((panoX, h2) in listOf(hx to 34f, hx2 to 25f)) {
            caja.set(panoX - wAncho / 2f, top, panoX + wAncho / 2f, top + a.deAdulta(h2))
            pincel.color = 0xFFF2F6F8.toInt()
            canvas.drawRoundRect(caja, a.deAdulta(2.5f), a.deAdulta(2.5f), pincel)
            // franjas
            pincel.color = 0xFF3C6E8F.toInt()
            for (fy in listOf(9f, 5f)) {
                // The stripes are measured up from each panel's bottom, 9 and 5 units above it,
                // each 2.2 tall.
                caja.set(panoX - wAncho / 2f, top + a.deAdulta(h2 - fy),
                    panoX + wAncho / 2f, top + a.deAdulta(h2 - fy + 2.2f))
                canvas.drawRect(caja, pincel)
            }
            // caja is set back to the panel because the stripes overwrote it. The outline is
            // stroked last so it covers the ends of the stripes.
            caja.set(panoX - wAncho / 2f, top, panoX + wAncho / 2f, top + a.deAdulta(h2))
            canvas.drawRoundRect(caja, a.deAdulta(2.5f), a.deAdulta(2.5f), trazo)
        }
        // arco de la toalla detrás del cuello
        pincel.color = 0xFFF2F6F8.toInt()
        caja.set(a.cx - a.ancho * 0.40f, top - a.deAdulta(7f),
            a.cx + a.ancho * 0.40f, top + a.deAdulta(5f))
        // With useCenter = false, a fill paints the region between the arc and its chord: a dome
        // over the top half of caja. The stroke then outlines only the arc.
        canvas.drawArc(caja, 180f, 180f, false, pincel)
        canvas.drawArc(caja, 180f, 180f, false, trazo)
    }

    /**
     * Babero grande al frente, de los hombros hasta la panza, con ribetes y contorno.
     */
    private fun babero(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val top = a.cy - a.deAdulta(5f)
        val bot = a.cy + a.deAdulta(25f)
        val wTop = a.ancho * 0.40f; val wBot = a.ancho * 0.46f
        val wCuello = a.ancho * 0.17f
        pincel.style = Paint.Style.FILL
        trazo.style = Paint.Style.STROKE
        // cuerpo: trapecio amplio con escote para el cuello
        camino.reset()
        // The top edge dips in a neckline quad toward top + deAdulta(9f) between ±wCuello.
        camino.moveTo(a.cx - wTop, top)
        camino.lineTo(a.cx - wCuello, top)
        camino.quadTo(a.cx, top + a.deAdulta(9f), a.cx + wCuello, top)
        camino.lineTo(a.cx + wTop, top)
        camino.lineTo(a.cx + wBot, bot - a.deAdulta(9f))
        // The sides widen from wTop to wBot, and the bottom closes in a curve whose control point
        // is deAdulta(3f) below bot.
        camino.quadTo(a.cx, bot + a.deAdulta(3f), a.cx - wBot, bot - a.deAdulta(9f))
        camino.close()
        pincel.color = 0xFFF7F2E6.toInt()            // crema
        canvas.drawPath(camino, pincel)
        // ribete inferior
        trazo.color = 0xFFE0A03C.toInt()
        trazo.strokeWidth = a.deAdulta(3.6f)
        // The trims use camino2 because camino still holds the bib outline, which is stroked after
        // the bottom trim. The order fill, bottom trim, outline, neck trim puts the outline over
        // the bottom trim and under the neck trim.
        camino2.reset()
        camino2.moveTo(a.cx - wBot * 0.94f, bot - a.deAdulta(12f))
        camino2.quadTo(a.cx, bot - a.deAdulta(2.5f), a.cx + wBot * 0.94f, bot - a.deAdulta(12f))
        canvas.drawPath(camino2, trazo)
        // contorno
        trazo.color = 0xFF6B4A1E.toInt()
        trazo.strokeWidth = a.deAdulta(1.2f)
        canvas.drawPath(camino, trazo)
        // ribete del cuello
        trazo.color = 0xFFE0A03C.toInt()
        trazo.strokeWidth = a.deAdulta(2.6f)
        camino2.reset()
        camino2.moveTo(a.cx - wTop, top + a.deAdulta(0.5f))
        camino2.quadTo(a.cx, top - a.deAdulta(2.4f), a.cx + wTop, top + a.deAdulta(0.5f))
        canvas.drawPath(camino2, trazo)
    }

    /** Cuello marinero: cuello claro con dos franjas azules, sobre los hombros. */
    private fun cuelloMarinero(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val w = a.ancho * 0.46f
        val y = a.cy - a.deAdulta(3f)
        val ht = a.deAdulta(13f)
        pincel.style = Paint.Style.FILL
        // cuello blanco: bandas caídas hacia los hombros
        pincel.color = 0xFFEDF1F6.toInt()
        camino.reset()
        // The collar runs from the neck corners at ±0.13·a.ancho out to the shoulders (±w at 30%
        // of ht) and down to ±0.72w at ht.
        camino.moveTo(a.cx - a.ancho * 0.13f, y)
        camino.lineTo(a.cx - w, y + ht * 0.30f)
        camino.lineTo(a.cx - w * 0.72f, y + ht)
        camino.lineTo(a.cx + w * 0.72f, y + ht)
        camino.lineTo(a.cx + w, y + ht * 0.30f)
        camino.lineTo(a.cx + a.ancho * 0.13f, y)
        camino.close()
        canvas.drawPath(camino, pincel)
        // 2 franjitas azules, la segunda más adentro
        trazo.color = 0xFF2F4E86.toInt()
        trazo.strokeWidth = a.deAdulta(1.6f)
        for (k in intArrayOf(0, 1)) {
            // s is 1 and then 0.82. The sides and bottom scale by s, so the second stripe sits
            // inside and higher, while both start at 0.30·ht. The path is never closed, so only
            // three sides are stroked.
            val s = 1f - k * 0.18f
            camino.reset()
            camino.moveTo(a.cx - w * s, y + ht * 0.30f)
            camino.lineTo(a.cx - w * 0.72f * s, y + ht * s)
            camino.lineTo(a.cx + w * 0.72f * s, y + ht * s)
            camino.lineTo(a.cx + w * s, y + ht * 0.30f)
            canvas.drawPath(camino, trazo)
        }
    }

    /** Boa de plumas alrededor del cuello, con plumas sueltas. */
    private fun boaDePlumas(canvas: Canvas, a: Cosmeticos.Anclaje) {
        val y = a.cy - a.deAdulta(1f)
        // ovillo de plumitas alrededor del cuello
        pincel.style = Paint.Style.FILL
        // Eleven puffs evenly spaced around an ellipse with a horizontal radius of 0.52·a.ancho
        // and a vertical radius of deAdulta(7f). Their size and shade alternate with the parity of
        // i.
        val n = 11
        for (i in 0 until n) {
            val ag = i * 2.0 * Math.PI / n
            val r = a.deAdulta(7f)
            val px = a.cx + a.ancho * 0.52f * Math.cos(ag).toFloat()
            val py = y + r * Math.sin(ag).toFloat()
            pincel.color = if (i % 2 == 0) 0xFFC79BEF.toInt() else 0xFFA877DA.toInt()
            val rr = a.deAdulta(if (i % 2 == 0) 6.6f else 5.4f)
            canvas.drawCircle(px, py, rr, pincel)
        }
        // plumas sueltas
        pincel.color = 0xFFDFC4F7.toInt()
        // The loose feathers sit at 0.14, 0.46 and 0.82 of a turn, 1.26 times farther out
        // horizontally and 1.35 times farther out vertically than the puffs.
        for (ag0 in floatArrayOf(0.14f, 0.46f, 0.82f)) {
            val ag = ag0 * 2.0 * Math.PI
            val px = a.cx + Math.cos(ag).toFloat() * (a.ancho * 0.52f) * 1.26f
            val py = y + Math.sin(ag).toFloat() * a.deAdulta(7f) * 1.35f
            canvas.drawCircle(px, py, a.deAdulta(3.2f), pincel)
        }
    }

    /** Par de alas: alcance (en anchos), altura de la punta, caída y color. */
    private data class Quad(val alcance: Float, val altoDePunta: Float, val caida: Float, val color: Int)

}
