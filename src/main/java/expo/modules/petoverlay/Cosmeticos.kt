package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * Draws back cosmetics, attack effects and auras onto a Canvas. Every drawing step sets the pincel
 * or trazo colour itself, because the same paints and the caja rect are reused by every cosmetic.
 *
 * Cosméticos dibujados alrededor de la mascota: capas, alas, bastones y armas con sus golpes.
 *
 * Las medidas se dan en unidades del sprite adulto y `Anclaje.deAdulta` las convierte a las
 * del ancla actual.
 *
 * Draws costume pieces onto a Canvas, placed around an Anclaje. pincel, trazo, camino and caja are
 * shared, so each drawing sets the color, width and style it needs before using them.
 */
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
        if (esDeMano(e.lomo)) CAJA_CON_ARMA else if (esCapa(e.lomo)) CAJA_CON_CAPA else CAJA_DE_DISENO,
        max(if (e.cabeza in GORROS_ALTOS) CAJA_CON_GORRO else CAJA_DE_DISENO, porElObjetoPreciado(e))
    )

    private fun porElObjetoPreciado(e: Equipado): Float {
        val objeto = e.dibujoDe(e.cabeza) ?: return CAJA_DE_DISENO
        // If the object's box has a second value of −3, that gives 3·5.2 = 15.6, which is over
        // 14.4, so it needs the tall 146 box. Values of zero or above always keep 114.
        if (-ObjetosPreciados.caja(objeto)[1] * ObjetosPreciados.RADIO_DE_OJO_DE_ADULTA > LUGAR_SOBRE_LA_CORONILLA) {
            return CAJA_CON_GORRO
        }
        return CAJA_DE_DISENO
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

  /** Máscara de murciélago: antifaz oscuro con orejas puntiagudas sobre la cabeza y lentes
   *  blancas sobre los ojos. */
  private fun mascaraBatman(canvas: Canvas, a: Anclaje) {
    val anchoMascara = a.ancho * 0.66f
    val topeCabeza = a.cy - a.deAdulta(1.0f)
    val abajoDeOjos = a.ojosY + a.ojosR * 1.6f

    // A negative Int literal here is an opaque ARGB color, since a full 0xFF alpha byte sets the
    // sign bit.
    pincel.color = -0xdcd9d2 // oscuro del antifaz

    // Orejas — dos triángulos puntiagudos sobre la cabeza
    for (signo in intArrayOf(-1, 1)) {
      // camino is shared across every drawing, so it must be reset before each shape or old
      // subpaths would be drawn again.
      camino.reset()
      val base = a.cx + signo * anchoMascara * 0.30f
      camino.moveTo(base, topeCabeza - a.deAdulta(13f))
      camino.lineTo(base - a.deAdulta(3.4f), topeCabeza + a.deAdulta(3f))
      camino.lineTo(base + a.deAdulta(3.4f), topeCabeza + a.deAdulta(3f))
      camino.close()
      canvas.drawPath(camino, pincel)
    }

    // Faja del antifaz — bajando por detrás de las orejas hasta debajo de los ojos
    camino.reset()
    camino.moveTo(a.cx - anchoMascara / 2f, topeCabeza + a.deAdulta(2f))
    camino.quadTo(a.cx, topeCabeza - a.deAdulta(6f), a.cx + anchoMascara / 2f, topeCabeza + a.deAdulta(2f))
    camino.lineTo(a.cx + anchoMascara / 2f, a.ojosY - a.ojosR * 0.2f)
    camino.quadTo(a.cx + anchoMascara * 0.24f, abajoDeOjos, a.cx, a.ojosY + a.ojosR * 0.4f)
    camino.quadTo(a.cx - anchoMascara * 0.24f, abajoDeOjos, a.cx - anchoMascara / 2f, a.ojosY - a.ojosR * 0.2f)
    camino.close()
    canvas.drawPath(camino, pincel)

    // Las dos lentes blancas, cada una centrada en un ojo
    pincel.color = -0x12100b
    for (signo in intArrayOf(-1, 1)) {
      camino.reset()
      val cxOjo = a.cx + a.ojosDx * signo
      // Multiplying by signo mirrors the quad for each eye. The edge toward the nose spans ojosR
      // 0.1 to 0.7, and the outer edge spans -0.5 to 0.5, so the lenses are reflections of each
      // other.
      val aVentana = a.ojosR * 1.1f * signo
      camino.moveTo(cxOjo - aVentana, a.ojosY + a.ojosR * 0.1f)
      camino.lineTo(cxOjo + aVentana, a.ojosY - a.ojosR * 0.5f)
      camino.lineTo(cxOjo + aVentana, a.ojosY + a.ojosR * 0.5f)
      camino.lineTo(cxOjo - aVentana, a.ojosY + a.ojosR * 0.7f)
      camino.close()
      canvas.drawPath(camino, pincel)
    }

    // Mientras ataca, cada ojo se enciende con un halo celeste y un núcleo casi blanco. La fuerza
    // sigue seno(π·avance): sube hasta el punto culminante y se desvanece; los dos ojos pulsan juntos.
    val progreso = if (a.atacando) avanceDeMagia(a.elapsed) else null
    // For an advance between 0 and 1, sin(π·p) is 0 at both ends and peaks at 1 when p = 0.5. Any
    // advance outside that range gives a value ≤ 0, and the check below then skips drawing.
    val fuerza = if (progreso != null) sin(PI * progreso).toFloat() else 0f
    // This skips the glow when it would be nearly invisible, and also when not attacking, since
    // fuerza is then 0.
    if (fuerza > 0.05f) {
      for (signo in intArrayOf(-1, 1)) {
        val cxOjo = a.cx + a.ojosDx * signo
        // Halo celeste tenue que crece con la fuerza
        pincel.color = (0x77 * fuerza).toInt().coerceIn(0, 0x77) shl 24 or 0x66E6FF
        canvas.drawCircle(cxOjo, a.ojosY, a.ojosR * (1.5f + fuerza), pincel)
        // Núcleo brillante casi blanco encima
        pincel.color = (0xDD * fuerza).toInt().coerceIn(0, 0xDD) shl 24 or 0xD8FBFF
        canvas.drawCircle(cxOjo, a.ojosY, a.ojosR * 0.72f, pincel)
      }
    }
  }

  /** Anteojos oscuros sobre los ojos: patillas, lentes redondas, puente y un reflejo en cada lente. */
  private fun anteojos(canvas: Canvas, a: Anclaje) {
    val y = a.ojosY
    val sep = a.ojosDx
    // Más grandes que los ojos
    val r = a.ojosR * 1.15f

    // Patillas desde el borde de cada lente hasta la sien
    trazo.color = -0xe4e1db
    trazo.strokeWidth = a.deAdulta(1.6f)
    canvas.drawLine(a.cx - sep - r * 0.6f, y, a.cx - a.ancho * 0.42f, y - a.deAdulta(1.5f), trazo)
    canvas.drawLine(a.cx + sep + r * 0.6f, y, a.cx + a.ancho * 0.42f, y - a.deAdulta(1.5f), trazo)

    // Lentes oscuras
    pincel.color = -0xdcd9d2
    for (signo in intArrayOf(-1, 1)) {
      canvas.drawCircle(a.cx + signo * sep, y, r, pincel)
    }

    // Puente entre las lentes
    trazo.color = -0xdcd9d2
    trazo.strokeWidth = a.deAdulta(2f)
    canvas.drawLine(a.cx - sep + r * 0.6f, y - r * 0.2f, a.cx + sep - r * 0.6f, y - r * 0.2f, trazo)

    // Reflejos grises sobre cada lente
    pincel.color = -0x827b6a
    for (signo in intArrayOf(-1, 1)) {
      val bx = a.cx + signo * sep
      canvas.drawCircle(bx - r * 0.35f, y - r * 0.35f, r * 0.32f, pincel)
    }
  }

  /** Anteojos de leer — lentes traslúcidas con marco fino, sobre los ojos. */
  private fun anteojosDeLeer(canvas: Canvas, a: Anclaje) {
    val y = a.ojosY
    val sep = a.ojosDx
    val r = a.ojosR * 1.1f // más grandes que los ojos

    // Patillas marrones desde el borde de cada lente hasta la sien
    trazo.color = -0x7395c1
    trazo.strokeWidth = a.deAdulta(1.3f)
    canvas.drawLine(a.cx - sep - r * 0.6f, y, a.cx - a.ancho * 0.42f, y - a.deAdulta(1.2f), trazo)
    canvas.drawLine(a.cx + sep + r * 0.6f, y, a.cx + a.ancho * 0.42f, y - a.deAdulta(1.2f), trazo)

    // Lente traslúcida (se ve el ojo) con borde marrón
    pincel.color = 0x33D8ECF5
    for (signo in intArrayOf(-1, 1)) {
      canvas.drawCircle(a.cx + sep * signo, y, r, pincel)
    }
    trazo.color = -0x7395c1
    trazo.strokeWidth = a.deAdulta(1.5f)
    for (signo in intArrayOf(-1, 1)) {
      canvas.drawCircle(a.cx + sep * signo, y, r, trazo)
    }

    // Puente hundido entre las dos lentes
    canvas.drawLine(a.cx - sep + r * 0.85f, y - r * 0.15f, a.cx + sep - r * 0.85f, y - r * 0.15f, trazo)

    // Reflejo nítido sobre el cristal
    pincel.color = 0x99FFFFFF.toInt()
    for (signo in intArrayOf(-1, 1)) {
      val bx = a.cx + sep * signo
      canvas.drawCircle(bx - r * 0.38f, y - r * 0.38f, r * 0.2f, pincel)
    }

    // Cordón de los anteojos: una curva tenue cae hacia afuera desde cada lente. De espaldas no se dibuja.
    if (!a.deEspaldas) {
      trazo.color = 0xFFB9A46A.toInt() // dorado pálido
      trazo.strokeWidth = a.deAdulta(0.8f)
      for (signo in intArrayOf(-1, 1)) {
        camino.reset()
        val aX = a.cx + (r * 0.9f + sep) * signo
        camino.moveTo(aX, y + r * 0.35f)
        camino.quadTo(
          a.cx + a.ancho * 0.52f * signo, y + a.deAdulta(7f),
          a.cx + a.ancho * 0.34f * signo, y + a.deAdulta(11f),
        )
        canvas.drawPath(camino, trazo)
      }
    }
  }

  /** Gorra con visera que apunta hacia donde mira. */
  private fun gorra(canvas: Canvas, a: Anclaje) {
    val anchoG = a.ancho * 1.0f
    val copaTop = a.cy - a.deAdulta(4f)
    val borde = bordeDeCasquete(a, 0.26f, 0.17f, 0.05f)

    // Visera — sale hacia donde mira; se dibuja antes que la copa para quedar detrás.
    // De espaldas la visera no se ve.
    if (!a.deEspaldas) {
      val base = a.cx + a.mira * anchoG * 0.06f // raíz de la visera, trasladada por la mirada
      val punta = a.cx + a.mira * anchoG * 0.62f // punta que sale hacia donde mira
      // pincel is shared and may carry another drawing's style, so FILL is set explicitly.
      pincel.style = Paint.Style.FILL
      pincel.color = 0xFF2F5789.toInt()
      camino.reset()
      camino.moveTo(base, borde - a.ancho * 0.07f)
      camino.quadTo(a.cx + a.mira * anchoG * 0.40f, borde - a.ancho * 0.08f, punta, borde - a.ancho * 0.02f)
      camino.quadTo(a.cx + a.mira * anchoG * 0.34f, borde + a.ancho * 0.015f, base, borde - a.ancho * 0.01f)
      camino.close()
      canvas.drawPath(camino, pincel)
    }

    // Copa — media luna
    pincel.style = Paint.Style.FILL
    pincel.color = 0xFF3E6FB0.toInt() // azul
    // The box is twice as tall as the gap from copaTop to borde, so the oval's center sits on
    // borde. The arc from 180° sweeping 180° is the upper half, and useCenter closes it into a
    // half-disc with its flat base on borde.
    caja.set(a.cx - anchoG / 2f, copaTop, a.cx + anchoG / 2f, copaTop + (borde - copaTop) * 2f)
    canvas.drawArc(caja, 180f, 180f, true, pincel)

    // Botón central
    pincel.color = 0xFF2F5789.toInt()
    canvas.drawCircle(a.cx, copaTop + a.ancho * 0.012f, a.ancho * 0.030f, pincel)

    // Banda oscura sobre la base de la copa
    val ladoVisera = 0.49f * anchoG
    caja.set(a.cx - ladoVisera, borde - a.ancho * 0.055f, a.cx + ladoVisera, borde)
    // This reuses the button color still held by pincel. Any draw inserted between the button and
    // here that changes the color would change the band and the strap.
    canvas.drawRect(caja, pincel)

    // De espaldas: la tira de ajuste en la parte trasera
    if (a.deEspaldas) {
      caja.set(a.cx - anchoG * 0.14f, borde - a.ancho * 0.07f, a.cx + anchoG * 0.14f, borde - a.ancho * 0.01f)
      canvas.drawRoundRect(caja, a.ancho * 0.02f, a.ancho * 0.02f, pincel)
    }
  }

  /** Vincha rosa con una flor sobre la sien. */
  private fun vinchaConFlor(canvas: Canvas, a: Anclaje) {
    val anchoV = a.ancho * 0.66f
    // Vincha — arco rosa alrededor de la parte alta de la cabeza
    trazo.color = -0x1b7958
    trazo.strokeWidth = a.deAdulta(5f)
    caja.set(a.cx - anchoV / 2f, a.cy + a.deAdulta(1f), a.cx + anchoV / 2f, a.cy + a.deAdulta(15f))
    // The arc runs from 195° to 345°, which is only the upper part of the oval. Passing false
    // draws a stroke with no lines to the center.
    canvas.drawArc(caja, 195f, 150f, false, trazo)

    // Flor sobre la sien (desplazada hacia donde mira)
    val fx = a.cx + a.mira * anchoV * 0.38f
    val fy = a.cy + a.deAdulta(3.4f)
    // Hojas verdes a cada lado
    pincel.color = -0x9057a4
    for (signo in intArrayOf(-1, 1)) {
      camino.reset()
      camino.moveTo(fx, fy + a.deAdulta(4f))
      camino.quadTo(fx + a.deAdulta(11f) * signo, fy + a.deAdulta(5f),
        fx + a.deAdulta(12.5f) * signo, fy + a.deAdulta(11.5f))
      camino.quadTo(fx + a.deAdulta(6f) * signo, fy + a.deAdulta(9f), fx, fy + a.deAdulta(4f))
      camino.close()
      canvas.drawPath(camino, pincel)
    }
    // Cinco pétalos rosados
    pincel.color = -0x083928
    for (i in 0 until 5) {
      // Starting at -90° puts the first petal on top. The five petals are spaced evenly, 72°
      // apart.
      val ang = Math.toRadians((i * 72 - 90).toDouble())
      canvas.drawCircle(fx + (cos(ang) * a.deAdulta(5.4f)).toFloat(),
        fy + (sin(ang) * a.deAdulta(5.4f)).toFloat(), a.deAdulta(4.4f), pincel)
    }
    // Centro amarillo
    pincel.color = -0x0d1d86
    canvas.drawCircle(fx, fy, a.deAdulta(3.6f), pincel)
  }

  /** Sombrero de mago violeta con estrella, ladeado según la mirada. */
  private fun sombreroDeMago(canvas: Canvas, a: Anclaje) {
    val anchoS = a.ancho * 0.56f
    // Everything up to restore() turns with the hat, including the attack flash. The pivot is at
    // brim height, and mira 1 tilts it -8°.
    canvas.save()
    canvas.rotate(-a.mira * 8f, a.cx, a.cy + a.deAdulta(4f)) // sigue hacia dónde mira + inclinado al costado

    // Punta — cono ladeado
    pincel.color = -0xa9ba71
    camino.reset()
    camino.moveTo(a.cx - anchoS * 0.32f, a.cy + a.deAdulta(5f))
    camino.lineTo(a.cx + anchoS * 0.32f, a.cy + a.deAdulta(5f))
    camino.lineTo(a.cx + anchoS * 0.03f, a.cy - a.deAdulta(32f))
    camino.close()
    canvas.drawPath(camino, pincel)

    // Ala — elipse chata sobre la frente
    pincel.color = -0xc0cd97
    caja.set(a.cx - anchoS * 0.56f, a.cy + a.deAdulta(3.2f), a.cx + anchoS * 0.56f, a.cy + a.deAdulta(8.6f))
    canvas.drawOval(caja, pincel)

    // Estrella dorada
    pincel.color = -0x0d2176
    estrella(canvas, a.cx + anchoS * 0.10f, a.cy - a.deAdulta(16f), a.deAdulta(3.2f))

    // Mientras ataca, la punta lanza un destello dorado (halo que pulsa + estrella brillante +
    // chispitas) con envolvente seno(π·avance). Se dibuja antes del restore para que el destello
    // rote con el sombrero.
    val avanceEst = if (a.atacando) avanceDeMagia(a.elapsed) else null
    val fuerzaEst = if (avanceEst != null) sin(PI * avanceEst).toFloat() else 0f
    if (fuerzaEst > 0.05f) {
      // This is the same point as the cone tip, so the flash starts from the tip.
      val ex = a.cx + anchoS * 0.03f
      val ey = a.cy - a.deAdulta(32f)
      pincel.color = (0x66 * fuerzaEst).toInt().coerceIn(0, 0x66) shl 24 or 0xF2DE8A
      canvas.drawCircle(ex, ey, a.deAdulta(6f + 7f * fuerzaEst), pincel)
      pincel.color = (0xFF * fuerzaEst).toInt().coerceIn(0, 0xFF) shl 24 or 0xFFF3C0
      estrella(canvas, ex, ey, a.deAdulta(3f + 3.5f * fuerzaEst))
      for (i in -1..1) {
        // With y pointing down, -π/2 is straight up. The three sparks fan out at ±0.55 rad around
        // it, and their distance grows from 9 to 24 adult units as the strength rises.
        val ang = -PI / 2 + i * 0.55
        val rr = a.deAdulta(9f + 15f * fuerzaEst)
        // The spark radius scales with strength, so the sparks shrink to nothing as the pulse
        // fades.
        canvas.drawCircle(ex + kotlin.math.cos(ang).toFloat() * rr,
          ey + kotlin.math.sin(ang).toFloat() * rr, a.deAdulta(1.7f) * fuerzaEst, pincel)
      }
    }

    canvas.restore()
  }

  /** Corona con gema central. accentoClaro = color de la corona, accentoOscuro = banda de la base. */
  private fun corona(canvas: Canvas, a: Anclaje, accentoClaro: Int, accentoOscuro: Int) {
    val anchoC = a.ancho * 0.52f
    val topeCabeza = a.cy + a.deAdulta(6f)
    val altoC = a.deAdulta(10f)

    // Silueta con 3 pinchos
    pincel.color = accentoClaro
    camino.reset()
    camino.moveTo(a.cx - anchoC / 2f, topeCabeza)
    camino.lineTo(a.cx - anchoC / 2f, topeCabeza - altoC * 0.55f)
    camino.lineTo(a.cx - anchoC * 0.30f, topeCabeza - altoC)
    camino.lineTo(a.cx - anchoC * 0.12f, topeCabeza - altoC * 0.5f)
    camino.lineTo(a.cx, topeCabeza - altoC * 1.1f)
    camino.lineTo(a.cx + anchoC * 0.12f, topeCabeza - altoC * 0.5f)
    camino.lineTo(a.cx + anchoC * 0.30f, topeCabeza - altoC)
    camino.lineTo(a.cx + anchoC / 2f, topeCabeza - altoC * 0.55f)
    camino.lineTo(a.cx + anchoC / 2f, topeCabeza)
    camino.close()
    canvas.drawPath(camino, pincel)

    pincel.color = accentoOscuro
    // The band is drawn after the silhouette so it covers the bottom 2.4 units of it.
    canvas.drawRect(a.cx - anchoC / 2f, topeCabeza - a.deAdulta(2.4f), a.cx + anchoC / 2f, topeCabeza, pincel)

    // Gema roja central
    pincel.color = -0x179584
    canvas.drawCircle(a.cx, topeCabeza - a.deAdulta(3.8f), a.deAdulta(1.9f), pincel)
  }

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

    private enum class Elemento {
        FUEGO, HIELO, RAYO, CURA
    }

    /** Cosméticos que van en la espalda. */
    fun lomo(canvas: Canvas, arte: String?, a: Anclaje, dibujo: DibujoDeObjeto? = null) {
        // Si el objeto trae su propio dibujo, se pinta ese.
        if (ObjetosPreciados.dibujar(canvas, dibujo, a)) return
        // The order sets priority. A custom drawing wins first, then the exclusive cosmetics, then
        // the built-in list below. A null or unknown arte with no override draws nothing.
        if (CosmeticosExclusivos.lomo(canvas, arte, a)) return
        when (arte ?: return) {
            "mochila" -> mochila(canvas, a)
            "alas" -> alas(canvas, a)
            "alas_demonio" -> alasDemonio(canvas, a)
            "capa" -> capa(canvas, a)
            "capa_vampiro" -> capaVampiro(canvas, a)
            "capa_hojas" -> capaDeHojas(canvas, a)
            "capa_estrellada" -> capaEstrellada(canvas, a)
            "capa_real" -> capaReal(canvas, a)
            "espada" -> espada(canvas, a)
            "katana" -> katana(canvas, a)
            "lanza" -> lanza(canvas, a)
            "hacha" -> hacha(canvas, a)
            "maza" -> maza(canvas, a)
            "daga" -> daga(canvas, a)
            "guadana" -> guadana(canvas, a)
            "tridente" -> tridente(canvas, a)
            "martillo" -> martillo(canvas, a)
            "baculo" -> baculo(canvas, a)
            "arco" -> arco(canvas, a)
            "varita_fuego" -> varita(canvas, a, 0xF0742E, Elemento.FUEGO)
            "varita_hielo" -> varita(canvas, a, 0x6FD0F0, Elemento.HIELO)
            "varita_rayo" -> varita(canvas, a, 0xFFE24A, Elemento.RAYO)
            "varita_curativa" -> varita(canvas, a, 0x88E58A, Elemento.CURA)
            "antorcha" -> antorcha(canvas, a)
            "shuriken" -> shuriken(canvas, a)
            "boomerang" -> boomerang(canvas, a)
            "abanico" -> abanico(canvas, a)
            "baston_bo" -> bastonBo(canvas, a)
            "baston_paseo" -> bastonDePaseo(canvas, a)
            "gancho_pirata" -> ganchoPirata(canvas, a)
            "latigo" -> latigo(canvas, a)
        }
    }

    /** Efectos que parten del arma mientras ataca, por arte. */
    fun efectoDeAtaque(canvas: Canvas, arte: String?, a: Anclaje) {
        // Attack effects appear only while the anchor is attacking.
        if (!a.atacando) return
        when (arte ?: return) {
            "espada" -> tajoDeEspada(canvas, a)
            "katana" -> arcoDeTajo(canvas, a, 0x99E6FF, 0xFFFFFF, 6f, 2.2f, 0.66f, "katana")
            "lanza" -> estocada(canvas, a)
            "hacha" -> arcoDeTajo(canvas, a, 0xFF6A3D, 0xFFF3C0, 12f, 4.5f, 0.62f, "hacha")
            "maza" -> mazazo(canvas, a)
            "daga" -> arcoDeTajo(canvas, a, 0xCFE8FF, 0xFFFFFF, 5f, 1.8f, 0.48f, "daga")
            "guadana" -> arcoDeTajo(canvas, a, 0x9AE87C, 0xF0FFE0, 12f, 4.5f, 0.68f, "guadana")
            "baculo" -> magiaDelBaculo(canvas, a)
            "arco" -> flechaDisparada(canvas, a)
            "varita_fuego" -> fuegoEnElPiso(canvas, a)
            "varita_hielo" -> hieloEnElPiso(canvas, a)
            "varita_rayo" -> rayoDeVarita(canvas, a)
            "varita_curativa" -> curacionDeVarita(canvas, a)
            "tridente" -> aguaDeTridente(canvas, a)
            "antorcha" -> fuegoDeAntorcha(canvas, a)
            "boomerang" -> vueloDeBoomerang(canvas, a)
            "abanico" -> rafagaDeAbanico(canvas, a)
            "baston_bo" -> giroDeBaston(canvas, a)
            "latigo" -> latigazo(canvas, a)
            "gancho_pirata" -> arcoDeTajo(canvas, a, 0xCFE8FF, 0xFFFFFF, 6f, 2.4f, 0.5f, "gancho_pirata")
            "martillo" -> golpeDeMartillo(canvas, a)
            "shuriken" -> vueloDeShuriken(canvas, a)
        }
    }

    /**
     * COLOR DEL AURA de cada objeto del jugador. Devuelve el rgb,
     * o null si el objeto no tiene un aura definida. La usa [auraDeItem].
     */
    private fun colorDeAura(arte: String?): Int? = when (arte ?: return null) {
        "varita_curativa" -> 0x88E58A            // verde curativo
        "varita_fuego" -> 0xF0742E               // naranja fuego
        "antorcha" -> 0xF0742E
        "varita_hielo" -> 0x6FD0F0               // azul hielo
        "varita_rayo" -> 0xFFE24A                // amarillo rayo
        "baculo" -> 0xB07CE8                     // morado mágico
        "tridente" -> 0x4FB8D8                   // azul agua
        "guadana" -> 0x9AE87C                    // verde espectral
        "arco", "espada", "katana", "daga", "hacha", "maza", "lanza", "martillo",
        "shuriken", "boomerang", "abanico", "baston_bo", "gancho_pirata", "latigo" -> 0xCFE8FF
        else -> null
    }

    /**
     * AURA DE CADA COSMÉTICO del propio jugador: un halo suave y pulsante con el color del
     * elemento, más las chispas o el gesto propio de cada objeto.
     */
    fun auraDeItem(canvas: Canvas, arte: String?, a: Anclaje) {
        // Objects with no aura colour, including a null arte, get no halo and no particles.
        val rgb = colorDeAura(arte) ?: return
        // p pulses between 0 and 1. Both halo alphas and radii below breathe with it.
        val p = 0.5f + 0.5f * sin(a.elapsed * 1.8f)
        // Halo blando a doble capa, sin recorte duro: parpadea como una luz viva.
        pincel.color = (((22 + 18 * p).toInt()) shl 24) or (rgb and 0xFFFFFF)
        canvas.drawCircle(a.cx, a.cy, a.ancho * (0.70f + 0.06f * p), pincel)
        pincel.color = (((18 + 14 * p).toInt()) shl 24) or (rgb and 0xFFFFFF)
        canvas.drawCircle(a.cx, a.cy, a.ancho * (0.50f + 0.04f * p), pincel)
        when (arte ?: return) {
            // Brasas que suben desde la base, alrededor del halo.
            "antorcha", "varita_fuego" -> for (i in 0 until 5) {
                // Five embers are staggered by 0.2 of a cycle, so they rise evenly spaced. t wraps
                // back to 0 when an ember reaches the top.
                val t = (a.elapsed * 0.7f + i * 0.2f) % 1f
                val x = a.cx + sin(a.elapsed * 3f + i * 2f) * a.ancho * 0.34f
                val y = a.cy + a.deAdulta(14f) - a.deAdulta(40f) * t
                // Alpha fades from 204 to 0 as the ember rises. The clamp keeps it inside one
                // byte.
                pincel.color = (((1f - t) * 204).toInt().coerceIn(0, 204) shl 24) or (rgb and 0xFFFFFF)
                // The radius shrinks from 2.2 to 0.6 adult units. The clamp stops the radius from
                // going negative.
                canvas.drawCircle(x, y, a.deAdulta(2.2f - t * 1.6f).coerceAtLeast(0f), pincel)
            }
            // Copos que caen alrededor.
            "varita_hielo" -> {
                for (i in 0 until 5) {
                    val t = (a.elapsed * 0.32f + i * 0.2f) % 1f
                    val x = a.cx + sin(a.elapsed * 1.2f + i * 1.7f) * a.ancho * 0.44f
                    val y = a.cy - a.deAdulta(20f) + a.deAdulta(40f) * t
                    pincel.color = (((1f - t) * 187).toInt().coerceIn(0, 187) shl 24) or (rgb and 0xFFFFFF)
                    canvas.drawCircle(x, y, a.deAdulta(1.6f), pincel)
                }
                // Resplandor frío en el costado.
                pincel.color = (0.6f * 255).toInt().coerceIn(0, 255) shl 24 or (rgb and 0xFFFFFF)
                estrella(canvas, a.cx + a.ancho * 0.40f, a.cy - a.deAdulta(6f), a.deAdulta(2.6f) * p)
            }
            // Gotas que caen.
            "tridente" -> for (i in 0 until 5) {
                val t = (a.elapsed * 0.55f + i * 0.2f) % 1f
                val x = a.cx + cos(i * 1.3f) * a.ancho * 0.44f
                val y = a.cy - a.deAdulta(14f) + a.deAdulta(34f) * t
                pincel.color = (((1f - t) * 187).toInt().coerceIn(0, 187) shl 24) or (rgb and 0xFFFFFF)
                canvas.drawCircle(x, y, a.deAdulta(1.8f), pincel)
            }
            // Chispas eléctricas intermitentes alrededor del aura.
            "varita_rayo" -> for (i in 0 until 4) {
                val t = (a.elapsed * 2.4f + i * 0.37f) % 1f
                // Each spark shows for only the first 45% of its cycle, which gives the flicker.
                if (t > 0.45f) continue   // destellan a saltos: se ven eléctricas
                // The whole-number part jumps by 1 radian in steps, so sparks hop to new spots
                // instead of gliding.
                val ang = i * 1.9f + (a.elapsed * 0.7f).toInt()
                val ex = a.cx + cos(ang) * a.ancho * 0.52f
                val ey = a.cy + sin(ang) * a.ancho * 0.40f
                trazo.color = 0xDD000000.toInt() or (rgb and 0xFFFFFF)
                trazo.strokeWidth = a.deAdulta(1.8f)
                canvas.drawLine(ex, ey, ex + a.deAdulta(4f), ey - a.deAdulta(5f), trazo)
            }
            // Brillos mágicos: partículas que flotan y giran.
            "baculo" -> for (i in 0 until 4) {
                val ang = a.elapsed * 1.5f + i * 1.57f
                val ex = a.cx + cos(ang) * a.ancho * 0.56f
                val ey = a.cy + sin(ang) * a.ancho * 0.30f
                pincel.color = 0xAA000000.toInt() or (rgb and 0xFFFFFF)
                estrella(canvas, ex, ey, a.deAdulta(2f))
            }
            // Los demás: destellos que suben alrededor del halo.
            else -> for (i in 0 until 4) {
                val t = (a.elapsed * 0.45f + 0.25f * i) % 1f
                // This is an offset from cx. It is added at the draw call.
                val x = cos(a.elapsed * 1.1f + i * 1.57f) * a.ancho * 0.52f
                val y = a.cy + a.deAdulta(14f) - a.deAdulta(32f) * t
                pincel.color = (((1f - t) * 170).toInt().coerceIn(0, 170) shl 24) or (rgb and 0xFFFFFF)
                canvas.drawCircle(a.cx + x, y, a.deAdulta(1.9f - t).coerceAtLeast(0f), pincel)
            }
        }
    }

    // ==================== MAGIA CARGADA DEL BÁCULO ====================
    //
    // El ciclo del golpe se lee como una historia: primero el báculo CARGA energía en la
    // punta (halos que crecen y chispas que giran), y al terminar esa carga SUELTA una esfera
    // de magia hacia adelante. Solo el hechizo del BÁCULO hace esto.

    /** Fracción del ciclo agotada; 0 si el tiempo no es finito. */
    private fun faseDeGolpe(elapsed: Float): Float {
        if (!elapsed.isFinite()) return 0f
        val ciclo = Combate.CICLO
        // The double modulo keeps the result in [0, 1) even for negative elapsed. For example,
        // -0.1 gives (-0.1 + 1.1) / 1.1 ≈ 0.909.
        return ((elapsed % ciclo) + ciclo) % ciclo / ciclo
    }

    // La carga ocupa la primera fracción del ciclo (≈ 28/110); el resto es el vuelo.

    /** 0→1 mientras se CARGA la magia; null si no es momento de cargar. */
    internal fun cargaDeMagia(elapsed: Float): Float? {
        val t = faseDeGolpe(elapsed)
        // The charge uses t < 0.2545 (28/110 of the cycle). A non-finite elapsed gives t = 0, so
        // it counts as the start of a charge.
        return if (t < 0.25454548f) (t / 0.25454548f).coerceIn(0f, 1f) else null
    }

    /** 0→1 mientras VUELA la esfera de magia; null si todavía se está cargando. */
    internal fun avanceDeMagia(elapsed: Float): Float? {
        val t = faseDeGolpe(elapsed)
        // This is the complement of cargaDeMagia. 0.74545455 = 1 − 0.25454548, so flight maps the
        // rest of the cycle onto 0→1.
        return if (t < 0.25454548f) null else ((t - 0.25454548f) / 0.74545455f).coerceIn(0f, 1f)
    }

    /**
     * Mientras carga, la punta del báculo se enciende con halos y chispas que giran; después,
     * una esfera de energía vuela en arco hacia adelante, con estela y rayos a su alrededor,
     * sin salirse del lienzo.
     */
    private fun magiaDelBaculo(canvas: Canvas, a: Anclaje) {
        // mira scales every horizontal offset, so its sign picks the side the staff and the shot
        // face.
        val px = a.cx + a.mira * a.ancho * 0.98f
        val py = a.cy - a.deAdulta(66f)
        val magenta = 0xB07CE8

        val carga = cargaDeMagia(a.elapsed)
        if (carga != null) {
            // La punta se enciende: dos halos que crecen con la carga.
            pincel.color = 0x44B07CE8
            canvas.drawCircle(px, py, a.ancho * (carga * 0.3f + 0.18f), pincel)
            pincel.color = 0x88B07CE8.toInt()
            canvas.drawCircle(px, py, a.ancho * (carga * 0.18f + 0.1f), pincel)
            // Chispas que giran alrededor de la punta.
            pincel.color = 0xFFE9DCFB.toInt()
            for (i in 0 until 5) {
                val ang = a.elapsed * 7f + i * 1.26f
                val giro = a.ancho * (carga * 0.1f + 0.22f)
                canvas.drawCircle(cos(ang) * giro + px, sin(ang) * giro + py, a.deAdulta(2.4f) * carga, pincel)
            }
        } else {
            val avance = avanceDeMagia(a.elapsed) ?: return
            val resto = 1f - avance
            // This is an ease-out. avance 0.5 gives suave 0.75, so the sphere moves fast at first
            // and slows near the target.
            val suave = 1f - resto * resto
            // Brightness fades quadratically and reaches 0 at the end of the flight. avance 0.5
            // gives 0.75.
            val brillo = (1f - avance * avance).coerceIn(0f, 1f)
            // The sphere grows from 0.54 to 0.864 times ancho as suave goes from 0 to 1.
            var radio = a.ancho * 0.72f * (0.45f * suave + 0.75f)
            // La esfera y su alcance se achican para caber en el lienzo.
            if (a.lienzoW > 0f && a.lienzoH > 0f) {
                // The radius is capped at 30% of the smaller canvas side, but only when both sizes
                // are known.
                radio = min(radio, min(a.lienzoW * 0.3f, a.lienzoH * 0.3f))
            }
            val alcanceMax = a.ancho * 1.7f
            val alcance = if (a.lienzoW > 0f)
                // Reach stops short of half the canvas width minus the radius and a 2-unit margin.
                // For example, W=200 and radio=40 give 58 (with deAdulta(2)=2). The clamp prevents
                // a negative reach.
                min(alcanceMax, (a.lienzoW / 2f - radio - a.deAdulta(2f)).coerceAtLeast(0f)) else alcanceMax
            val tx = a.cx + a.mira * alcance
            val ty = a.cy - a.deAdulta(40f)
            val dx = tx - px
            val dy = ty - py
            // Vuela en arco: avanza hacia el blanco y se eleva a mitad de camino.
            val bx = dx * suave + px
            // sin(suave·π) is 0 at both ends and peaks halfway. Subtracting it lifts the sphere up
            // to 14 adult units mid-flight.
            val by = dy * suave + py - sin(suave * PI).toFloat() * a.deAdulta(14f)

            // Estela: ecos cada vez más chicos y tenues detrás de la esfera.
            for (i in 1 until 5) {
                // Each echo trails 0.075 of suave further back. The clamp pins late echoes to the
                // staff tip.
                val atras = (suave - 0.075f * i).coerceAtLeast(0f)
                val ey = py + dy * atras - sin(atras * PI).toFloat() * a.deAdulta(14f)
                // Echo alphas are 60, 46, 32 and 18. Their radius factors shrink from 0.40 to
                // 0.19.
                pincel.color = ((74 - i * 14).coerceAtLeast(0) shl 24) or magenta
                canvas.drawCircle(px + dx * atras, ey, radio * (0.47f - i * 0.07f), pincel)
            }

            // Esfera por capas, de afuera hacia el núcleo claro.
            pincel.color = ((85 * brillo).toInt().coerceIn(0, 85) shl 24) or magenta
            canvas.drawCircle(bx, by, radio, pincel)
            pincel.color = ((170 * brillo).toInt().coerceIn(0, 170) shl 24) or magenta
            canvas.drawCircle(bx, by, 0.64f * radio, pincel)
            val alfa = (255 * brillo).toInt()
            pincel.color = (alfa.coerceIn(0, 255) shl 24) or 0xC79BF0
            canvas.drawCircle(bx, by, 0.42f * radio, pincel)
            pincel.color = (alfa.coerceIn(0, 255) shl 24) or 0xF2E9FF
            canvas.drawCircle(bx, by, 0.21f * radio, pincel)

            // Rayos que giran alrededor de la esfera.
            trazo.color = ((204 * brillo).toInt().coerceIn(0, 204) shl 24) or 0xE9DCFB
            trazo.strokeWidth = a.deAdulta(2.6f)
            for (i in 0 until 6) {
                val ang = a.elapsed * 4f + 1.05f * i
                val r0 = radio * 0.47f
                val r1 = (sin(a.elapsed * 9f + i) * 0.14f + 0.72f) * radio
                canvas.drawLine(bx + cos(ang) * r0, by + sin(ang) * r0, cos(ang) * r1 + bx, by + sin(ang) * r1, trazo)
            }
        }
    }

    /**
     * Mochila vista desde atrás: las dos asas asomando por arriba, el cuerpo, la tapa,
     * el cierre y un bolsillo abajo.
     */
    private fun mochila(canvas: Canvas, a: Anclaje) {
        val ancho = a.ancho * 1.9f
        val arriba = a.cy - a.deAdulta(13f)
        val abajo = a.cy + a.deAdulta(15f)
        // Asas.
        pincel.color = 0xFF3A5C46.toInt()
        // The straps are drawn before the body, which starts at arriba. Only the top 8 adult units
        // of each strap stay visible.
        for (lado in intArrayOf(-1, 1)) {
            val dx = lado * ancho * 0.4f
            caja.set(a.cx + dx - a.deAdulta(4f), arriba - a.deAdulta(8f), a.cx + dx + a.deAdulta(4f),
                a.deAdulta(14f) + arriba)
            canvas.drawRoundRect(caja, a.deAdulta(3.4f), a.deAdulta(3.4f), pincel)
        }
        // Cuerpo.
        pincel.color = 0xFF4E7A5E.toInt()
        val mitad = ancho / 2f
        caja.set(a.cx - mitad, arriba, a.cx + mitad, abajo)
        canvas.drawRoundRect(caja, a.deAdulta(6f), a.deAdulta(6f), pincel)
        // Tapa.
        pincel.color = 0xFF3E6249.toInt()
        // The lid is drawn after the body and covers its top 13 units, so it must come second.
        caja.set(a.cx - mitad, arriba, a.cx + mitad, a.deAdulta(13f) + arriba)
        canvas.drawRoundRect(caja, a.deAdulta(6f), a.deAdulta(6f), pincel)
        // Cierre.
        pincel.color = 0xFFD8C48A.toInt()
        canvas.drawRect(a.cx - a.deAdulta(3f), arriba + a.deAdulta(9f), a.cx + a.deAdulta(3f),
            arriba + a.deAdulta(16f), pincel)
        // Bolsillo.
        pincel.color = 0xFF43684F.toInt()
        val bolsillo = ancho * 0.3f
        caja.set(a.cx - bolsillo, abajo - a.deAdulta(11f), a.cx + bolsillo, abajo - a.deAdulta(1f))
        canvas.drawRoundRect(caja, a.deAdulta(3f), a.deAdulta(3f), pincel)
    }

    // ---------------- VARIANTES (capa) ----------------

    /** Capa corta: paño de cuello a ruedo + cierre sobre el pecho. */
    private fun capa(canvas: Canvas, a: Anclaje) {
        mantoDeCapa(canvas, a, 0xFF8A3550.toInt())
        // Cierre sobre el esternón.
        pincel.color = 0xFFB04766.toInt()
        caja.set(a.cx - a.ancho * 0.20f, a.cy - a.deAdulta(20f), a.cx + a.ancho * 0.20f, a.cy - a.deAdulta(14f))
        canvas.drawRoundRect(caja, a.deAdulta(2.5f), a.deAdulta(2.5f), pincel)
    }

    /**
     * Manto de la capa: forro opcional detrás, paño con el ruedo elegido, bandas oscuras y la
     * pieza del cuello. El camino baja por un lado, recorre el ruedo y se cierra arriba, para
     * que el color llene toda la forma.
     */
    private fun mantoDeCapa(
        canvas: Canvas,
        a: Anclaje,
        tela: Int,
        forro: Int = 0,
        ruedoDe: RuedoDeCapa = RuedoDeCapa.RECTO,
        cuello: CuelloDeCapa = CuelloDeCapa.NINGUNO,
    ) {
        val altoCabeza = a.cy - a.ojosY
        val cuelloY = a.cy - altoCabeza * 0.95f
        // The hem sits 4 adult units above the floor, but never higher than 22 units below the
        // centre, so the cape stays visible when the floor is close.
        val ruedo = pisoDe(a).let { piso -> (piso - a.deAdulta(4f)).coerceAtLeast(a.cy + a.deAdulta(22f)) }

        // The cape tilts against the facing direction, so the hem trails behind the pet.
        val inclinada = -a.mira
        // Sway of ±3 adult units, minus the drag term.
        val vaivén = sin(a.elapsed * 2f) * a.deAdulta(3f) - a.arrastre * 3f
        val lado = a.ancho * 0.38f
        val anchoRuedo = a.ancho * 1.20f
        val caida = inclinada * a.deAdulta(4f) + vaivén

        // El forro (si lo hay) va detrás, algo más ancho y más largo que el paño.
        if (forro != 0) {
            pincel.color = forro
            camino.reset()
            camino.moveTo(a.cx - lado * 1.10f, cuelloY)
            camino.lineTo(a.cx + lado * 1.10f, cuelloY)
            camino.lineTo(a.cx + anchoRuedo * 1.05f + caida, ruedo + a.deAdulta(2f))
            camino.quadTo(a.cx + caida * 0.4f, ruedo + a.deAdulta(7f), a.cx - anchoRuedo * 1.05f + caida, ruedo + a.deAdulta(2f))
            camino.close()
            canvas.drawPath(camino, pincel)
        }

        pincel.color = tela
        camino.reset()
        camino.moveTo(a.cx - lado, cuelloY)
        camino.lineTo(a.cx + lado, cuelloY)
        camino.lineTo(a.cx + anchoRuedo + caida, ruedo)
        // Must follow the lineTo to the right hem corner. dibujarRuedo continues from the current
        // point, right to left, and ends at the left corner, so close() then returns to the left
        // side of the neck.
        dibujarRuedo(ruedoDe, a, anchoRuedo, caida, ruedo)
        camino.close()
        canvas.drawPath(camino, pincel)

        // Bandas oscuras de la tela doblada en el cuello.
        trazo.color = oscurecer(tela, 0.22f)
        trazo.strokeWidth = a.deAdulta(1.8f)
        canvas.drawLine(a.cx - lado * 0.5f, cuelloY + a.deAdulta(6f), a.cx - anchoRuedo * 0.55f + caida, ruedo - a.deAdulta(2f), trazo)
        canvas.drawLine(a.cx + lado * 0.5f, cuelloY + a.deAdulta(6f), a.cx + anchoRuedo * 0.55f + caida, ruedo - a.deAdulta(2f), trazo)

        // La pieza donde se abrocha la capa, en la altura donde está la cara.
        val yCara = a.cy - altoCabeza * 0.16f
        // Fraction of the way from neck to hem at face height, clamped to 0..1, so the clasp width
        // follows the cape's slope. With cuelloY 100, ruedo 200 and yCara 150, t is 0.5 and
        // anchoEnLaCara sits halfway between lado and anchoRuedo.
        val tEnLaCara = ((yCara - cuelloY) / (ruedo - cuelloY)).coerceIn(0f, 1f)
        val anchoEnLaCara = lado + (anchoRuedo - lado) * tEnLaCara
        dibujarCuelloDeCapa(canvas, cuello, a, lado, cuelloY, tela, yCara, anchoEnLaCara)
    }

    /** Recorre el ruedo de derecha a izquierda (la caída lo desplaza de lado). */
    private fun dibujarRuedo(cual: RuedoDeCapa, a: Anclaje, ruedo: Float, caida: Float, abajo: Float) {
        val derecha = a.cx + ruedo + caida
        val izquierda = a.cx - ruedo + caida
        when (cual) {
            RuedoDeCapa.RECTO -> camino.quadTo(a.cx + caida * 0.4f, abajo + a.deAdulta(5f), izquierda, abajo)
            RuedoDeCapa.ONDAS -> {
                // Three equal scallops. Each control point dips 9 units below the hem, midway
                // along its segment.
                val medio = (derecha - izquierda) / 3f
                for (k in 1..3) {
                    val extremo = derecha - medio * k
                    camino.quadTo(extremo + medio * 0.5f, abajo + a.deAdulta(9f), extremo, abajo + a.deAdulta(1f))
                }
            }
            RuedoDeCapa.PICOS -> {
                // Four peaks: each goes down 7 units at its midpoint, then back to 1 unit above
                // the hem.
                val medio = (derecha - izquierda) / 4f
                for (k in 1..4) {
                    val extremo = derecha - medio * k
                    camino.lineTo(extremo + medio * 0.5f, abajo + a.deAdulta(7f))
                    camino.lineTo(extremo, abajo - a.deAdulta(1f))
                }
            }
            RuedoDeCapa.HOJAS -> {
                val medio = (derecha - izquierda) / 5f
                for (k in 1..5) {
                    val extremo = derecha - medio * k
                    camino.quadTo(extremo + medio * 0.5f, abajo + a.deAdulta(11f), extremo, abajo)
                }
            }
        }
    }

    /** Lo que el manto trae en el cuello: una franja de piel con botones, un cuello alto de dos solapas o nada. */
    private fun dibujarCuelloDeCapa(
        canvas: Canvas,
        cual: CuelloDeCapa,
        a: Anclaje,
        anchoCuello: Float,
        cuelloY: Float,
        tela: Int,
        yCara: Float,
        anchoEnLaCara: Float,
    ) {
        when (cual) {
            CuelloDeCapa.NINGUNO -> Unit

            CuelloDeCapa.PIEL -> {
                // Sets fill explicitly, since pincel is shared between pieces.
                pincel.style = Paint.Style.FILL
                pincel.color = 0xFFF4F1E8.toInt()
                // The fur band takes 94 % of the cape width at face height. The buttons sit at the
                // centre and at ±62 % of that half-width.
                val rx = anchoEnLaCara * 0.94f
                caja.set(a.cx - rx, yCara - a.deAdulta(6f), a.cx + rx, yCara + a.deAdulta(6f))
                canvas.drawRoundRect(caja, a.deAdulta(5f), a.deAdulta(5f), pincel)
                pincel.color = 0xFF2E2B26.toInt()
                for (k in -1..1) canvas.drawCircle(a.cx + rx * 0.62f * k, yCara, a.deAdulta(1.8f), pincel)
            }

            CuelloDeCapa.ALTO -> {
                pincel.style = Paint.Style.FILL
                pincel.color = oscurecer(tela, 0.12f)
                val fuera = a.ancho * 0.95f
                // The same lapel is mirrored to each side with the sign of lado.
                for (lado in intArrayOf(-1, 1)) {
                    camino.reset()
                    camino.moveTo(a.cx + lado * fuera * 0.24f, cuelloY + a.deAdulta(6f))
                    camino.quadTo(a.cx + lado * fuera * 1.00f, cuelloY + a.deAdulta(1f), a.cx + lado * fuera * 1.06f, cuelloY - a.deAdulta(8f))
                    camino.quadTo(a.cx + lado * fuera * 0.62f, cuelloY - a.deAdulta(2f), a.cx + lado * fuera * 0.24f, cuelloY + a.deAdulta(6f))
                    camino.close()
                    canvas.drawPath(camino, pincel)
                }
            }
        }
    }

    private fun alas(canvas: Canvas, a: Anclaje) {
        val envergadura = a.ancho * 1.22f
        // Flap of ±7 adult units, shared by both wings and their veins.
        val aleteo = sin(a.elapsed * 2.6f) * a.deAdulta(7f)
        pincel.color = 0xFFEDE6F7.toInt()
        for (signo in intArrayOf(-1, 1)) {
            camino.reset()
            // Both cubics start and end at the same back point, so each wing is a closed shape.
            camino.moveTo(a.cx, a.cy - a.deAdulta(8f))
            camino.cubicTo(
                a.cx + signo * envergadura * 0.45f, a.cy - a.deAdulta(42f) - aleteo,
                a.cx + signo * envergadura * 1.02f, a.cy - a.deAdulta(26f) - aleteo,
                a.cx + signo * envergadura * 0.92f, a.cy + a.deAdulta(4f),
            )
            camino.cubicTo(
                a.cx + signo * envergadura * 0.58f, a.cy + a.deAdulta(11f),
                a.cx + signo * envergadura * 0.26f, a.cy + a.deAdulta(3f),
                a.cx, a.cy - a.deAdulta(8f),
            )
            canvas.drawPath(camino, pincel)
        }
        // Nervaduras.
        trazo.color = 0xFFCFC2E6.toInt()
        trazo.strokeWidth = a.deAdulta(1.8f)
        for (signo in intArrayOf(-1, 1)) {
            canvas.drawLine(a.cx + signo * envergadura * 0.3f, a.cy - a.deAdulta(14f) - aleteo * 0.5f, a.cx + signo * envergadura * 0.8f, a.cy - a.deAdulta(6f) - aleteo * 0.5f, trazo)
            canvas.drawLine(a.cx + signo * envergadura * 0.26f, a.cy - a.deAdulta(4f), a.cx + signo * envergadura * 0.72f, a.cy + a.deAdulta(2f), trazo)
        }
        // Broche en el lomo, donde nacen las alas.
        pincel.color = 0xFFCFC2E6.toInt()
        canvas.drawCircle(a.cx, a.cy - a.deAdulta(8f), a.deAdulta(2.4f), pincel)
    }

    // ---------------- UTILERÍA ----------------

    /** Bastón de paseo: caña con puño curvo, veta clara y contera. */
    private fun bastonDePaseo(canvas: Canvas, a: Anclaje) {
        val front = a.mira
        val baseX = a.cx + front * a.ancho * 0.62f
        val topY = a.cy - a.deAdulta(6f)
        val botY = a.cy + a.deAdulta(30f)
        trazo.color = 0xFF7A4E28.toInt()
        trazo.strokeWidth = a.deAdulta(3f)
        canvas.drawLine(baseX, topY, baseX, botY, trazo)
        // Puño: gallito curvo.
        camino.reset()
        camino.moveTo(baseX, topY)
        // The handle curves back toward the body, against the facing direction.
        camino.quadTo(baseX, topY - a.deAdulta(7f), baseX - front * a.deAdulta(5.5f), topY - a.deAdulta(6.2f))
        camino.quadTo(baseX - front * a.deAdulta(8.5f), topY - a.deAdulta(5.6f), baseX - front * a.deAdulta(7f), topY - a.deAdulta(1.2f))
        canvas.drawPath(camino, trazo)

        // Veta clara de la caña y contera.
        trazo.color = 0xFFA9743F.toInt()
        trazo.strokeWidth = a.deAdulta(1f)
        canvas.drawLine(baseX - a.deAdulta(0.7f), topY + a.deAdulta(3f), baseX - a.deAdulta(0.7f), botY - a.deAdulta(4f), trazo)
        pincel.color = 0xFF2E2A26.toInt()
        caja.set(baseX - a.deAdulta(2.2f), botY - a.deAdulta(1.6f), baseX + a.deAdulta(2.2f), botY + a.deAdulta(1.6f))
        canvas.drawRoundRect(caja, a.deAdulta(1.2f), a.deAdulta(1.2f), pincel)
    }

    /** Báculo: asta larga con cristal arcano en la punta, junto al torso. */
    private fun baculo(canvas: Canvas, a: Anclaje) {
        val front = a.mira
        val baseX = a.cx + front * a.ancho * 0.55f
        val baseY = a.cy + a.deAdulta(18f)
        val topX = a.cx + front * a.ancho * 0.98f
        val topY = a.cy - a.deAdulta(62f)
        trazo.color = 0xFFD9B87A.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        canvas.drawLine(baseX, baseY, topX, topY, trazo)
        // Cristal arcano.
        pincel.color = 0x59B07CE8
        canvas.drawCircle(topX, topY, a.deAdulta(8.5f), pincel)
        pincel.color = 0xFFB07CE8.toInt()
        canvas.drawCircle(topX, topY, a.deAdulta(5f), pincel)
        pincel.color = 0xFFE9DCFB.toInt()
        canvas.drawCircle(topX - a.deAdulta(1.4f), topY - a.deAdulta(1.4f), a.deAdulta(1.8f), pincel)
    }

    /** Espada: hoja clara con filo, guarda dorada y empuñadura. */
    private fun espada(canvas: Canvas, a: Anclaje) {
        val front = a.mira
        val rootX = a.cx + front * a.ancho * 0.52f
        val rootY = a.cy + a.deAdulta(16f)
        val tipX = a.cx + front * a.ancho * 0.92f
        val tipY = a.cy - a.deAdulta(52f)
        val dx = tipX - rootX
        val dy = tipY - rootY
        // The lower bound prevents division by zero if tip and root coincide.
        val largo = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
        // Unit perpendicular (-dy, dx)/largo. Offsetting by grosor to each side gives a blade base
        // 2 × grosor wide.
        val nx = -dy / largo // normal para dar grosor a la hoja
        val ny = dx / largo
        // Arranque de la hoja a un 16 % del largo, sobre la empuñadura.
        val guardaX = rootX + dx * 0.16f
        val guardaY = rootY + dy * 0.16f
        val grosor = a.deAdulta(2.6f)

        pincel.color = 0xFFD3D9E4.toInt()
        camino.reset()
        camino.moveTo(guardaX + nx * grosor, guardaY + ny * grosor)
        camino.lineTo(tipX, tipY)
        camino.lineTo(guardaX - nx * grosor, guardaY - ny * grosor)
        camino.close()
        canvas.drawPath(camino, pincel)
        trazo.color = 0xFFF0F3F8.toInt()
        trazo.strokeWidth = a.deAdulta(1.2f)
        canvas.drawLine(guardaX, guardaY, tipX, tipY, trazo)
        // Guarda dorada.
        trazo.color = 0xFFC79A2B.toInt()
        trazo.strokeWidth = a.deAdulta(3.2f)
        canvas.drawLine(guardaX + nx * a.deAdulta(5f), guardaY + ny * a.deAdulta(5f), guardaX - nx * a.deAdulta(5f), guardaY - ny * a.deAdulta(5f), trazo)
        // Empuñadura.
        trazo.color = 0xFF6E4A24.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        canvas.drawLine(guardaX, guardaY, rootX, rootY, trazo)
        pincel.color = 0xFFC79A2B.toInt()
        canvas.drawCircle(rootX, rootY, a.deAdulta(2.6f), pincel)
    }

    /** Tajo de espada al atacar: arco de corte alrededor de la mano (o delante del torso si no
     *  hay mano medida), con halo celeste y núcleo blanco. */
    private fun tajoDeEspada(canvas: Canvas, a: Anclaje) {
        val vuelo = avanceDeMagia(a.elapsed) ?: return
        // For vuelo between 0 and 1, this rises from 0 to 1 at the midpoint and falls back to 0.
        val golpe = sin(vuelo * Math.PI).toFloat()
        // Nearly invisible frames at the start and end of the strike draw nothing.
        if (golpe < 0.05f) return

        // Una mano en (0, 0) cuenta como ausente.
        val conMano = !(a.manoX == 0f && a.manoY == 0f)
        val impX = if (conMano) a.manoX else a.cx + a.mira * a.ancho * 0.15f
        val impY = if (conMano) a.manoY else a.cy - a.deAdulta(4f)
        // El radio sigue al alcance medido del arma cuando hay mano.
        val alcance = alcanceDelFilo("espada", a, a.ancho * 0.6f)
        // With a hand, the radius grows from 92 % to 108 % of the measured reach as the strike
        // advances.
        val radio = if (conMano) alcance * (0.92f + 0.16f * vuelo)
        else a.ancho * (0.6f + 0.22f * vuelo)
        caja.set(impX - radio, impY - radio, impX + radio, impY + radio)

        // Con mano, el arco arranca en la dirección del filo; sin ella, barre delante del torso.
        val barrido = if (conMano) 32f else 55f
        val filo = filoDesdeLaMano("espada", a)
        val angulo = if (filo != null && conMano) {
            // atan2(y, x) of the blade vector, converted to degrees for drawArc.
            val haciaLaPunta = Math.toDegrees(Math.atan2(filo.second.toDouble(), filo.first.toDouble())).toFloat()
            // Android arcs sweep clockwise from the start angle. Facing right, the arc starts
            // barrido degrees before the blade direction so it ends on it. Facing left, it starts
            // on the blade.
            if (a.mira > 0f) haciaLaPunta - barrido else haciaLaPunta
        } else if (a.mira > 0f) {
            // Without a hand, facing right starts the arc at -80° at vuelo 0 and at 20° at vuelo
            // 1. Facing left mirrors this, from 205° down to 105°.
            vuelo * 100f - 80f
        } else {
            205f - vuelo * 100f
        }

        // Arco celeste con núcleo blanco (más fino) encima.
        trazo.color = ((119 * golpe).toInt().coerceIn(0, 119) shl 24) or 0x99e6ff
        trazo.strokeWidth = a.deAdulta(9f) * golpe
        canvas.drawArc(caja, angulo, barrido, false, trazo)
        trazo.color = ((255 * golpe).toInt().coerceIn(0, 255) shl 24) or 0xffffff
        trazo.strokeWidth = a.deAdulta(3.5f) * golpe
        canvas.drawArc(caja, angulo, barrido, false, trazo)
    }

    /** Martillo: mango de madera y cabeza maciza en la punta. */
    private fun martillo(canvas: Canvas, a: Anclaje) {
        val front = a.mira
        val rootX = a.cx + front * a.ancho * 0.52f
        val rootY = a.cy + a.deAdulta(16f)
        val headX = a.cx + front * a.ancho * 0.9f
        val headY = a.cy - a.deAdulta(46f)
        val dx = headX - rootX
        val dy = headY - rootY
        // The lower bound prevents division by zero when head and root coincide.
        val largo = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
        val ux = dx / largo // eje mango→cabeza
        val uy = dy / largo
        // (ux, uy) points along the handle. (nx, ny) is its rotation by 90°, across the head.
        val nx = -uy; val ny = ux // perpendicular

        // Mango.
        trazo.color = 0xFF7A5230.toInt()
        trazo.strokeWidth = a.deAdulta(3.6f)
        canvas.drawLine(rootX, rootY, headX, headY, trazo)

        // Cabeza: rectángulo orientado a lo largo del eje.
        val mitadCabeza = a.deAdulta(11f)
        val grosor = a.deAdulta(6.5f)
        camino.reset()
        // Corners of a rectangle 2 × mitadCabeza wide across the handle and 2 × grosor along it,
        // centred on the tip.
        camino.moveTo(headX + nx * mitadCabeza + ux * grosor, headY + ny * mitadCabeza + uy * grosor)
        camino.lineTo(headX - nx * mitadCabeza + ux * grosor, headY - ny * mitadCabeza + uy * grosor)
        camino.lineTo(headX - nx * mitadCabeza - ux * grosor, headY - ny * mitadCabeza - uy * grosor)
        camino.lineTo(headX + nx * mitadCabeza - ux * grosor, headY + ny * mitadCabeza - uy * grosor)
        camino.close()
        pincel.color = 0xFF9AA3B2.toInt()
        canvas.drawPath(camino, pincel)
        // Canto claro de la cabeza, del lado del mango.
        trazo.color = 0xFFC3CAD6.toInt()
        trazo.strokeWidth = a.deAdulta(2.2f)
        // The side at -ux faces the handle.
        canvas.drawLine(headX + nx * mitadCabeza - ux * grosor, headY + ny * mitadCabeza - uy * grosor, headX - nx * mitadCabeza - ux * grosor, headY - ny * mitadCabeza - uy * grosor, trazo)
    }

    /** Impacto de martillo: resplandor, núcleo y seis rayos que se abren con el avance del golpe. */
    private fun golpeDeMartillo(canvas: Canvas, a: Anclaje) {
        val vuelo = avanceDeMagia(a.elapsed) ?: return
        val golpe = sin(vuelo * Math.PI).toFloat()
        if (golpe < 0.05f) return

        val impX = a.cx + a.mira * a.ancho * 0.52f
        val impY = a.cy - a.deAdulta(2f)
        pincel.color = ((102 * golpe).toInt().coerceIn(0, 102) shl 24) or 0xffe08a
        // The glow radius goes from 10 to 20 adult units as golpe rises.
        canvas.drawCircle(impX, impY, a.deAdulta(golpe * 10f + 10f), pincel)
        pincel.color = ((255 * golpe).toInt().coerceIn(0, 255) shl 24) or 0xfff3c0
        canvas.drawCircle(impX, impY, a.deAdulta(5.5f) * golpe, pincel)
        trazo.color = ((204 * golpe).toInt().coerceIn(0, 204) shl 24) or 0xfff3c0
        trazo.strokeWidth = a.deAdulta(2f)
        // Seis rayos repartidos cada 60°.
        for (i in 0 until 6) {
            // Angle i·π/3 puts the rays 60° apart.
            val angulo = i * (Math.PI / 3.0)
            // As vuelo goes from 0 to 1, the ray's inner end moves from 7 to 13 adult units and
            // the outer end from 13 to 29.
            val dentro = a.deAdulta(6f * vuelo + 7f)
            val fuera = a.deAdulta(16f * vuelo + 13f)
            canvas.drawLine(
                cos(angulo).toFloat() * dentro + impX, sin(angulo).toFloat() * dentro + impY,
                cos(angulo).toFloat() * fuera + impX, impY + sin(angulo).toFloat() * fuera,
                trazo,
            )
        }
    }

  // Antorcha: mango de madera con nudo y una llama naranja con corazón amarillo
  // que oscila con el tiempo.
  private fun antorcha(c: Canvas, a: Anclaje) {
    val oscilar = sin(a.elapsed * 9f) * a.deAdulta(1.6f)

    // ---- Mango y nudo ----
    val mx1 = a.cx + a.ancho * a.mira * 0.52f
    val my1 = a.cy + a.deAdulta(16f)
    val mx2 = a.cx + a.ancho * a.mira * 0.9f
    val my2 = a.cy - a.deAdulta(38f)
    trazo.color = 0xFF4A3C34.toInt()
    trazo.strokeWidth = a.deAdulta(3.4f)
    c.drawLine(mx1, my1, mx2, my2, trazo)
    pincel.color = 0xFF8A5A2B.toInt() // nudo
    c.drawCircle(mx2, my2, a.deAdulta(3.4f), pincel)

    // ---- Llama: cuerpo naranja con punta hacia arriba, corazón amarillo ----
    val lx = mx2
    val ly = my2 - a.deAdulta(6f) + oscilar
    pincel.color = 0xFFF0742E.toInt()
    c.drawCircle(lx, ly, a.deAdulta(6.2f), pincel)
    camino.reset()
    camino.moveTo(lx - a.deAdulta(5.4f), ly - a.deAdulta(2f))
    // Subtracting oscilar here cancels the offset added to ly. The flame tip stays fixed at
    // deAdulta(19) above the knot while the body bobs.
    camino.lineTo(lx, ly - a.deAdulta(13f) - oscilar)
    camino.lineTo(lx + a.deAdulta(5.4f), ly - a.deAdulta(2f))
    camino.close()
    c.drawPath(camino, pincel)
    pincel.color = 0xFFFFD24A.toInt()
    c.drawCircle(lx, ly + a.deAdulta(0.5f), a.deAdulta(3.4f), pincel)
  }

  // Llamarada que sale de la antorcha hacia donde mira mientras dura la magia:
  // cinco bolas de fuego que se achican hacia la punta.
  private fun fuegoDeAntorcha(c: Canvas, a: Anclaje) {
    val p = avanceDeMagia(a.elapsed) ?: return
    // The envelope is 0 at p = 0, peaks at 1 when p = 0.5 and returns to 0 at p = 1. Size and
    // alpha both scale with it.
    val f = sin(p * PI).toFloat()
    // Near the start and end of the spell nothing is drawn rather than nearly invisible shapes.
    if (f < 0.05f) return
    val ox = a.cx + a.mira * a.ancho * 0.38f
    val oy = a.cy - a.deAdulta(6f)
    // The flame's length grows from deAdulta(14) to deAdulta(48) as p goes from 0 to 1.
    val largo = a.deAdulta(14f + p * 34f)
    for (i in 0 until 5) {
      // t runs 0, 0.25 … 1, so radii shrink from deAdulta(8) to deAdulta(4) toward the tip before
      // scaling by f.
      val t = i / 4f
      val bx = ox + a.mira * largo * t
      val by = oy + sin(a.elapsed * 11f + i) * a.deAdulta(3f)
      val r = a.deAdulta(8f - t * 4f) * f
      // Kotlin infix calls share one precedence and run left to right, so this is (alpha shl 24)
      // or rgb. Alphas above 127 make the Int negative, which is still the ARGB colour intended.
      pincel.color = (204 * f).toInt().coerceIn(0, 204) shl 24 or 0xF0742E
      c.drawCircle(bx, by, r, pincel)
      pincel.color = (255 * f).toInt().coerceIn(0, 255) shl 24 or 0xFFD24A
      c.drawCircle(bx, by, r * 0.55f, pincel)
    }
  }

  /**
   * El color del palo de la varita: una madera clara teñida un 35 % con el color
   * de la magia, siempre opaco.
   */
  internal fun paloDeVarita(rgb: Int): Int {
    // Mezcla un canal (desplazado en corrimiento bits) de madera hacia magia en la fracción f.
    fun canal(madera: Int, magia: Int, f: Float, corrimiento: Int): Int {
      val h = (madera shr corrimiento) and 0xFF
      val p = (magia shr corrimiento) and 0xFF
      // Worked example: wood red 0xE3 = 227 blended toward a red channel of 255 gives 227 + 28 ×
      // 0.35 = 236.8, truncated to 236. The mask keeps only bits of the shifted channel, so rgb's
      // alpha never leaks in.
      return (h + (p - h) * f).toInt().coerceIn(0, 255)
    }

    // The result is always opaque, whatever alpha rgb carries.
    val a = 0xFF
    val r = canal(0xE3D2B2, rgb, 0.35f, 16)
    val g = canal(0xE3D2B2, rgb, 0.35f, 8)
    val b = canal(0xE3D2B2, rgb, 0.35f, 0)
    return (a shl 24) or (r shl 16) or (g shl 8) or b
  }

  /**
   * La VARITA: un palo que sale de la mano y apunta hacia donde mira, con un anillo
   * y una punta del color de la magia (color) y el símbolo de su elemento.
   */
  private fun varita(c: Canvas, a: Anclaje, color: Int, elem: Elemento) {
    // Apunta hacia donde mira la criatura.
    val f = a.mira
    // Extremo de la mano.
    val mx = a.cx + a.ancho * f * 0.5f
    val my = a.cy + a.deAdulta(14f)
    // La punta.
    val tx = a.cx + a.ancho * f * 0.98f
    val ty = a.cy - a.deAdulta(44f)
    trazo.color = paloDeVarita(color)
    trazo.strokeWidth = a.deAdulta(2.4f)
    c.drawLine(mx, my, tx, ty, trazo)
    // Anillo del color de la magia, cerca de la punta...
    val dx = tx - mx
    val dy = ty - my
    // The ring is forced opaque regardless of the alpha in color.
    trazo.color = color or (0xFF shl 24)
    trazo.strokeWidth = a.deAdulta(5.2f)
    c.drawLine(mx + dx * 0.80f, my + dy * 0.80f, mx + dx * 0.90f, my + dy * 0.90f, trazo)
    // ...y la punta de la magia.
    pincel.style = Paint.Style.FILL
    // The glow keeps color's RGB and replaces its alpha with 0x66, about 40 %.
    pincel.color = (color and 0xFFFFFF) or (0x66 shl 24)
    c.drawCircle(tx, ty, a.deAdulta(7f), pincel)
    pincel.color = color or (0xFF shl 24)
    when (elem) {
      // Gota de fuego con su centro claro.
      Elemento.FUEGO -> {
        camino.reset()
        camino.moveTo(tx, ty - a.deAdulta(6.8f))
        camino.quadTo(tx + a.deAdulta(4.4f), ty - a.deAdulta(1f), tx + a.deAdulta(1.7f), ty + a.deAdulta(3.6f))
        camino.quadTo(tx, ty + a.deAdulta(5.4f), tx - a.deAdulta(1.7f), ty + a.deAdulta(3.6f))
        camino.quadTo(tx - a.deAdulta(4.4f), ty - a.deAdulta(1f), tx, ty - a.deAdulta(6.8f))
        camino.close()
        c.drawPath(camino, pincel)
        pincel.color = 0xFFDCEBFF.toInt()
        camino.reset()
        camino.moveTo(tx, ty - a.deAdulta(2.6f))
        camino.quadTo(tx + a.deAdulta(2f), ty + a.deAdulta(0.4f), tx, ty + a.deAdulta(3.2f))
        camino.quadTo(tx - a.deAdulta(2f), ty + a.deAdulta(0.4f), tx, ty - a.deAdulta(2.6f))
        camino.close()
        c.drawPath(camino, pincel)
      }
      // Rombo de hielo.
      Elemento.HIELO -> {
        camino.reset()
        camino.moveTo(tx, ty - a.deAdulta(6.6f)) // arriba
        camino.lineTo(tx + a.deAdulta(3.2f), ty) // derecha
        camino.lineTo(tx, ty + a.deAdulta(6.6f)) // abajo
        camino.lineTo(tx - a.deAdulta(3.2f), ty) // izquierda
        camino.close()
        c.drawPath(camino, pincel)
      }
      Elemento.RAYO -> {
        camino.reset()
        camino.moveTo(tx + a.deAdulta(1.4f), ty - a.deAdulta(6.4f))
        camino.lineTo(tx - a.deAdulta(3.4f), ty + a.deAdulta(0.6f))
        camino.lineTo(tx - a.deAdulta(0.4f), ty + a.deAdulta(0.6f))
        camino.lineTo(tx - a.deAdulta(1.4f), ty + a.deAdulta(6.4f))
        camino.lineTo(tx + a.deAdulta(3.4f), ty - a.deAdulta(0.8f))
        camino.lineTo(tx + a.deAdulta(0.4f), ty - a.deAdulta(0.8f))
        camino.close()
        c.drawPath(camino, pincel)
      }
      Elemento.CURA -> {
        // Two crossed bars form the plus sign for CURA.
        c.drawRect(tx - a.deAdulta(1.6f), ty - a.deAdulta(6f), tx + a.deAdulta(1.6f), ty + a.deAdulta(6f), pincel)
        c.drawRect(tx - a.deAdulta(6f), ty - a.deAdulta(1.6f), tx + a.deAdulta(6f), ty + a.deAdulta(1.6f), pincel)
      }
    }
  }

  /** Y del piso bajo la criatura: el borde inferior de su sprite si se conoce;
   * si no, un poco por debajo del centro. */
  private fun pisoDe(a: Anclaje): Float =
    if (a.pisoY > 0f) a.pisoY else a.cy + a.u * 34f

  /**
   * Fuego en el piso: lenguas de fuego que se encienden delante de la criatura
   * mientras dura la magia, con chispas.
   */
  private fun fuegoEnElPiso(c: Canvas, a: Anclaje) {
    val u = a.u
    val p = avanceDeMagia(a.elapsed) ?: return
    val f = sin(p * PI).toFloat()
    if (f < 0.05f) return
    val gy = pisoDe(a)
    // Se enciende DELANTE de la criatura (en la dirección que mira).
    val fx = a.cx + a.ancho * a.mira * 0.95f
    // crecer runs from 0.9 at the edges of the spell to 1.8 at its peak.
    val crecer = 0.9f + f * 0.9f
    // Resplandor del rescoldo en el piso...
    pincel.color = (85 * f).toInt().coerceIn(0, 85) shl 24 or 0xF0742E
    caja.set(fx - a.deAdulta(30f) * crecer, gy - a.deAdulta(9f), fx + a.deAdulta(30f) * crecer, gy + a.deAdulta(7f))
    c.drawOval(caja, pincel)
    // Cinco lenguas de fuego; las de los extremos, más bajas y angostas.
    for (j in -2..2) {
      val t = j / 2f
      val ondula = sin(a.elapsed * 12f + j * 1.7f)
      val bx = fx + t * a.deAdulta(11f) * crecer
      // Before scaling, the centre tongue is 58 tall and the outer two are 42, each ±7 with the
      // wobble.
      val alto = (26f + (2f - abs(t)) * 16f + ondula * 7f) * u * crecer
      val ancho = (10f - abs(t) * 2f) * u * crecer
      // Borde: naranja brasa...
      pincel.color = (230 * f).toInt().coerceIn(0, 230) shl 24 or 0xF0742E
      camino.reset()
      camino.moveTo(bx - ancho, gy)
      camino.quadTo(bx - ancho * 0.4f, gy - alto * 0.60f, bx, gy - alto)
      camino.quadTo(bx + ancho * 0.4f, gy - alto * 0.60f, bx + ancho, gy)
      camino.close()
      c.drawPath(camino, pincel)
      // ...y el centro ámbar, más angosto y más bajo.
      pincel.color = (255 * f).toInt().coerceIn(0, 255) shl 24 or 0xFFD24A
      camino.reset()
      camino.moveTo(bx - ancho * 0.5f, gy)
      camino.quadTo(bx, gy - alto * 0.55f, bx, gy - alto * 0.65f)
      camino.quadTo(bx, gy - alto * 0.55f, bx + ancho * 0.5f, gy)
      camino.close()
      c.drawPath(camino, pincel)
    }
    // Chispas que saltan.
    pincel.color = (204 * f).toInt().coerceIn(0, 204) shl 24 or 0xFFE08A
    for (i in 0 until 3) {
      val ang = a.elapsed * 6f + i * 2.1f
      val ex = fx + cos(ang) * a.deAdulta(14f) * crecer
      val ey = gy - a.deAdulta(12f) - abs(sin(ang)) * a.deAdulta(16f) * crecer
      c.drawCircle(ex, ey, a.deAdulta(1.4f) * f, pincel)
    }
  }

  /**
   * Hielo en el piso: agujas de hielo que crecen delante de la criatura
   * mientras dura la magia.
   */
  private fun hieloEnElPiso(c: Canvas, a: Anclaje) {
    val u = a.u
    val p = avanceDeMagia(a.elapsed) ?: return
    val f = sin(p * PI).toFloat()
    if (f < 0.05f) return
    val gy = pisoDe(a)
    val fx = a.cx + a.ancho * a.mira * 0.95f
    // Needle height depends on p, not f, so the needles keep growing to 1.7× until the end and
    // only fade through alpha.
    val crecer = p * 1.7f
    // Bruma fría.
    pincel.color = (68 * f).toInt().coerceIn(0, 68) shl 24 or 0xCFF2FB
    caja.set(fx - a.deAdulta(20f), gy - a.deAdulta(4f), fx + a.deAdulta(20f), gy + a.deAdulta(4f))
    c.drawOval(caja, pincel)
    // Cinco agujas, más altas al centro, cada una con un brillo en el filo.
    for (i in -2..2) {
      val cx = fx + i * a.deAdulta(11f)
      // Unscaled heights are 29 at the centre, 20 next to it and 11 at the ends.
      val alto = (11f + (2 - abs(i)) * 9f) * u * crecer
      pincel.color = (221 * f).toInt().coerceIn(0, 221) shl 24 or 0x6FD0F0
      camino.reset()
      camino.moveTo(cx - a.deAdulta(6.5f), gy)
      camino.lineTo(cx, gy - alto)
      camino.lineTo(cx + a.deAdulta(6.5f), gy)
      camino.close()
      c.drawPath(camino, pincel)
      trazo.color = 0xEAFBFF or (((255 * f).toInt().coerceIn(0, 255)) shl 24)
      trazo.strokeWidth = a.deAdulta(1.2f)
      c.drawLine(cx, gy - alto, cx - a.deAdulta(6.5f) * 0.4f, gy - alto * 0.35f, trazo)
    }
  }

  /**
   * El TAJO: un arco cortante que barre al frente mientras dura la magia.
   * Capas: dos ondas tenues detrás, el halo, el núcleo del golpe y un destello
   * en la punta.
   */
  private fun arcoDeTajo(
    c: Canvas,
    a: Anclaje,
    halo: Int,
    nucleo: Int,
    grHalo: Float,
    grNucleo: Float,
    radioPct: Float,
    arte: String? = null,
  ) {
    val p = avanceDeMagia(a.elapsed) ?: return
    val f = sin(p * PI).toFloat()
    if (f < 0.05f) return
    // Con ancla de mano el tajo sale DESDE LA MANO; sin ella, frente al pecho.
    val conMano = a.manoX != 0f || a.manoY != 0f
    val cx = if (conMano) a.manoX else a.cx + a.ancho * a.mira * 0.15f
    val cy = if (conMano) a.manoY else a.cy - a.deAdulta(4f)
    // El radio crece con el avance; con ancla, según el alcance del filo del arte.
    val alcance = alcanceDelFilo(arte, a, a.ancho * radioPct)
    // With a hand anchor the radius grows from 92 % to 108 % of the blade's reach as p goes from 0
    // to 1.
    val r = if (conMano) alcance * (0.92f + p * 0.16f) else a.ancho * (radioPct + p * 0.22f)
    caja.set(cx - r, cy - r, cx + r, cy + r)
    // Ángulo barrido: más cerrado con ancla.
    val barrido = if (conMano) 32f else 55f
    // Con ancla y filo conocido, el arco parte del ángulo de la hoja; si no,
    // gira con el avance según hacia dónde mira.
    val hoja = filoDesdeLaMano(arte, a)
    // Without the blade angle, facing right the 55° arc starts at -80° at p = 0 and at 20° at p =
    // 1. Facing left, 205° and 105° mirror those arcs across the vertical.
    val inicioBase = run {
      if (hoja != null && conMano) {
        // The angle comes from atan2(y, x) of the blade offset. With y pointing down, degrees grow
        // clockwise from +x, the same convention drawArc uses.
        val anguloHoja = Math.toDegrees(atan2(hoja.second.toDouble(), hoja.first.toDouble())).toFloat()
        // drawArc sweeps clockwise from the start angle. Facing right, the arc starts barrido
        // before the blade so it ends on the blade. Facing left, it starts on the blade. Either
        // way the tip at finAng lands on anguloHoja.
        if (a.mira > 0f) anguloHoja - barrido else anguloHoja
      } else if (a.mira > 0f) -80f + p * 100f else 205f - p * 100f
    }
    // Dos ondas más tenues detrás del trazo principal, con el avance atrasado.
    val ondas = 3
    for (o in 1 until ondas) {
        // Each wave lags 0.09 of progress per step back and is clamped at 0, so early in the spell
        // the waves share the starting radius.
        val dep = (p - 0.09f * o).coerceAtLeast(0f)
        val rO = if (conMano) alcance * (0.92f + dep * 0.16f) else a.ancho * (radioPct + dep * 0.22f)
        // Con hoja, cada onda se corre respecto del ángulo de la hoja.
        val atraso = 7f * o * a.mira
        // The lag's sign follows mira, so the waves always trail behind the direction of the
        // sweep.
        val inicioOnda = if (hoja != null && conMano) inicioBase - atraso
          else if (a.mira > 0f) -80f + dep * 100f else 205f - dep * 100f
        caja.set(cx - rO, cy - rO, cx + rO, cy + rO)
        // Cada onda más tenue y más fina cuanto más atrás.
        trazo.color = (halo and 0xFFFFFF) or (((56 / o) * f).toInt().coerceIn(0, 56) shl 24)
        // Width factor is 0.6 for the first wave and 0.4 for the second.
        trazo.strokeWidth = a.deAdulta(grHalo) * f * (0.8f - 0.2f * o)
        c.drawArc(caja, inicioOnda, barrido, false, trazo)
    }
    // The wave loop overwrote caja, so it is reset to the main radius r before the halo and core
    // arcs.
    caja.set(cx - r, cy - r, cx + r, cy + r)
    // El halo...
    trazo.color = (halo and 0xFFFFFF) or (((119 * f).toInt().coerceIn(0, 119)) shl 24)
    trazo.strokeWidth = a.deAdulta(grHalo) * f
    c.drawArc(caja, inicioBase, barrido, false, trazo)
    // ...y el núcleo (color del golpe) por encima.
    trazo.color = (nucleo and 0xFFFFFF) or (((255 * f).toInt().coerceIn(0, 255)) shl 24)
    trazo.strokeWidth = a.deAdulta(grNucleo) * f
    c.drawArc(caja, inicioBase, barrido, false, trazo)
    // La PUNTA del tajo, al final del barrido: un brillo del halo y una estrella
    // del color del núcleo.
    val finAng = if (a.mira > 0f) inicioBase + barrido else inicioBase
    val radF = Math.toRadians(finAng.toDouble())
    val tx = cx + cos(radF).toFloat() * r
    val ty = cy + sin(radF).toFloat() * r
    pincel.color = (halo and 0xFFFFFF) or (((153 * f).toInt().coerceIn(0, 153)) shl 24)
    c.drawCircle(tx, ty, a.deAdulta(0.75f) * grHalo * f, pincel)
    pincel.color = (nucleo and 0xFFFFFF) or (((255 * f).toInt().coerceIn(0, 255)) shl 24)
    estrella(c, tx, ty, a.deAdulta(1.1f) * grNucleo * f)
  }

  /**
   * El rayo de la varita: un zigzag desde la punta hacia adelante, en tres capas:
   * resplandor ámbar, trazo amarillo y centro blanco.
   */
  private fun rayoDeVarita(c: Canvas, a: Anclaje) {
    val p = avanceDeMagia(a.elapsed) ?: return
    val f = sin(p * PI).toFloat()
    if (f < 0.05f) return
    val x1 = a.cx + a.ancho * a.mira * 0.98f
    val y1 = a.cy - a.deAdulta(44f)
    val x2 = a.cx + a.ancho * a.mira * 1.5f
    val y2 = a.cy - a.deAdulta(20f)
    // Zigzag desde la punta de la varita.
    camino.reset()
    camino.moveTo(x1, y1)
    val zz = 4
    for (i in 1..zz) {
      val t = i / zz.toFloat()
      val bx = x1 + (x2 - x1) * t
      val by = y1 + (y2 - y1) * t
      // Offsets alternate up and down. The last point, i = 4, also gets the downward offset, so
      // the bolt ends deAdulta(17) below (x2, y2).
      val medio = if (i % 2 == 0) a.deAdulta(17f) else -a.deAdulta(17f)
      camino.lineTo(bx, by + medio)
    }
    // Resplandor ámbar, trazo amarillo y centro blanco.
    trazo.color = 0xFFE24A or (((85 * f).toInt().coerceIn(0, 85)) shl 24)
    trazo.strokeWidth = a.deAdulta(20f) * f
    c.drawPath(camino, trazo)
    trazo.color = 0xFFE24A or (((204 * f).toInt().coerceIn(0, 204)) shl 24)
    trazo.strokeWidth = a.deAdulta(11f) * f
    c.drawPath(camino, trazo)
    trazo.color = (((255 * f).toInt().coerceIn(0, 255)) shl 24) or 0x00FFFFFF
    trazo.strokeWidth = a.deAdulta(4.5f) * f
    c.drawPath(camino, trazo)
  }

    private fun curacionDeVarita(c: Canvas, a: Anclaje) {
        val t = avanceDeMagia(a.elapsed) ?: return  // no aparece fuera de su turno
        // s goes 0 → 1 → 0 as t goes 0 → 1, peaking at t = 0.5. Every fade and size below scales
        // with it.
        val s = sin(PI * t).toFloat()
        if (s < 0.05f) return                       // punto de inicio y final, invisible
        val y = a.cy - a.deAdulta(6f)               // altura del pecho de la mascota
        // This ranges from 0.7 to 1.0 and completes three half-waves per cycle, so the halo throbs
        // faster than it fades in.
        val pulso = 0.85f + 0.15f * sin(PI * t * 3).toFloat()

        // 1. Halo verde que crece detrás de la mascota y palpita con el brillo.
        pincel.color = (48 * s).toInt().coerceIn(0, 48) shl 24 or 0x88E58A
        c.drawCircle(a.cx, y, a.ancho * 0.92f * pulso, pincel)
        pincel.color = (34 * s).toInt().coerceIn(0, 34) shl 24 or 0x88E58A
        c.drawCircle(a.cx, y, a.ancho * 1.25f * pulso, pincel)

        // 2. Anillos sobre el piso que se expanden y se desvanecen, en dos tandas
        //    desfasadas medio ciclo, como ondas de agua.
        val suelo = if (a.pisoY > 0f) a.pisoY else a.cy + a.deAdulta(34f)
        for (k in 0..1) {
            // The two rings run half a cycle apart. At t = 0.7 they sit at f = 0.7 and f = 0.2
            // (1.2 % 1). Each ring rises 62 units from the floor and fades as (1 − f).
            val f = (t + k * 0.5f) % 1f
            val anillo = suelo - a.deAdulta(62f) * f
            val radioX = a.ancho * (0.35f + 0.75f * f)
            val radioY = radioX * 0.26f
            caja.set(a.cx - radioX, anillo - radioY, a.cx + radioX, anillo + radioY)
            trazo.color = (s * 170 * (1f - f)).toInt().coerceIn(0, 170) shl 24 or 0x88E58A
            trazo.strokeWidth = a.deAdulta(2.6f)
            c.drawOval(caja, trazo)
        }

        // 3. Estrellitas que ascienden en espiral alrededor de la mascota.
        val vuelta = 0.52f
        for (i in 0 until 12) {
            // An offset of i/12 spaces the twelve stars evenly along the climb. Each one rises 26
            // units, and its alpha and size shrink toward the top.
            val f = (i / 12f + t) % 1f
            // The radius peaks at f = 0.5 (0.84·ancho), so the spiral widens mid-climb and narrows
            // at both ends.
            val r = a.ancho * (0.50f + 0.34f * sin(PI * f).toFloat())
            val px = a.cx + r * cos(vuelta * i + 2.4f * t).toFloat()
            val py = y + r * sin(vuelta * i + 2.4f * t).toFloat() * 0.42f -
                a.deAdulta(26f) * f
            pincel.color = (238 * s * (1f - f)).toInt().coerceIn(0, 238) shl 24 or 0x88E58A
            estrella(c, px, py, a.deAdulta(3.4f) * s * (1f - 0.6f * f))
        }

        // 4. Cruz de luz que flota sobre la cabeza y se desvanece al subir.
        val cruzY = a.cy - a.deAdulta(52f) - t * a.deAdulta(16f)
        val brazo = a.deAdulta(7.5f) * s
        val grueso = a.deAdulta(2.8f)
        pincel.color = (s * 255).toInt().coerceIn(0, 255) shl 24 or 0xC8FFC8
        c.drawRect(a.cx - grueso, cruzY - brazo, a.cx + grueso, cruzY + brazo, pincel)
        c.drawRect(a.cx - brazo, cruzY - grueso, a.cx + brazo, cruzY + grueso, pincel)
    }

    private fun hacha(c: Canvas, a: Anclaje) {
        val d = a.mira
        // Every horizontal offset is multiplied by a.mira, so the weapon follows the side a.mira
        // selects.
        val px = a.cx + a.ancho * 0.50f * d
        val py = a.cy + a.deAdulta(16f)
        val cx = a.cx + a.ancho * 0.84f * d
        val cy = a.cy - a.deAdulta(42f)
        // Mango.
        trazo.color = 0xFF6B7280.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        val mangoX = (cx - px) / Math.hypot((cx - px).toDouble(), (cy - py).toDouble()).toFloat()
            .coerceAtLeast(0.001f)
        val mangoY = (cy - py) / Math.hypot((cx - px).toDouble(), (cy - py).toDouble()).toFloat()
            .coerceAtLeast(0.001f)
        c.drawLine(px, py, cx + mangoX * a.deAdulta(6f), cy + mangoY * a.deAdulta(6f), trazo)
        // Hoja: arco de metal amarrado al mango, con filo cóncavo mirando hacia afuera.
        val ext = a.deAdulta(12f) * d
        val top = cy - a.deAdulta(12f)
        val barbX = cx + a.deAdulta(30f) * d
        val barbY = cy + a.deAdulta(2f)
        val bot = cy + a.deAdulta(15f)
        camino.reset()
        camino.moveTo(cx, cy - a.deAdulta(8f))
        camino.lineTo(cx + ext, top)
        camino.quadTo(barbX, barbY, cx + ext, bot)
        camino.lineTo(cx, cy + a.deAdulta(11f))
        camino.quadTo(cx + d * a.deAdulta(7f), cy + a.deAdulta(1.5f), cx, cy - a.deAdulta(8f))
        camino.close()
        pincel.color = 0xFFB9C0CC.toInt()
        c.drawPath(camino, pincel)
        // Reflejo martillado sobre el acero.
        camino.reset()
        camino.moveTo(cx + ext, top)
        camino.quadTo(barbX, barbY, cx + ext, bot)
        trazo.color = 0xFFE6EAF0.toInt()
        trazo.strokeWidth = a.deAdulta(2.4f)
        c.drawPath(camino, trazo)
    }

    private fun lanza(c: Canvas, a: Anclaje) {
        val d = a.mira
        val px = a.cx + a.ancho * 0.42f * d
        val py = a.cy + a.deAdulta(20f)
        val cx = a.cx + a.ancho * 1.0f * d
        val cy = a.cy - a.deAdulta(56f)
        trazo.color = 0xFFA8763C.toInt()
        trazo.strokeWidth = a.deAdulta(2.8f)
        c.drawLine(px, py, cx, cy, trazo)
        val largo = Math.hypot((cx - px).toDouble(), (cy - py).toDouble()).toFloat().coerceAtLeast(0.001f)
        val ejeX = (cx - px) / largo
        val ejeY = (cy - py) / largo
        val perpX = -ejeY
        val ancho = a.deAdulta(4.5f)
        pincel.color = 0xFFC9D0DC.toInt()
        camino.reset()
        camino.moveTo(cx + ejeX * a.deAdulta(10f), cy + ejeY * a.deAdulta(10f))
        // The perpendicular of the shaft axis is (perpX, ejeX), that is (−ejeY, ejeX). The base
        // corners sit ±ancho along it, and the tip sits 10 units ahead along the axis.
        camino.lineTo(cx - perpX * ancho, cy - ejeX * ancho)
        camino.lineTo(cx + perpX * ancho, cy + ejeX * ancho)
        camino.close()
        c.drawPath(camino, pincel)
    }

    private fun estocada(c: Canvas, a: Anclaje) {
        val t = avanceDeMagia(a.elapsed) ?: return
        val s = sin(PI * t).toFloat()
        if (s < 0.05f) return
        val y = a.cy - a.deAdulta(8f)
        val inicio = a.cx + a.mira * a.ancho * 0.30f
        // With s = 1 the thrust reaches 1.5·ancho ahead, and it retracts to 0.4·ancho as s falls.
        val fin = a.cx + a.mira * a.ancho * (0.40f + 1.10f * s)   // se extiende hacia adelante
        // Estela de energía: halo ancho + núcleo blanco, ambos crecen con el brillo.
        trazo.color = (s * 119).toInt().coerceIn(0, 119) shl 24 or 0x99E6FF
        trazo.strokeWidth = a.deAdulta(7f) * s
        c.drawLine(inicio, y, fin, y, trazo)
        trazo.color = (s * 255).toInt().coerceIn(0, 255) shl 24 or 0xFFFFFF
        trazo.strokeWidth = a.deAdulta(2.6f) * s
        c.drawLine(inicio, y, fin, y, trazo)
        // Punta de energía al frente.
        pincel.color = (102 * s).toInt().coerceIn(0, 102) shl 24 or 0x99E6FF
        c.drawCircle(fin, y, a.deAdulta(9f) * s, pincel)
        pincel.color = (s * 255).toInt().coerceIn(0, 255) shl 24 or 0xD8FBFF
        c.drawCircle(fin, y, a.deAdulta(3.6f) * s, pincel)
        // Destello cruzado que se abre al llegar al objetivo.
        trazo.color = (s * 204).toInt().coerceIn(0, 204) shl 24 or 0xFFFFFF
        trazo.strokeWidth = a.deAdulta(1.8f)
        for (k in 0 until 4) {
            // The four rays sit 90° apart, starting 0.5 rad off the axes, so they form a tilted X.
            // The inner 6 units stay empty around the tip.
            val ang = k * (PI / 2).toFloat() + 0.5f
            val r0 = a.deAdulta(6f)
            val r1 = a.deAdulta(11f + 7f * s)
            c.drawLine(fin + cos(ang) * r0, y + sin(ang) * r0, fin + cos(ang) * r1, y + sin(ang) * r1, trazo)
        }
    }

    private fun katana(c: Canvas, a: Anclaje) {
        val d = a.mira
        val px = a.cx + a.ancho * 0.50f * d
        val py = a.cy + a.deAdulta(16f)
        val cx = a.cx + a.ancho * 0.94f * d
        val cy = a.cy - a.deAdulta(54f)
        val largo = Math.hypot((cx - px).toDouble(), (cy - py).toDouble()).toFloat().coerceAtLeast(0.001f)
        val perpX = -(cy - py) / largo                    // normal perpendicular al filo
        val perpY = (cx - px) / largo
        // The guard sits 20% of the way from the grip end to the tip. The blade runs from there to
        // (cx, cy).
        val guardaX = px + (cx - px) * 0.20f
        val guardaY = py + (cy - py) * 0.20f
        val midX = (guardaX + cx) / 2f
        val midY = (guardaY + cy) / 2f
        val anchoHoja = a.deAdulta(2.8f)
        val espalda = a.deAdulta(5f)
        // Cuerpo de la hoja: espalda gruesa de un solo lado, filo afilado del otro.
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFD3D9E4.toInt()
        camino.reset()
        camino.moveTo(guardaX + perpX * anchoHoja, guardaY + perpY * anchoHoja)
        // Both control points lean toward +perp by espalda, which curves the whole blade to one
        // side. The back runs at espalda + anchoHoja and the edge at espalda − 1.1·anchoHoja, so
        // the blade tapers to a point at the tip.
        camino.quadTo(midX + perpX * (espalda + anchoHoja), midY + perpY * (espalda + anchoHoja), cx, cy)
        camino.quadTo(midX + perpX * (espalda - anchoHoja * 1.1f), midY + perpY * (espalda - anchoHoja * 1.1f),
            guardaX - perpX * anchoHoja, guardaY - perpY * anchoHoja)
        camino.close()
        c.drawPath(camino, pincel)
        // Línea del temple (hamon), más clara, hasta la punta.
        trazo.color = 0xFFF3F6FB.toInt()
        trazo.strokeWidth = a.deAdulta(1.1f)
        camino.reset()
        camino.moveTo(guardaX - perpX * anchoHoja * 0.4f, guardaY - perpY * anchoHoja * 0.4f)
        camino.quadTo(midX + perpX * (espalda - anchoHoja * 0.5f), midY + perpY * (espalda - anchoHoja * 0.5f), cx, cy)
        c.drawPath(camino, trazo)
        // Guarda (tsuba): pieza oscura que separa hoja de empuñadura.
        pincel.color = 0xFF3A3A44.toInt()
        caja.set(guardaX - a.deAdulta(4.6f), guardaY - a.deAdulta(4.6f),
            guardaX + a.deAdulta(4.6f), guardaY + a.deAdulta(4.6f))
        c.drawRoundRect(caja, a.deAdulta(1.6f), a.deAdulta(1.6f), pincel)
        pincel.color = 0xFF6E6E7C.toInt()
        caja.set(guardaX - a.deAdulta(2.6f), guardaY - a.deAdulta(2.6f),
            guardaX + a.deAdulta(2.6f), guardaY + a.deAdulta(2.6f))
        c.drawRoundRect(caja, a.deAdulta(1.2f), a.deAdulta(1.2f), pincel)
        // Empuñadura y sus amarres.
        trazo.color = 0xFF8E2C34.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        c.drawLine(px, py, guardaX, guardaY, trazo)
        trazo.color = 0xFFE6DCC8.toInt()
        trazo.strokeWidth = a.deAdulta(1.1f)
        // f = 0.25, 0.5 and 0.75 place three wraps evenly between the grip end and the guard, each
        // drawn across the perpendicular.
        for (k in 1..3) {
            val f = k / 4f
            val mx = px + (guardaX - px) * f
            val my = py + (guardaY - py) * f
            c.drawLine(mx - perpX * a.deAdulta(2f), my - perpY * a.deAdulta(2f),
                mx + perpX * a.deAdulta(2f), my + perpY * a.deAdulta(2f), trazo)
        }
    }

    private fun arco(c: Canvas, a: Anclaje) {
        val d = a.mira
        val base = a.cx + a.ancho * 0.82f * d
        val cy = a.cy - a.deAdulta(10f)
        val alto = a.ancho * 0.80f
        val curva = a.ancho * 0.46f
        trazo.color = 0xFF7A5230.toInt()
        trazo.strokeWidth = a.deAdulta(3f)
        camino.reset()
        camino.moveTo(base, cy - alto)
        // A quadratic curve passes halfway to its control point. This control sits 2·curva out, so
        // the bow bulges exactly curva at its middle. The string is the straight chord at x =
        // base.
        camino.quadTo(base + d * curva * 2f, cy, base, cy + alto)
        c.drawPath(camino, trazo)
        // Puños y cuerda fina.
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF5E3D22.toInt()
        c.drawCircle(base, cy - alto, a.deAdulta(2.2f), pincel)
        c.drawCircle(base, cy + alto, a.deAdulta(2.2f), pincel)
        trazo.color = 0xFFE9E4D6.toInt()
        trazo.strokeWidth = a.deAdulta(1.2f)
        c.drawLine(base, cy - alto, base, cy + alto, trazo)
    }

    private fun flechaDisparada(c: Canvas, a: Anclaje) {
        val t = avanceDeMagia(a.elapsed) ?: return
        val inicio = a.cx + a.mira * a.ancho * 0.86f
        val fin = a.cx + a.mira * a.ancho * 1.55f
        // The arrow travels from 0.86·ancho to 1.55·ancho in front of the pet over one cycle.
        val px = inicio + (fin - inicio) * t
        val py = a.cy - a.deAdulta(10f)
        // There is no brightness gate here. At t = 0 the arrow is fully opaque, at t = 0.5 its
        // alpha factor is 0.75, and at t = 1 it is gone.
        val opacidad = (1f - t * t).coerceIn(0f, 1f)             // se desvanece al avanzar
        // Estela de viento.
        trazo.color = (opacidad * 85).toInt().coerceIn(0, 85) shl 24 or 0xEDE6D0
        trazo.strokeWidth = a.deAdulta(1.4f)
        for (k in 1..3) {
            // Three streaks trail the arrow at 27, 40 and 53 units behind, each raised 1.2 units
            // more than the last.
            val cx = px - a.deAdulta(14f + 13f * k) * a.mira
            c.drawLine(cx, py - a.deAdulta(1.2f) * k, cx + a.deAdulta(9f) * a.mira, py - a.deAdulta(1.2f) * k, trazo)
        }
        // Asta y punta.
        trazo.color = (opacidad * 255).toInt().coerceIn(0, 255) shl 24 or 0x8A5A2B
        trazo.strokeWidth = a.deAdulta(2f)
        c.drawLine(px - a.deAdulta(12f) * a.mira, py, px, py, trazo)
        pincel.color = (opacidad * 255).toInt().coerceIn(0, 255) shl 24 or 0xC9D0DC
        camino.reset()
        camino.moveTo(px + a.deAdulta(5f) * a.mira, py)
        camino.lineTo(px, py - a.deAdulta(3f))
        camino.lineTo(px, py + a.deAdulta(3f))
        camino.close()
        c.drawPath(camino, pincel)
        // Plumas en el extremo.
        trazo.color = (opacidad * 204).toInt().coerceIn(0, 204) shl 24 or 0xE86A7C
        trazo.strokeWidth = a.deAdulta(1.6f)
        c.drawLine(px - a.deAdulta(12f) * a.mira, py - a.deAdulta(3f), px - a.deAdulta(8f) * a.mira, py, trazo)
        c.drawLine(px - a.deAdulta(12f) * a.mira, py + a.deAdulta(3f), px - a.deAdulta(8f) * a.mira, py, trazo)
    }

    private fun estrellaCuatro(c: Canvas, cx: Float, cy: Float, r: Float, color: Int) {
        pincel.color = color
        camino.reset()
        camino.moveTo(cx, cy - r)
        // The inner vertices lie at 0.28·r on the diagonals, giving a four-point star with eight
        // vertices.
        val h = r * 0.28f
        camino.lineTo(cx + h, cy - h)
        camino.lineTo(cx + r, cy)
        camino.lineTo(cx + h, cy + h)
        camino.lineTo(cx, cy + r)
        camino.lineTo(cx - h, cy + h)
        camino.lineTo(cx - r, cy)
        camino.lineTo(cx - h, cy - h)
        camino.close()
        c.drawPath(camino, pincel)
    }

    private fun guadana(c: Canvas, a: Anclaje) {
        val d = a.mira
        val px = a.cx + a.ancho * 0.44f * d
        val py = a.cy + a.deAdulta(20f)
        val cx = a.cx + a.ancho * 0.96f * d
        val cy = a.cy - a.deAdulta(56f)
        trazo.color = 0xFF5B2A7A.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        c.drawLine(px, py, cx, cy, trazo)
        // Hoja curva grande saliendo de la punta.
        pincel.color = 0xFFC9D0DC.toInt()
        camino.reset()
        camino.moveTo(cx, cy)
        // The blade curls out 32 units toward a.mira and slightly upward. The light line traces
        // its top edge.
        camino.quadTo(cx + d * a.deAdulta(12f), cy - a.deAdulta(16f), cx + d * a.deAdulta(32f), cy - a.deAdulta(8f))
        camino.quadTo(cx + d * a.deAdulta(18f), cy + a.deAdulta(2f), cx, cy + a.deAdulta(6f))
        camino.close()
        c.drawPath(camino, pincel)
        trazo.color = 0xFFEDF0F5.toInt()
        trazo.strokeWidth = a.deAdulta(1.6f)
        c.drawLine(cx, cy, cx + d * a.deAdulta(32f), cy - a.deAdulta(8f), trazo)
    }

    private fun daga(c: Canvas, a: Anclaje) {
        val d = a.mira
        val px = a.cx + a.ancho * 0.52f * d
        val py = a.cy + a.deAdulta(12f)
        val cx = a.cx + a.ancho * 0.82f * d
        val cy = a.cy - a.deAdulta(20f)
        val largo = Math.hypot((cx - px).toDouble(), (cy - py).toDouble()).toFloat().coerceAtLeast(0.001f)
        val perpX = -(cy - py) / largo
        val perpY = (cx - px) / largo
        // As on the katana, the guard sits 20% up from the grip, and the blade is a plain triangle
        // from there to the tip.
        val guardaX = px + (cx - px) * 0.20f
        val guardaY = py + (cy - py) * 0.20f
        val anchoHoja = a.deAdulta(2.2f)
        pincel.color = 0xFFD3D9E4.toInt()
        camino.reset()
        camino.moveTo(guardaX + perpX * anchoHoja, guardaY + perpY * anchoHoja)
        camino.lineTo(cx, cy)
        camino.lineTo(guardaX - perpX * anchoHoja, guardaY - perpY * anchoHoja)
        camino.close()
        c.drawPath(camino, pincel)
        trazo.color = 0xFF6E4A24.toInt()
        trazo.strokeWidth = a.deAdulta(3f)
        c.drawLine(guardaX, guardaY, px, py, trazo)
        // Filete metálico.
        trazo.color = 0xFFB0873A.toInt()
        trazo.strokeWidth = a.deAdulta(2.6f)
        // The guard is drawn across the blade, 3.4 units to each side along the perpendicular.
        c.drawLine(guardaX + perpX * a.deAdulta(3.4f), guardaY + perpY * a.deAdulta(3.4f),
            guardaX - perpX * a.deAdulta(3.4f), guardaY - perpY * a.deAdulta(3.4f), trazo)
    }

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
        // trazo is shared, so the cap goes back to ROUND for the drawers that follow.
        trazo.strokeCap = Paint.Cap.ROUND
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
        trazo.strokeCap = Paint.Cap.ROUND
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

    // Drawing routines for a pet's accessories, such as the staff, hook, elf ears,
    // hats, horns, robes and capes.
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
        mantoDeCapa(canvas, a, 0xFF2A2C6B.toInt(), ruedoDe = RuedoDeCapa.ONDAS)
        pincel.color = 0xFF3E4193.toInt()
        caja.set(a.cx - a.ancho * 0.22f, a.cy - a.deAdulta(20f), a.cx + a.ancho * 0.22f, a.cy - a.deAdulta(14f))
        canvas.drawRoundRect(caja, a.deAdulta(2.5f), a.deAdulta(2.5f), pincel)
        // The hem is kept at least 22 adult units below cy, so the star fractions stay spread on
        // short pets.
        val piso = (pisoDe(a) - a.deAdulta(4f)).coerceAtLeast(a.cy + a.deAdulta(22f))
        val alto = piso - (a.cy - a.deAdulta(18f))
        pincel.color = 0xFFF2DE8A.toInt()
        estrella(canvas, a.cx - a.ancho * 0.34f, a.cy - a.deAdulta(18f) + alto * 0.45f, a.deAdulta(2.4f))
        estrella(canvas, a.cx + a.ancho * 0.30f, a.cy - a.deAdulta(18f) + alto * 0.62f, a.deAdulta(2.1f))
        estrella(canvas, a.cx - a.ancho * 0.10f, a.cy - a.deAdulta(18f) + alto * 0.80f, a.deAdulta(2.6f))
        estrella(canvas, a.cx + a.ancho * 0.44f, a.cy - a.deAdulta(18f) + alto * 0.88f, a.deAdulta(1.8f))
    }

    // ── Pañuelo (bandana/corbata) atado al cuello ────────────────────────────
    // Triángulo rojo bajo la mandíbula, centrado en el frente, con un nudo y
    // dos puntas. De espaldas sólo se ve el triángulo, sin el nudo.
    private fun panueloAlCuello(canvas: Canvas, a: Anclaje) {
        val anch = a.ancho * 0.86f
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFB0413A.toInt()               // rojo apagado
        camino.reset()
        camino.moveTo(a.cx - anch / 2f, a.cy - a.deAdulta(3.2f))
        // Both edges run between the same two corners. Each edge's middle sits halfway between the
        // corner y and its control y, so the lower control (14) makes a deeper point than the
        // upper one (5).
        camino.quadTo(a.cx, a.cy + a.deAdulta(5f), a.cx + anch / 2f, a.cy - a.deAdulta(3.2f))
        camino.quadTo(a.cx, a.cy + a.deAdulta(14f), a.cx - anch / 2f, a.cy - a.deAdulta(3.2f))
        camino.close()
        canvas.drawPath(camino, pincel)

        if (a.deEspaldas) return

        // nudo al frente, justo bajo la boca
        val nx = a.cx + a.mira * anch * 0.20f
        val ny = a.cy + a.deAdulta(4.2f)
        pincel.color = 0xFF832C27.toInt()               // rojo oscuro
        camino.reset()
        camino.moveTo(nx, ny); camino.lineTo(nx - a.mira * a.deAdulta(2.4f), ny + a.deAdulta(10f)); camino.lineTo(nx + a.mira * a.deAdulta(3.4f), ny + a.deAdulta(7.6f)); camino.close()
        canvas.drawPath(camino, pincel)
        camino.reset()
        camino.moveTo(nx, ny); camino.lineTo(nx + a.mira * a.deAdulta(6.6f), ny + a.deAdulta(6.4f)); camino.lineTo(nx + a.mira * a.deAdulta(5.2f), ny + a.deAdulta(1.4f)); camino.close()
        canvas.drawPath(camino, pincel)
        pincel.color = 0xFFB0413A.toInt()
        // The knot is drawn last so it covers the point where both tails meet at (nx, ny).
        canvas.drawCircle(nx, ny, a.deAdulta(3.4f), pincel)
    }

    // ── Collar con pinchos ───────────────────────────────────────────────────
    // Cinta oscura curvada bajo el cuello con púas apuntando abajo. Las púas
    // son triángulos cortos sobre la curva.
    private fun collarDePuas(canvas: Canvas, a: Anclaje) {
        val anch = a.ancho * 0.86f
        val xa = a.cx - anch / 2f
        val xb = a.cx + anch / 2f
        val ya = a.cy + a.deAdulta(1f)
        val yc = a.cy + a.deAdulta(13f)
        // curva base del collar
        trazo.color = 0xFF2E2A28.toInt(); trazo.strokeWidth = a.deAdulta(5.2f)
        camino.reset(); camino.moveTo(xa, ya); camino.quadTo(a.cx, yc, xb, ya)
        canvas.drawPath(camino, trazo)
        // púas a lo largo de la curva
        pincel.style = Paint.Style.FILL
        val n = 5
        for (i in 0 until n) {
            // Using i + 0.5 keeps spikes off the strap ends. With n = 5, t is 0.1, 0.3, 0.5, 0.7
            // and 0.9.
            val t = (i + 0.5f) / n
            // Evaluates the strap's quadratic Bézier, (1-t)²·P0 + 2(1-t)t·P1 + t²·P2, with the
            // same three points used to draw it, so every spike root sits on the drawn curve. At t
            // = 0.5 this gives py = (ya + yc) / 2: the strap only reaches halfway down to its
            // control point.
            val px = (1 - t) * (1 - t) * xa + 2 * (1 - t) * t * a.cx + t * t * xb
            val py = (1 - t) * (1 - t) * ya + 2 * (1 - t) * t * yc + t * t * ya
            // n / 2 is integer division, so with n = 5 spike 2 is the middle one and the longest.
            // The two end spikes are the shortest.
            val largo = a.deAdulta(if (i == n / 2) 9f else if (i == 0 || i == n - 1) 5.6f else 7.4f)
            camino.reset()
            camino.moveTo(px - a.deAdulta(2.4f), py)
            // The (t - 0.5)·2 factor runs from -0.8 to 0.8, so the outer spike tips lean outward
            // and the middle one points straight down.
            camino.lineTo(px + a.deAdulta(3f) * (t - 0.5f) * 2f, py + largo)
            camino.lineTo(px + a.deAdulta(2.4f), py)
            camino.close()
            pincel.color = 0xFFD2D7DE.toInt()            // acero
            canvas.drawPath(camino, pincel)
            trazo.color = 0xFF6E747E.toInt(); trazo.strokeWidth = a.deAdulta(1.1f)
            canvas.drawPath(camino, trazo)
        }
    }

    // ── Medalla dorada ───────────────────────────────────────────────────────
    // Disco dorado con borde oscuro colgando de un cordón al frente, sobre el
    // pecho, con una estrella en la cara.
    private fun medalla(canvas: Canvas, a: Anclaje) {
        val cy = a.cy + a.deAdulta(11f)
        // cordón desde el cuello
        trazo.color = 0xFF2F5AA8.toInt(); trazo.strokeWidth = a.deAdulta(3f)
        for (sx in intArrayOf(-1, 1)) {
            // The cords are drawn before the disc so their shared end at cy is hidden under it.
            camino.reset(); camino.moveTo(a.cx + sx * a.ancho * 0.36f, a.cy - a.deAdulta(2f)); camino.lineTo(a.cx, cy); canvas.drawPath(camino, trazo)
        }
        // disco
        pincel.style = Paint.Style.FILL
        // A larger dark disc under a smaller light one leaves a rim 1.2 units wide.
        pincel.color = 0xFFB08C22.toInt(); canvas.drawCircle(a.cx, cy + a.deAdulta(4.4f), a.deAdulta(5.4f), pincel)
        pincel.color = 0xFFE8C34A.toInt(); canvas.drawCircle(a.cx, cy + a.deAdulta(4.4f), a.deAdulta(4.2f), pincel)
        // estrella de 5 puntas en la cara
        pincel.color = 0xFFB08C22.toInt()
        val ty = cy + a.deAdulta(4.4f)
        camino.reset()
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) a.deAdulta(2.9f) else a.deAdulta(1.2f)
            // Ten points 36° apart alternate between outer and inner radius. Starting at -90° puts
            // the first tip straight up, since sin(-90°) = -1 and y grows downward.
            val ang = ((i * 36f - 90f) * PI.toFloat() / 180f).toDouble()
            val px = a.cx + cos(ang).toFloat() * r
            val py = sin(ang).toFloat() * r + ty
            if (i == 0) camino.moveTo(px, py) else camino.lineTo(px, py)
        }
        camino.close()
        canvas.drawPath(camino, pincel)
    }

    // ── Barba de mago ────────────────────────────────────────────────────────
    // Barba blanca abultada que cuelga bajo el hocico, con dos mechas marcadas
    // y dos bultos arriba a los lados de una línea central.
    private fun barbaDeMago(canvas: Canvas, a: Anclaje) {
        val W = a.ancho * 1.02f            // ancho total de la barba
        val topY = a.cy - a.ancho * 0.06f  // arranca justo bajo el hocico
        val alto = a.ancho * 0.92f         // largo de la barba
        val bot = topY + alto
        // silueta de la barba
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFE9EDF2.toInt()
        camino.reset(); camino.moveTo(a.cx - W / 2f, topY)
        camino.quadTo(a.cx - W * 0.52f, topY + alto * 0.52f, a.cx - W * 0.13f, bot)
        camino.quadTo(a.cx, bot + alto * 0.10f, a.cx + W * 0.13f, bot)
        camino.quadTo(a.cx + W * 0.52f, topY + alto * 0.52f, a.cx + W / 2f, topY)
        // The top edge sags toward the middle, halfway to its control, which is 0.08·alto below
        // topY.
        camino.quadTo(a.cx, topY + alto * 0.16f, a.cx - W / 2f, topY)
        camino.close()
        canvas.drawPath(camino, pincel)
        // mechas internas
        trazo.color = 0xFFC9D2DC.toInt(); trazo.strokeWidth = a.ancho * 0.045f
        for (sx in intArrayOf(-1, 1)) {
            camino.reset(); camino.moveTo(a.cx + sx * W * 0.22f, topY + alto * 0.24f)
            camino.quadTo(a.cx + sx * W * 0.30f, topY + alto * 0.60f, a.cx + sx * W * 0.09f, topY + alto * 0.88f)
            canvas.drawPath(camino, trazo)
        }
        // bultos arriba, bajo el hocico
        pincel.color = 0xFFE9EDF2.toInt()
        for (sx in intArrayOf(-1, 1)) canvas.drawCircle(a.cx + sx * W * 0.17f, topY + a.ancho * 0.03f, a.ancho * 0.12f, pincel)
        // línea central entre los bultos
        trazo.color = 0xFFC9D2DC.toInt(); trazo.strokeWidth = a.ancho * 0.035f
        // This line is drawn after the bumps so it stays visible between them.
        canvas.drawLine(a.cx, topY + a.ancho * 0.02f, a.cx, topY + a.ancho * 0.13f, trazo)
    }

    // ── Capucha de elfo ──────────────────────────────────────────────────────
    // Capucha verde con una punta que asoma hacia la nuca. Al frente la tela
    // rodea la cara dejando un hueco ovalado; de espaldas se ve la capucha
    // entera con una costura y un ribete.
    private fun capuchaDeElfo(canvas: Canvas, a: Anclaje) {
        // The negated facing direction places the tip on the side opposite to where the head
        // looks.
        val hacia = -a.mira          // hacia la nuca
        // punta asomando por la nuca tras la cabeza
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF2C5A36.toInt()
        camino.reset()
        camino.moveTo(a.cx + a.ancho * hacia * 0.20f, a.cy + a.ancho * 0.02f)
        camino.quadTo(a.cx + a.ancho * hacia * 0.72f, a.cy - a.ancho * 0.14f, a.cx + a.ancho * hacia * 0.86f, a.cy + a.ancho * 0.16f)
        camino.quadTo(a.cx + a.ancho * hacia * 0.54f, a.cy + a.ancho * 0.16f, a.cx + hacia * a.ancho * 0.20f, a.cy + a.ancho * 0.10f)
        camino.close()
        canvas.drawPath(camino, pincel)

        val wC = a.ancho * 1.06f           // capucha amplia
        val top = a.cy - a.ancho * 0.08f
        // The hood's lower edge follows the eyes, ending 2.6 eye radii below their centre.
        val bot = a.ojosY + a.ojosR * 2.6f

        if (a.deEspaldas) {
            // de espaldas: capucha completa y cara oculta
            pincel.color = 0xFF3E7A4A.toInt()
            caja.set(a.cx - wC / 2f, top, a.cx + wC / 2f, bot)
            canvas.drawOval(caja, pincel)
            // costura central y ribete inferior
            trazo.color = 0xFF2C5A36.toInt(); trazo.strokeWidth = a.deAdulta(1.8f)
            canvas.drawLine(a.cx, top + a.ancho * 0.08f, a.cx, bot - a.ancho * 0.06f, trazo)
            caja.set(a.cx - wC * 0.44f, bot - a.ancho * 0.22f, a.cx + wC * 0.44f, bot)
            // A 20°–160° sweep traces the lower part of the oval, which forms the bottom hem.
            canvas.drawArc(caja, 20f, 140f, false, trazo)
            return
        }

        // al frente: el óvalo interior queda vacío (relleno par-impar) y deja ver la cara
        val wF = a.ancho * 0.74f           // ancho del hueco
        val baseJ = a.cy + a.ancho * 0.14f // borde superior del hueco
        // Path.reset() keeps the fill type, so every later path built on camino also fills
        // even-odd. Any outline that overlaps itself will show holes.
        camino.reset(); camino.fillType = Path.FillType.EVEN_ODD
        caja.set(a.cx - wC / 2f, top, a.cx + wC / 2f, bot); camino.addOval(caja, Path.Direction.CW)        // óvalo exterior
        // This oval reaches 0.20·ancho below the outer one. Under even-odd, the part outside the
        // outer oval lies in only one shape and is filled.
        caja.set(a.cx - wF / 2f, baseJ, a.cx + wF / 2f, bot + a.ancho * 0.20f); camino.addOval(caja, Path.Direction.CW) // hueco central
        pincel.color = 0xFF3E7A4A.toInt()
        canvas.drawPath(camino, pincel)
        // ribete del hueco
        trazo.color = 0xFF2C5A36.toInt(); trazo.strokeWidth = a.deAdulta(2.2f)
        caja.set(a.cx - wF / 2f, baseJ, a.cx + wF / 2f, bot + a.ancho * 0.20f)
        // Angles run clockwise from +x with y pointing down, so 180°–360° traces only the upper
        // half of the hole.
        canvas.drawArc(caja, 180f, 180f, false, trazo)
    }

    // ── Pirata (bicornio, eyepatch) ──────────────────────────────────────────
    // Copa semicircular sobre la cabeza y un ala ancha a ambos lados. La
    // calavera va en el medio sobre la frente; de espaldas no se dibuja.
    private fun sombreroPirata(canvas: Canvas, a: Anclaje) {
        val headTop = bordeDeCasquete(a, 0.13f, 0.08f, 0.04f)
        val halfB = a.ancho * 0.62f                      // media longitud del ala
        val wingY = a.cy - a.ancho * 0.10f

        // ── copa: medio óvalo sobre la cabeza ──
        pincel.style = Paint.Style.FILL; pincel.color = 0xFF3C4150.toInt()
        val dCopa = a.ancho * 0.60f
        val copaArriba = a.cy - a.ancho * 0.22f
        val copaAbajo = a.cy + a.ancho * 0.05f
        // The box is twice the crown's height, so the top half-arc ends at copaAbajo. With
        // useCenter the wedge closes along that line as a flat base.
        caja.set(a.cx - dCopa / 2f, copaArriba, a.cx + dCopa / 2f, copaArriba + (copaAbajo - copaArriba) * 2f)
        canvas.drawArc(caja, 180f, 180f, true, pincel)

        // ── ala: picos en wingY a ambos lados, unidos por dos curvas ──
        pincel.color = 0xFF23262E.toInt()
        camino.reset()
        camino.moveTo(a.cx - halfB, wingY)
        // The control point is wingY reflected about headTop. A quadratic whose ends share wingY
        // peaks at (wingY + control) / 2, so the upper brim edge touches exactly headTop at cx.
        camino.quadTo(a.cx, headTop * 2f - wingY, a.cx + halfB, wingY)
        camino.quadTo(a.cx, a.cy - a.ancho * 0.03f, a.cx - halfB, wingY)
        camino.close()
        canvas.drawPath(camino, pincel)
        // filo sobre el borde inferior del ala
        trazo.color = 0xFF3C4150.toInt(); trazo.strokeWidth = a.deAdulta(1.8f)
        camino.reset(); camino.moveTo(a.cx - halfB, wingY); camino.quadTo(a.cx, a.cy - a.ancho * 0.03f, a.cx + halfB, wingY); canvas.drawPath(camino, trazo)

        if (a.deEspaldas) return

        // ── calavera de frente ──
        val s = a.ancho * 0.075f
        val skY = (a.cy - a.ancho * 0.05f + headTop) / 2f
        pincel.color = 0xFFEDEFF3.toInt()
        canvas.drawCircle(a.cx, skY, s, pincel)                   // cráneo
        caja.set(a.cx - s * 0.55f, skY + s * 0.4f, a.cx + s * 0.55f, skY + s * 1.5f)
        canvas.drawRoundRect(caja, s * 0.25f, s * 0.25f, pincel)  // mandíbula
        pincel.color = 0xFF23262E.toInt()
        canvas.drawCircle(a.cx - s * 0.38f, skY - s * 0.1f, s * 0.24f, pincel)   // ojo izquierdo
        canvas.drawCircle(a.cx + s * 0.38f, skY - s * 0.1f, s * 0.24f, pincel)   // ojo derecho
    }

    // ── Parche de pirata sobre un ojo ────────────────────────────────────────
    // Tapa el ojo del lado hacia el que mira: dos cintas hacia el otro lado de
    // la cabeza y un parche ovalado sobre el ojo.
    private fun parchePirata(canvas: Canvas, a: Anclaje) {
        val hacia = a.mira
        // The covered eye is the one on the side given by mira.
        val ex = a.cx + a.ojosDx * hacia                // x del ojo tapado

        // cintas hacia el lado opuesto de la cabeza
        trazo.color = 0xFF1B1E25.toInt(); trazo.strokeWidth = a.deAdulta(1.8f)
        // Both straps start at the patch's top and bottom edges and meet at one point on the
        // opposite side of the head.
        canvas.drawLine(ex, a.ojosY - a.ojosR, a.cx - a.ancho * hacia * 0.34f, a.ojosY - a.ojosR * 1.6f, trazo)
        canvas.drawLine(ex, a.ojosY + a.ojosR, a.cx - hacia * a.ancho * 0.34f, a.ojosY - a.ojosR * 1.6f, trazo)
        // parche negro sobre el ojo tapado
        pincel.color = 0xFF15171D.toInt()
        caja.set(ex - a.ojosR * 1.3f, a.ojosY - a.ojosR * 1.2f, ex + a.ojosR * 1.3f, a.ojosY + a.ojosR * 1.2f)
        canvas.drawOval(caja, pincel)
    }

    // ── Casco vikingo ────────────────────────────────────────────────────────
    // Casquete de metal gris tapando la cima, con banda oscura y remaches. Dos
    // cuernos que salen de cada lado de la cabeza, curvándose hacia arriba y
    // afuera. Un arco claro de brillo sobre el casquete.
    private fun cascoVikingo(canvas: Canvas, a: Anclaje) {
        val oscuro = oscurecer(0xFF9BA3B0.toInt(), 0.34f)        // gris oscuro de la banda
        val wC = a.ancho * 1.04f
        val top = a.cy - a.deAdulta(3.0f)
        val base = bordeDeCasquete(a, 0.30f, 0.19f, 0.03f)
        val gr = a.ancho * 0.075f                        // grosor de los cuernos

        // ── dos cuernos que salen de los lados, curvándose hacia arriba ──
        for (sx in intArrayOf(-1, 1)) {
            val rz = a.cx + sx * wC * 0.44f              // raíz a un lado
            val rzY = base - a.ancho * 0.06f
            val tipX = rz + sx * a.ancho * 0.26f         // punta: hacia fuera y arriba
            val tipY = rzY - a.ancho * 0.30f
            pincel.style = Paint.Style.FILL
            pincel.color = 0xFFEDE3C8.toInt()            // marfil
            camino.reset()
            camino.moveTo(rz, rzY + gr * 0.5f)
            camino.cubicTo(rz + a.ancho * sx * 0.20f, rzY + gr * 0.2f,
                        tipX + gr * 0.4f * sx, rzY - a.ancho * 0.12f,
                        tipX, tipY)                                      // borde exterior hasta la punta
            camino.cubicTo(tipX - gr * 0.9f * sx, rzY - a.ancho * 0.13f,
                        rz + a.ancho * sx * 0.12f, rzY - gr * 0.9f,
                        rz, rzY - gr * 0.7f)                             // vuelta por el borde interior
            camino.close()
            canvas.drawPath(camino, pincel)
            trazo.color = 0xFFC9BC9A.toInt(); trazo.strokeWidth = gr * 0.3f
            camino.reset(); camino.moveTo(rz + a.ancho * sx * 0.04f, rzY + gr * 0.3f)
            camino.cubicTo(rz + sx * a.ancho * 0.20f, rzY, tipX + gr * 0.2f * sx, rzY - a.ancho * 0.13f, tipX - gr * 0.1f * sx, tipY + a.ancho * 0.03f)
            canvas.drawPath(camino, trazo)
        }

        // ── casquete (corona) ──
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF9BA3B0.toInt()                // metal gris claro
        // The box is doubled so the top half of the oval ends exactly at base, giving the dome a
        // flat bottom on the band.
        caja.set(a.cx - wC / 2f, top, a.cx + wC / 2f, top + (base - top) * 2f)
        canvas.drawArc(caja, 180f, 180f, true, pincel)   // casquete: mitad superior del óvalo
        pincel.color = oscuro; caja.set(a.cx - wC * 0.5f, base - a.ancho * 0.09f, a.cx + wC * 0.5f, base); canvas.drawRect(caja, pincel)
        pincel.color = 0xFFC3CAD6.toInt()                // remaches
        // Three rivets sit at -0.22, 0 and +0.22 of the helmet width.
        for (i in -1..1) canvas.drawCircle(a.cx + i * wC * 0.22f, base - a.ancho * 0.045f, a.ancho * 0.018f, pincel)

        // brillo del metal, del lado hacia el que mira
        trazo.color = 0xFFDDE3EC.toInt(); trazo.strokeWidth = a.deAdulta(2.2f)
        caja.set(a.cx - wC * 0.3f, top + a.deAdulta(3.0f), a.cx + wC * 0.3f, top + (base - top) * 1.5f)
        // A mira above zero puts the highlight at 200°–240°, the upper left of the box. Otherwise
        // it goes to 300°–340°, the upper right. A mira of exactly 0 falls to the right.
        canvas.drawArc(caja, if (a.mira > 0f) 200f else 300f, 40f, false, trazo)
    }

    // ── Peto de armadura ─────────────────────────────────────────────────────
    // Coraza de acero sobre el torso con hombreras a los lados y faldón abajo.
    // De frente lleva línea central, división de pecho y un remache; de
    // espaldas, la costura de la espalda.
    private fun petoDeArmadura(canvas: Canvas, a: Anclaje) {
        val wP = a.ancho * 0.9f
        val top = torsoArriba(a)
        val bot = torsoAbajo(a)
        val h = bot - top

        // coraza
        pincel.color = 0xFFAEB6C2.toInt()                    // acero (armadura pulida)
        caja.set(a.cx - wP / 2f, top, a.cx + wP / 2f, bot); canvas.drawRoundRect(caja, wP * 0.34f, wP * 0.3f, pincel)
        // faldón de armadura a todo lo largo de la parte inferior
        faldonDeArmadura(canvas, a, bot, 0xFF9BA3B0.toInt(), 0xFF7C838F.toInt())

        // hombreras
        pincel.color = 0xFFAEB6C2.toInt()
        canvas.drawCircle(a.cx - wP / 2f, top + a.deAdulta(2.0f), a.deAdulta(4.4f), pincel)
        canvas.drawCircle(a.cx + wP / 2f, top + a.deAdulta(2.0f), a.deAdulta(4.4f), pincel)

        // The back view returns before the chest lines and rivet, and draws only the seam.
        if (a.deEspaldas) {
            costuraDeLaEspalda(canvas, a, 0xFF7C838F.toInt(), top, bot)
            return
        }

        // ── coraza del pecho (visible de frente o de perfil) ──
        trazo.color = 0xFF7C838F.toInt(); trazo.strokeWidth = a.deAdulta(1.6f)
        canvas.drawLine(a.cx, top + a.deAdulta(3.0f), a.cx, bot - a.deAdulta(2.0f), trazo)            // línea central
        caja.set(a.cx - wP * 0.34f, top + a.deAdulta(1.0f), a.cx + wP * 0.34f, top + h * 0.5f)
        canvas.drawArc(caja, 20f, 140f, false, trazo)                                                    // división de pecho
        pincel.color = 0xFFD6DBE3.toInt()                                                                 // remache claro
        canvas.drawCircle(a.cx - wP * 0.22f, top + h * 0.22f, a.deAdulta(1.6f), pincel)
    }

    /**
     * Neck style passed to mantoDeCapa.
     */
    private enum class CuelloDeCapa { NINGUNO, PIEL, ALTO }

    // Forma del borde inferior de una capa.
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
            val lado = c.toFloat()
            pincel.color = oro
            // camino is reused, so it must be reset or the previous outline would be drawn again.
            camino.reset()
            camino.moveTo(a.cx + lado * anchoA * 0.40f, arriba - alto * 0.02f)
            camino.quadTo(a.cx + lado * anchoA * 0.92f, arriba + alto * 0.02f,
                          a.cx + lado * anchoA * 0.80f, arriba + alto * 0.34f)
            camino.quadTo(a.cx + lado * anchoA * 0.62f, arriba + alto * 0.40f,
                          a.cx + lado * anchoA * 0.38f, arriba + alto * 0.34f)
            camino.close()
            canvas.drawPath(camino, pincel)
            // Ribete de cada hombrera
            trazo.color = oroOscuro
            // Set on every pass because the groove line below leaves the width at 1.2.
            trazo.strokeWidth = a.deAdulta(1.6f)
            trazo.style = Paint.Style.STROKE
            canvas.drawPath(camino, trazo)
            trazo.strokeWidth = a.deAdulta(1.2f)
            canvas.drawLine(a.cx + lado * anchoA * 0.50f, arriba + alto * 0.12f,
                            a.cx + lado * anchoA * 0.74f, arriba + alto * 0.21f, trazo)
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
        val verdeClaro = 0xFF6BA870.toInt()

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
        pincel.color = verdeClaro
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
            val lado = c.toFloat()
            camino.reset()
            camino.moveTo(a.cx + a.ancho * lado * 0.30f, arriba + alto * 0.06f)
            camino.lineTo(a.cx + a.ancho * lado * 0.72f, arriba + alto * 0.22f)
            camino.lineTo(a.cx + a.ancho * lado * 0.68f, abajo + alto * 0.26f)
            camino.quadTo(a.cx + a.ancho * lado * 0.52f, abajo + alto * 0.34f,
                          a.cx + lado * a.ancho * 0.40f, abajo + alto * 0.10f)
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
        val flecos = 9
        // Nine fringe slots span 1.2 * anchoA, the same width as the bottom edge. With anchoA =
        // 100, each slot is about 13.3 and each fringe about 5.3 wide.
        val anchoFleco = anchoA * 1.2f / flecos
        pincel.color = lanaOscura
        for (i in 0 until flecos) {
            val cxFleco = a.cx - anchoA * 0.60f + anchoFleco * (i + 0.5f)
            caja.set(cxFleco - anchoFleco * 0.20f, abajo - alto * 0.06f,
                     cxFleco + anchoFleco * 0.20f, abajo + alto * 0.20f)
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
            val lado = c.toFloat()
            camino.reset()
            camino.moveTo(a.cx + lado * a.ancho * 0.10f, a.cy - a.deAdulta(15f))
            camino.lineTo(a.cx + lado * a.ancho * 0.34f, a.cy - a.deAdulta(34f))
            camino.lineTo(a.cx + lado * a.ancho * 0.30f, a.cy - a.deAdulta(13f))
            camino.close()
            canvas.drawPath(camino, pincel)
        }
    }

    /**
     * Anclaje del cosmético: dónde (cx, cy) y cuánto (ancho) dibujarlo.
     * [deAdulta] pasa medidas pensadas para el ancho de adulta ([anchoDeAdulta]) al ancho actual.
     */
    data class Anclaje(
        val cx: Float, val cy: Float, val ancho: Float, val u: Float,
        val ojosY: Float = cy, val ojosDx: Float = ancho * 0.20f, val ojosR: Float = u * ObjetosPreciados.RADIO_DE_OJO_DE_ADULTA,
        val mira: Float, val deEspaldas: Boolean = false, val elapsed: Float, val arrastre: Float,
        val atacando: Boolean = false, val colorCuerpo: Int = 0xFF9AA0A8.toInt(), val altoTorso: Float = 0f, val pisoY: Float = 0f,
        val lienzoW: Float = 0f, val lienzoH: Float = 0f,
        val manoX: Float = 0f, val manoY: Float = 0f, val giroDelArma: Float = 0f,
        val anchoDeAdulta: Float = TRONCO_DE_ADULTA,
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
        mantoDeCapa(c, a, 0xFF3E7233.toInt(), ruedoDe = RuedoDeCapa.HOJAS)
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
}
