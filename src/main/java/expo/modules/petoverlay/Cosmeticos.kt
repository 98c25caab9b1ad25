package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object Cosmeticos {

    /** Cuánto puede subir un objeto sobre la coronilla antes de pedir una caja más alta. */
    private const val LUGAR_SOBRE_LA_CORONILLA = 14.4f

    /**
     * The known set also includes every exclusive cosmetic.
     */
    val CONOCIDOS: Set<String> = setOf(
        "gorra", "vincha_flor", "sombrero_mago", "corona", "corona_dorada", "bufanda", "monito", "cascabel",
        "mochila", "capa", "alas", "mascara_batman", "anteojos_sol", "chaleco", "corbata", "baculo", "espada",
        "martillo", "antorcha", "orejas_elfo", "casco_caballero", "cuernos_demonio", "tunica_mago",
        "capa_estrellada", "varita_fuego", "varita_hielo", "varita_rayo", "varita_curativa", "arco", "hacha",
        "lanza", "katana", "guadana", "daga", "tridente", "boomerang", "latigo", "maza", "shuriken", "abanico",
        "baston_bo", "gancho_pirata", "anteojos_leer", "corbata_tejida", "baston_paseo", "barba_mago",
        "capucha_elfo", "sombrero_pirata", "parche_pirata", "casco_vikingo", "peto_armadura", "armadura_dorada",
        "tunica_elfo", "capa_real", "halo_angel", "corona_flores", "gorro_gnomo", "mascara_zorro", "gorro_raton",
        "panuelo_cuello", "collar_pinchos", "medalla", "kimono", "poncho", "alas_demonio", "capa_vampiro",
        "capa_hojas"
    ) + CosmeticosExclusivos.CONOCIDOS

    private val DE_TORSO: Set<String> = setOf(
        "chaleco", "corbata", "corbata_tejida", "tunica_mago", "tunica_elfo", "peto_armadura", "armadura_dorada",
        "kimono", "poncho"
    )

    private val DE_CABEZA: Set<String> = setOf(
        "gorra", "vincha_flor", "sombrero_mago", "corona", "corona_dorada", "mascara_batman", "anteojos_sol",
        "anteojos_leer", "orejas_elfo", "casco_caballero", "cuernos_demonio", "capucha_elfo", "sombrero_pirata",
        "parche_pirata", "casco_vikingo", "halo_angel", "corona_flores", "gorro_gnomo", "mascara_zorro",
        "gorro_raton"
    )

    /** Punta de cada arma: x en proporción del ancho, y en unidades de dibujo. */
    private val PUNTAS: Map<String, Pair<Float, Float>> = mapOf(
        "baculo" to (0.98f to -66f),
        "espada" to (0.92f to -52f),
        "martillo" to (0.9f to -46f),
        "antorcha" to (0.9f to -38f),
        "varita_fuego" to (0.98f to -44f),
        "varita_hielo" to (0.98f to -44f),
        "varita_rayo" to (0.98f to -44f),
        "varita_curativa" to (0.98f to -44f),
        "hacha" to (0.84f to -42f),
        "lanza" to (1.0f to -56f),
        "katana" to (0.94f to -54f),
        "guadana" to (0.96f to -56f),
        "daga" to (0.82f to -20f),
        "tridente" to (0.9f to -40f),
        "maza" to (0.88f to -40f),
        "baston_bo" to (0.55f to -58f),
        "baston_paseo" to (0.6f to -20f),
        "gancho_pirata" to (0.99f to -15f)
    )

    /** Dónde agarra la mano cada objeto: x en proporción del ancho, y en unidades de adulta. */
    private val AGARRES: Map<String, Pair<Float, Float>> = mapOf(
        "baculo" to (0.55f to 18f),
        "espada" to (0.52f to 16f),
        "martillo" to (0.52f to 16f),
        "antorcha" to (0.52f to 16f),
        "varita_fuego" to (0.5f to 14f),
        "varita_hielo" to (0.5f to 14f),
        "varita_rayo" to (0.5f to 14f),
        "varita_curativa" to (0.5f to 14f),
        "arco" to (0.82f to -10f),
        "boomerang" to (0.85f to -2f),
        "shuriken" to (0.6f to -2f),
        "hacha" to (0.5f to 16f),
        "lanza" to (0.42f to 20f),
        "katana" to (0.5f to 16f),
        "guadana" to (0.44f to 20f),
        "daga" to (0.52f to 12f),
        "tridente" to (0.48f to 20f),
        "latigo" to (0.56f to -2f),
        "maza" to (0.52f to 16f),
        "abanico" to (0.88f to 6f),
        "baston_bo" to (0.55f to 24f),
        "baston_paseo" to (0.6f to 18f),
        "gancho_pirata" to (0.58f to 4f),
        "sombrilla" to (0.88f to 12f),
        "libro" to (0.84f to 5f),
        "pelota" to (0.84f to 14f),
        "almohada" to (0.95f to 18f)
    )

    /**
     * This grip is used by any item without an entry in AGARRES. declaraAgarre tells whether an
     * item has its own entry.
     */
    private val AGARRE_POR_DEFECTO: Pair<Float, Float> = 0.55f to 8f

    val ARMAS_QUE_CORTAN: Set<String> = setOf("espada", "hacha", "katana", "guadana", "daga", "gancho_pirata")

    private val ARMAS_CON_EFECTO: Set<String> = setOf(
        "baculo", "espada", "martillo", "antorcha", "varita_fuego", "varita_hielo", "varita_rayo",
        "varita_curativa", "arco", "hacha", "lanza", "katana", "guadana", "daga", "tridente", "boomerang",
        "latigo", "maza", "shuriken", "abanico", "baston_bo", "gancho_pirata"
    )

    /**
     * Every weapon with an effect also counts as a hand item, along with the objects in this set.
     */
    private val DE_MANO: Set<String> =
        ARMAS_CON_EFECTO + setOf("baston_paseo", "sombrilla", "libro", "pelota", "almohada")

    private val CAPAS: Set<String> =
        setOf("capa", "capa_estrellada", "capa_real", "capa_vampiro", "capa_hojas", "capa_prisma")

    private val GORROS_ALTOS: Set<String> =
        setOf("sombrero_mago", "gorro_gnomo", "gorro_raton", "galera", "cuernos_demonio", "halo_angel")

    /**
     * The pens, path and box are shared and keep whatever the last drawing set. Each drawing
     * assigns the color, style and width it needs before using them.
     */
    private val pincel by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }

    private val trazo by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
    }

    private val camino by lazy { Path() }

    private val caja by lazy { RectF() }

    fun tieneEfectoDeAtaque(arte: String?): Boolean = arte in ARMAS_CON_EFECTO

    fun esDeMano(arte: String?): Boolean = arte in DE_MANO

    /** Borde inferior del casquete: de espaldas no hay ojos que respetar. */
    fun bordeDeCasquete(a: Anclaje, proporcion: Float, piso: Float, margenDeOjos: Float): Float {
        val borde = a.cy + a.ancho * proporcion
        if (a.deEspaldas) {
            return borde
        }
        // The edge is capped just above the top of the eyes, minus a margin, but never rises above
        // the floor line. If the two limits cross, the floor wins.
        return max(a.cy + a.ancho * piso, min(borde, a.ojosY - a.ojosR - a.ancho * margenDeOjos))
    }

    fun esArmaDePelea(arte: String?): Boolean = arte in ARMAS_CON_EFECTO

    fun esDeLaCara(arte: String?): Boolean =
        arte == "anteojos_sol" || arte == "anteojos_leer" || arte == "parche_pirata"

    fun muestraCorrea(arte: String?): Boolean = arte == "mascara_batman" || arte == "mascara_zorro"

    fun esDelPecho(arte: String?): Boolean = arte == "monito" || arte == "barba_mago" || arte == "medalla"

    fun esDeCabeza(arte: String?): Boolean = arte in DE_CABEZA

    fun esDeTorso(arte: String?): Boolean = arte in DE_TORSO

    fun soloSeVeDeFrente(arte: String?): Boolean = arte == "corbata" || arte == "corbata_tejida"

    private fun alcanceDelFilo(arte: String?, a: Anclaje, porDefecto: Float): Float {
        // Only items with an entry in PUNTAS have a blade, so the rest fall back to porDefecto.
        // The reach is the length of the rotated hand-to-tip vector.
        val filo = filoDesdeLaMano(arte, a) ?: return porDefecto
        return hypot(filo.first, filo.second)
    }

    /** Vector de la mano a la punta del arma, girado según el giro del arma. */
    private fun filoDesdeLaMano(arte: String?, a: Anclaje): Pair<Float, Float>? {
        val punta = PUNTAS[arte] ?: return null
        val agarre = AGARRES[arte] ?: AGARRE_POR_DEFECTO
        // The x offset is a fraction of the width, mirrored by mira, and the y offset is scaled by
        // a.u. For espada, dx = mira·(0.92−0.52)·ancho = mira·0.40·ancho and dy = (−52−16)·u =
        // −68u, before rotation.
        val dx = a.mira * (punta.first - agarre.first) * a.ancho
        val dy = (punta.second - agarre.second) * a.u
        val radianes = Math.toRadians(a.giroDelArma.toDouble())
        val coseno = cos(radianes).toFloat()
        val seno = sin(radianes).toFloat()
        // This is a standard 2D rotation by giroDelArma degrees. At 0 degrees the vector comes
        // back as (dx, dy) unchanged.
        return (dx * coseno - dy * seno) to (dx * seno + dy * coseno)
    }

    fun declaraAgarre(arte: String?): Boolean = AGARRES.containsKey(arte)

    fun declaraPunta(arte: String?): Boolean = PUNTAS.containsKey(arte)

    /**
     * The grip is mirrored to the side the figure faces by mira.
     */
    fun agarreX(arte: String?, a: Anclaje): Float =
        a.cx + a.mira * a.ancho * (AGARRES[arte] ?: AGARRE_POR_DEFECTO).first

    /**
     * The y value of AGARRES is in adult units, so it goes through deAdulta.
     */
    fun agarreY(arte: String?, a: Anclaje): Float =
        a.cy + a.deAdulta((AGARRES[arte] ?: AGARRE_POR_DEFECTO).second)

    fun esCapa(arte: String?): Boolean = arte in CAPAS

    /** Lado de la caja de dibujo que pide lo equipado. */
    fun cajaQueNecesita(e: Equipado): Float = max(
        if (esDeMano(e.lomo)) 134f else if (esCapa(e.lomo)) 122f else 114f,
        max(if (e.cabeza in GORROS_ALTOS) 146f else 114f, porElObjetoPreciado(e))
    )

    private fun porElObjetoPreciado(e: Equipado): Float {
        val objeto = e.dibujoDe(e.cabeza) ?: return 114f
        // If the object's box has a second value of −3, that gives 3·5.2 = 15.6, which is over
        // 14.4, so it needs the tall 146 box. Values of zero or above always keep 114.
        if (-ObjetosPreciados.caja(objeto)[1] * 5.2f > LUGAR_SOBRE_LA_CORONILLA) {
            return 146f
        }
        return 114f
    }

    fun cabeza(canvas: Canvas, arte: String?, a: Anclaje, dibujo: DibujoDeObjeto? = null) {
        // A precious object, then an exclusive item, take priority over the art. Because of the
        // short-circuit, exclusives are not tried once a precious object has been drawn.
        if (ObjetosPreciados.dibujar(canvas, dibujo, a) || CosmeticosExclusivos.cabeza(canvas, arte, a)) {
            return
        }
        // From behind, face items draw nothing and masks show only their hood or strap. Every
        // other art still goes through the when below.
        if (a.deEspaldas) {
            if (esDeLaCara(arte)) {
                return
            }
            if (muestraCorrea(arte)) {
                mascaraDesdeAtras(canvas, arte, a)
                return
            }
        }
        // An art with no branch here draws nothing.
        when (arte) {
            "anteojos_leer" -> anteojosDeLeer(canvas, a)
            "parche_pirata" -> parchePirata(canvas, a)
            "orejas_elfo" -> orejasDeElfo(canvas, a)
            "corona" -> corona(canvas, a, -1522870, -3696094)
            "gorro_gnomo" -> gorroDeGnomo(canvas, a)
            "gorro_raton" -> gorroDeRaton(canvas, a)
            "sombrero_mago" -> sombreroDeMago(canvas, a)
            "anteojos_sol" -> anteojos(canvas, a)
            "mascara_batman" -> mascaraBatman(canvas, a)
            "halo_angel" -> haloDeAngel(canvas, a)
            "vincha_flor" -> vinchaConFlor(canvas, a)
            "cuernos_demonio" -> cuernosDeDemonio(canvas, a)
            "sombrero_pirata" -> sombreroPirata(canvas, a)
            "mascara_zorro" -> mascaraZorro(canvas, a)
            "gorra" -> gorra(canvas, a)
            "corona_dorada" -> coronaImperial(canvas, a)
            "corona_flores" -> coronaDeFlores(canvas, a)
            "casco_caballero" -> cascoDeCaballero(canvas, a)
            "capucha_elfo" -> capuchaDeElfo(canvas, a)
            "casco_vikingo" -> cascoVikingo(canvas, a)
        }
    }

    /** Las máscaras vistas de espaldas: solo asoman la capucha o la correa. */
    private fun mascaraDesdeAtras(canvas: Canvas, arte: String?, a: Anclaje) {
        if (arte == "mascara_batman") {
            val ancho = a.ancho * 1.02f
            val arriba = a.cy - a.u * 2f
            val borde = bordeDeCasquete(a, 0.34f, 0.22f, 0.03f)
            orejasDeCapucha(canvas, a, -14473682)
            pincel.style = Paint.Style.FILL
            pincel.color = -14473682
            val mitad = ancho / 2f
            // The bottom is mirrored around borde, so the upper half of this ellipse ends exactly
            // at the edge of the skullcap.
            caja.set(a.cx - mitad, arriba, a.cx + mitad, (borde - arriba) * 2f + arriba)
            // Sweeping from 180° through 180° fills the upper half-ellipse, closed through its
            // center.
            canvas.drawArc(caja, 180f, 180f, true, pincel)
            trazo.color = -12828336
            trazo.strokeWidth = a.u * 1.8f
            canvas.drawLine(a.cx, arriba + a.ancho * 0.08f, a.cx, borde - a.ancho * 0.03f, trazo)
            return
        }
        orejasDeZorro(canvas, a)
        // From behind, the fox mask keeps its ears and the strap across the eye line.
        correaDeMascara(canvas, a, -2065860)
    }

    private fun correaDeMascara(canvas: Canvas, a: Anclaje, color: Int) {
        // The strap is 2.4 adult units high on each side of ojosY and spans 0.36 of the width on
        // each side of the center.
        pincel.color = color
        pincel.style = Paint.Style.FILL
        canvas.drawRoundRect(
            a.cx - a.ancho * 0.36f, a.ojosY - a.deAdulta(2.4f),
            a.cx + a.ancho * 0.36f, a.ojosY + a.deAdulta(2.4f),
            a.deAdulta(2.4f), a.deAdulta(2.4f), pincel
        )
    }
}
