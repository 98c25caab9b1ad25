package expo.modules.petoverlay

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** Las coordenadas son fracciones de la imagen: (0,0) esquina arriba-izquierda, (1,1) abajo-derecha. */
object Casa {

  const val ESCALA_POR_DEFECTO = 0.58f

  /** Qué animación muestra la mascota en cada pose de la casa. */
  fun animacionEnLaCasa(pose: Pose): PetAnimation = when (pose) {
    Pose.Parada -> PetAnimation.Idle
    Pose.Caminando -> PetAnimation.Walking
    Pose.Sentada -> PetAnimation.Sitting
    Pose.Acostada, Pose.Durmiendo -> PetAnimation.Sitting
    Pose.Banandose -> PetAnimation.Idle
    Pose.Comiendo -> PetAnimation.Eating
    Pose.MirandoTele -> PetAnimation.WatchingScreen
  }

  /** Como [animacionEnLaCasa], pero una [reaccion] activa tapa la pose salvo en la cama o bañándose. */
  fun animacionConReaccion(pose: Pose, reaccion: PetAnimation?, ahoraMs: Long, hastaMs: Long): PetAnimation =
    when {
      // The reaction holds only while ahoraMs is strictly below hastaMs. The bed poses and bathing
      // always keep their own animation.
      reaccion != null && ahoraMs < hastaMs && !pose.enLaCama && pose != Pose.Banandose -> reaccion
      else -> animacionEnLaCasa(pose)
    }

  /** Siguiente ambiente al deslizar; null si no hay más. */
  fun alDeslizar(nombres: List<String>, actual: String?, haciaLaIzquierda: Boolean): String? {
    if (nombres.isEmpty()) return null
    val i = nombres.indexOf(actual)
    // An unknown or null current name enters from the start when swiping left and from the end
    // when swiping right.
    if (i < 0) return if (haciaLaIzquierda) nombres.first() else nombres.last()
    // Swiping left moves to the next name in the list and swiping right to the previous one. Past
    // either end, getOrNull gives null.
    return nombres.getOrNull(if (haciaLaIzquierda) i + 1 else i - 1)
  }

  /** ¿Tocó el cuerpo de la mascota? La caja va centrada en x sobre la percha y sube desde ella. */
  fun tocaALaMascota(fx: Float, fy: Float, percha: Punto, escala: Float, proporcion: Float): Boolean {
    // Example: with escala 0.5 and proporcion 1, the box is 0.625 wide and 0.625 tall. It spans
    // percha.x ± 0.3125 and runs from percha.y - 0.625 down to percha.y.
    val ancho = escala / proporcion * 1.25f
    val alto = escala * 1.25f
    return abs(fx - percha.x) <= ancho / 2f && abs(fy - (percha.y - alto / 2f)) <= alto / 2f
  }

  /** Si en esa pose la foto de la casa muestra la mascota con los ojos cerrados. */
  fun ojosCerradosEn(pose: Pose): Boolean = pose == Pose.Banandose || pose.enLaCama

  /** Parsea el plano en JSON; texto vacío, inválido o sin `ambientes` devuelve [Plano.VACIO]. */
  fun deJson(texto: String?): Plano {
    if (texto.isNullOrBlank()) return Plano.VACIO
    return try {
      val o = JSONObject(texto)
      // Scale is clamped to 0.2..1 and defaults to 0.58 when absent.
      val escala = o.optDouble("escala", ESCALA_POR_DEFECTO.toDouble()).toFloat().coerceIn(0.2f, 1f)
      // Without ambientes the plan is empty even if escala was valid.
      val ambientes = o.optJSONArray("ambientes") ?: return Plano.VACIO
      // Invalid rooms are dropped one by one instead of emptying the whole plan.
      val lista = (0 until ambientes.length()).mapNotNull { ambiente(ambientes.optJSONObject(it)) }
      Plano(lista, escala)
    } catch (e: Exception) {
      Plano.VACIO
    }
  }

  private fun ambiente(o: JSONObject?): Ambiente? {
    o ?: return null
    // A room without a name, an image or a valid floor line is discarded.
    val nombre = o.optString("nombre").ifBlank { return null }
    val imagen = o.optString("imagen").ifBlank { return null }
    val piso = fraccion(o.optDouble("piso", Double.NaN)) ?: return null
    val pisoX = o.optJSONArray("pisoX")
    // Each end of pisoX falls back on its own, so a missing or invalid end doesn't discard the
    // other.
    val desde = fraccion(pisoX?.optDouble(0, Double.NaN)) ?: 0.20f
    val hasta = fraccion(pisoX?.optDouble(1, Double.NaN)) ?: 0.80f
    val puertas = o.optJSONObject("puertas")
    val puertaIzq = fraccion(puertas?.optDouble("izquierda", Double.NaN)) ?: 0f
    val puertaDer = fraccion(puertas?.optDouble("derecha", Double.NaN)) ?: 1f

    val perchas = mutableMapOf<String, Percha>()
    o.optJSONObject("perchas")?.let { p ->
      p.keys().forEach { nombre ->
        val e = p.optJSONObject(nombre) ?: return@forEach
        // A perch without a valid point is skipped. It faces right unless it says otherwise.
        perchas[nombre] = Percha(punto(e) ?: return@forEach, e.optBoolean("miraDerecha", true))
      }
    }
    val zonas = mutableListOf<Zona>()
    o.optJSONArray("zonas")?.let { a ->
      for (i in 0 until a.length()) {
        val z = a.optJSONObject(i) ?: continue
        zonas += Zona(z.optString("mueble").ifBlank { null } ?: continue, caja(z.optJSONArray("caja")) ?: continue)
      }
    }
    val capasDelante = mutableListOf<CapaDelante>()
    o.optJSONArray("capasDelante")?.let { a ->
      for (i in 0 until a.length()) {
        val c = a.optJSONObject(i) ?: continue
        val imagen = c.optString("imagen").ifBlank { null } ?: continue
        val caja = caja(c.optJSONArray("caja")) ?: continue
        val cuando = HashSet<String>()
        c.optJSONArray("cuando")?.let { w ->
          for (j in 0 until w.length()) w.optString(j).ifBlank { null }?.let(cuando::add)
        }
        capasDelante += CapaDelante(imagen, caja, cuando)
      }
    }
    val variantes = mutableMapOf<String, String>()
    o.optJSONObject("variantes")?.let { v ->
      v.keys().forEach { efecto -> v.optString(efecto).ifBlank { null }?.let { variantes[efecto.lowercase()] = it } }
    }
    val manta = o.optJSONObject("manta")?.let { m ->
      val caja = caja(m.optJSONArray("caja")) ?: return@let null
      // The blanket needs both a valid box and a valid color, or there is no blanket.
      Manta(caja, colorHex(m.optString("color")) ?: return@let null)
    }

    // The walking range is stored in order even if pisoX came reversed.
    return Ambiente(
      nombre, imagen, piso, min(desde, hasta), max(desde, hasta), puertaIzq, puertaDer,
      perchas, zonas, caja(o.optJSONArray("pantalla")),
      ventana(o), tonoDe(o.optString("tonoPintado")), punto(o.optJSONObject("flor")),
      caja(o.optJSONArray("platoDeDucha")), caja(o.optJSONArray("heladera")),
      punto(o.optJSONObject("lampara")), capasDelante, variantes,
      caja(o.optJSONArray("vidrio")), manta,
    )
  }

  /** Acepta dos formas: `"ventana": [x0,y0,x1,y1]` (rect simple) o un objeto con
   *  forma/radio/travesaños/marco. */
  private fun ventana(o: JSONObject): Ventana? {
    // The array form always gives a plain rectangle with radius 0, no bars and the default frame
    // color. An array with a bad box returns null without trying the object form.
    o.optJSONArray("ventana")?.let { return Ventana(caja(it) ?: return null, Ventana.Forma.Rect, 0f, Ventana.Travesanos.Ninguno, 0xFF2B2B3A.toInt()) }
    val v = o.optJSONObject("ventana") ?: return null
    val caja = caja(v.optJSONArray("caja")) ?: return null
    return Ventana(
      caja,
      if (v.optString("forma").equals("arco", true)) Ventana.Forma.Arco else Ventana.Forma.Rect,
      radio = v.optDouble("radio", 0.0).toFloat(),
      travesanos = when (v.optString("travesanos").lowercase()) {
        "horizontal" -> Ventana.Travesanos.Horizontal
        "vertical" -> Ventana.Travesanos.Vertical
        "cruz" -> Ventana.Travesanos.Cruz
        else -> Ventana.Travesanos.Ninguno
      },
      marco = colorHex(v.optString("marco")) ?: 0xFF2B2B3A.toInt(),
    )
  }

  /**
   * The day tone is accepted with or without the accent. Any other text means no tone.
   */
  private fun tonoDe(texto: String?): Cielo.Tono? = when (texto?.trim()?.lowercase()) {
    "noche" -> Cielo.Tono.Noche
    "amanecer" -> Cielo.Tono.Amanecer
    "atardecer" -> Cielo.Tono.Atardecer
    "dia", "día" -> Cielo.Tono.Dia
    else -> null
  }

  /** "#D8B98A" o "D8B98A" → entero ARGB; null si no parsea. */
  private fun colorHex(texto: String?): Int? {
    val h = texto?.trim()?.removePrefix("#") ?: return null
    // Only exactly six hex digits are accepted, so a value that includes its own alpha is
    // rejected.
    if (h.length != 6) return null
    // Alpha is always forced to opaque, so "#D8B98A" becomes 0xFFD8B98A.
    return h.toLongOrNull(16)?.let { (0xFF000000L or it).toInt() }
  }

  private fun punto(o: JSONObject?): Punto? {
    o ?: return null
    val x = fraccion(o.optDouble("x", Double.NaN)) ?: return null
    val y = fraccion(o.optDouble("y", Double.NaN)) ?: return null
    return Punto(x, y)
  }

  private fun caja(a: JSONArray?): Caja? {
    if (a == null || a.length() < 4) return null
    // One missing or out-of-range value among the first four drops the whole box. Extra elements
    // are ignored.
    val v = (0..3).map { fraccion(a.optDouble(it, Double.NaN)) ?: return null }
    // Corners are reordered so that x0<=x1 and y0<=y1. For example, [0.8,0.1,0.2,0.5] becomes
    // (0.2,0.1,0.8,0.5).
    return Caja(min(v[0], v[2]), min(v[1], v[3]), max(v[0], v[2]), max(v[1], v[3]))
  }

  private fun fraccion(d: Double?): Float? {
    // NaN is the marker for a missing number that callers pass as the optDouble default. Both ends
    // 0 and 1 are allowed.
    if (d == null || d.isNaN() || d < 0.0 || d > 1.0) return null
    return d.toFloat()
  }

  /** Un punto en fracciones de la imagen. */
  data class Punto(val x: Float, val y: Float)

  /** Caja en fracciones, normalizada (x0<=x1, y0<=y1). */
  data class Caja(val x0: Float, val y0: Float, val x1: Float, val y1: Float) {
    /**
     * Edges count as inside.
     */
    fun contiene(x: Float, y: Float): Boolean = x in x0..x1 && y in y0..y1
    val ancho get() = x1 - x0
    val alto get() = y1 - y0
    val centro get() = Punto((x0 + x1) / 2f, (y0 + y1) / 2f)
  }

  /** Poses de la mascota dentro de la casa. */
  enum class Pose {
    Parada, Caminando, Sentada, Acostada, Durmiendo, Banandose, Comiendo, MirandoTele;

    val enLaCama get() = this == Acostada || this == Durmiendo

    companion object {
      /**
       * Matching is case-insensitive. Null or an unknown name gives Parada.
       */
      fun de(v: String?) = entries.firstOrNull { it.name.equals(v, true) } ?: Parada
    }
  }

  /** Un rectángulo de la casa con el mueble que está en él. */
  data class Zona(val mueble: String, val caja: Caja)

  /** Una ventana del ambiente: su caja, forma, radio, travesaños y color del marco. */
  data class Ventana(
    val caja: Caja,
    val forma: Forma,
    val radio: Float,
    val travesanos: Travesanos,
    val marco: Int,
  ) {
    enum class Forma { Rect, Arco }
    enum class Travesanos {
      Ninguno, Horizontal, Vertical, Cruz;
      val hayHorizontal get() = this == Horizontal || this == Cruz
      val hayVertical get() = this == Vertical || this == Cruz
    }
  }

  /**
   * Una parte del mueble que va por delante de la mascota.
   * [cuando] son los efectos del ambiente en los que vale la capa.
   */
  data class CapaDelante(val imagen: String, val caja: Caja, val cuando: Set<String>)

  /** Efectos que pueden cambiar la apariencia del ambiente. */
  enum class Efecto { Ducha, Burbujas, Heladera, Tele, Zetas, Lampara, Remolino, Ventana;
    /**
     * The list is comma-separated, trimmed and case-insensitive. Unknown names are dropped,
     * repeats collapse, and null gives an empty set.
     */
    companion object { fun de(texto: String?): Set<Efecto> = (texto ?: "")
      .split(',').mapNotNull { nombre -> entries.firstOrNull { it.name.equals(nombre.trim(), true) } }
      .toSet()
    }
  }

  /**
   * Interior de la casa. [piso] = en qué fila está la base de la mascota; [pisoDesde]..[pisoHasta]
   * el rango horizontal por el que puede caminar. [puertaIzquierda] y [puertaDerecha] son las
   * posiciones de las puertas (0 y 1 si no se indican).
   */
  class Ambiente(
    val nombre: String,
    val imagen: String,
    val piso: Float,
    val pisoDesde: Float,
    val pisoHasta: Float,
    val puertaIzquierda: Float,
    val puertaDerecha: Float,
    val perchas: Map<String, Percha>,
    val zonas: List<Zona>,
    val pantalla: Caja? = null,
    val ventana: Ventana? = null,
    val tonoPintado: Cielo.Tono? = null,
    val flor: Punto? = null,
    val platoDeDucha: Caja? = null,
    val heladera: Caja? = null,
    val lampara: Punto? = null,
    /** Partes del mueble que van por delante de la mascota. */
    val capasDelante: List<CapaDelante> = emptyList(),
    /** Fotos alternas de todo el cuarto por efecto (clave = [Efecto] en minúscula). */
    val variantes: Map<String, String> = emptyMap(),
    val vidrio: Caja? = null,
    /** La manta de la cama; null = este ambiente no la tiene. */
    val manta: Manta? = null,
  ) {
    /** La foto que se muestra con estos [efectos]: la variante del primero de ellos que
     *  tenga una, o [imagen] si ninguno la tiene. */
    fun imagenPara(efectos: Set<Efecto>): String = efectos.firstNotNullOfOrNull { variantes[it.name.lowercase()] }
      ?: imagen

    /** Todas las fotos del cuarto (base + variantes + capas de delante). */
    val imagenes: List<String> get() = listOf(imagen) + variantes.values + capasDelante.map(CapaDelante::imagen)

    /** Nombre del mueble de la primera zona que contiene el punto (x,y), o null. */
    fun muebleEn(x: Float, y: Float): String? =
      zonas.firstOrNull { it.caja.contiene(x, y) }?.mueble

    /**
     * A perch name that isn't defined falls back to the middle of the walkable range on the floor,
     * facing right. With pisoDesde 0.2, pisoHasta 0.8 and piso 0.9, that gives (0.5, 0.9).
     */
    fun perchaDe(nombre: String): Percha =
      perchas[nombre] ?: Percha(Punto((pisoDesde + pisoHasta) / 2f, piso), true)

    /** Nombres de las perchas, empezando por "piso". */
    val nombresDePerchas: List<String> get() = listOf("piso") + perchas.keys
  }

  /** La manta de la cama: su caja y su color ARGB. */
  data class Manta(val caja: Caja, val color: Int)

  /** Lugar donde puede estar la mascota; [miraDerecha] es hacia dónde mira ahí. */
  data class Percha(val punto: Punto, val miraDerecha: Boolean)

  class Plano(val ambientes: List<Ambiente>, val escala: Float) {
    /**
     * If names repeat, the first room with that name wins.
     */
    fun porNombre(nombre: String?) = ambientes.firstOrNull { it.nombre == nombre }

    /** Ambiente a [direccion] posiciones del llamado [nombre], o null. */
    fun vecino(nombre: String, direccion: Int): Ambiente? {
      val i = ambientes.indexOfFirst { it.nombre == nombre }
      return if (i < 0) null else ambientes.getOrNull(i + direccion)
    }

    val vacio get() = ambientes.isEmpty()

    companion object {
      val VACIO = Plano(emptyList(), ESCALA_POR_DEFECTO)
    }
  }
}
