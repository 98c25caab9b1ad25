package expo.modules.petoverlay

import org.json.JSONArray
import org.json.JSONObject

/**
 * Descripción estructurada de un animal: paleta, patrón, orejas, cola, ojos y una lista de
 * rasgos anclados a regiones del cuerpo.
 *
 * No depende de Android: solo lee JSON y calcula colores.
 */
data class Genoma(
    val schemaVersion: Int = SCHEMA_VERSION,
    val sujeto: String = "otro_animal",
    val resumen: String = "",
    val paleta: Paleta = Paleta(),
    val patron: Patron = Patron(),
    val orejas: Orejas = Orejas(),
    val cola: Cola = Cola(),
    val ojos: Ojos = Ojos(),
    val rasgos: List<Rasgo> = emptyList(),
) {
    /** Tramo de la intensidad a partir del cual se ve un rasgo; su peso lo da [Pesos]. */
    enum class Tramo { Color, Patron, Formas }

    /** Cuánto se ve cada tramo a una intensidad dada, de 0 a 1. */
    data class Pesos(val paleta: Float, val patron: Float, val formas: Float) {
        fun de(tramo: Tramo) = when (tramo) {
            Tramo.Color -> paleta
            Tramo.Patron -> patron
            Tramo.Formas -> formas
        }

        /** true si ningún tramo tiene peso. */
        val nulos
            get() = paleta <= 0f && patron <= 0f && formas <= 0f
    }

    /** Una región del cuerpo a la que se ancla un rasgo. */
    enum class Ancla {
        /**
         * Parsed by name without regard to case; renaming a constant breaks existing JSON.
         */
        Frente, Coronilla, Ojo, Mejilla, Boca, Menton,
        Cuello, Pecho, Panza, Lomo, Cola;

        /** true si la región está en la cabeza. */
        val enLaCabeza get() = this == Frente || this == Coronilla || this == Ojo
            || this == Mejilla || this == Boca || this == Menton
    }

    enum class Capa { Piel, Delante, Detras }

    data class Paleta(
        val cuerpo: Int = 0xFF8FDCC4.toInt(),
        val panza: Int = 0xFFE6E3DC.toInt(),
        val detalle: Int = 0xFF3A3D42.toInt(),
    )

    enum class TipoDePatron { Liso, Atigrado, Manchado, Bicolor, Rayado }
    enum class Zona { Lomo, Cara, Patas, Todo }

    data class Patron(
        val tipo: TipoDePatron = TipoDePatron.Liso,
        /** De 0 a 1. */
        val densidad: Float = 0.5f,
        val color: Int = 0xFF4B4F55.toInt(),
        val zona: Zona = Zona.Lomo,
    )

    enum class FormaDeOreja { Caida, Parada, Redonda, Ninguna }

    data class Orejas(
        val forma: FormaDeOreja = FormaDeOreja.Parada,
        /** De 0 a 1. */
        val largo: Float = 0.5f,
    )

    enum class TipoDeCola { Larga, Corta, Enroscada, Ninguna }
    enum class Portada { Alta, Baja }

    data class Cola(
        val tipo: TipoDeCola = TipoDeCola.Larga,
        val portada: Portada = Portada.Alta,
    )

    enum class FormaDeOjo { Redonda, Almendra }

    data class Ojos(
        val forma: FormaDeOjo = FormaDeOjo.Redonda,
        val color: Int = 0xFF4A3520.toInt(),
    )

    /** Un punto en coordenadas del modelo, acotado a [-ALCANCE, ALCANCE] al leerlo. */
    data class Punto(val x: Float, val y: Float)

    /**
     * Names are matched against "forma" in JSON; unknown names drop the figure.
     */
    enum class Forma { Ovalo, Triangulo, Poligono, Trazo, Arco }

    /** Qué color de la [Paleta] toma una figura. */
    enum class DePaleta { Cuerpo, Panza, Detalle }

    /** Una marca anclada a una región del cuerpo, hecha de una o más figuras. */
    data class Rasgo(
        val nombre: String,
        val ancla: Ancla,
        val capa: Capa = Capa.Delante,
        val espejo: Boolean = false,
        /** Tramo desde el que se ve el rasgo. */
        val desde: Tramo = Tramo.Formas,
        val figuras: List<Figura>,
    )

    data class Figura(
        val forma: Forma,
        val puntos: List<Punto>,
        /** null: se pinta con el color de [dePaleta]. */
        val color: Int? = null,
        val dePaleta: DePaleta = DePaleta.Detalle,
        val grosor: Float = 0.2f,
        val contorno: Boolean = false,
        val angulo: Float = 0f,
        /** Arco: grados que barre, entre -360 y 360. */
        val barrido: Float = 180f,
    )

    companion object {
        const val SCHEMA_VERSION = 1
        const val MAX_RASGOS = 4
        const val MAX_FIGURAS = 8
        const val MAX_PUNTOS = 8

        /** Las coordenadas de los puntos se acotan a [-ALCANCE, ALCANCE]. */
        const val ALCANCE = 3f
        const val GROSOR_MIN = 0.05f
        const val GROSOR_MAX = 1.2f

        const val PALETA_DESDE = 0f
        const val PALETA_HASTA = 0.15f
        const val PATRON_DESDE = 0.15f
        const val PATRON_HASTA = 0.55f
        /**
         * Shapes start at 0.5, while the pattern reaches full weight only at 0.55, so the two
         * ramps overlap.
         */
        const val FORMAS_DESDE = 0.5f
        const val FORMAS_HASTA = 1f

        private const val GRIS_OSCURO = 0xFF5A5A62.toInt()
        private const val GRIS_CLARO = 0xFFC9C6BE.toInt()
        const val LUMINANCIA_MIN = 0.16f
        const val LUMINANCIA_MAX = 0.9f

        /**
         * Peso de cada tramo para una intensidad de 0 a 1: rampas lineales que hacen aparecer
         * primero la paleta, luego el patrón y al final las formas. NaN cuenta como 0.
         */
        fun pesos(intensidad: Float): Pesos {
            // coerceIn leaves NaN unchanged, so NaN is mapped to 0 first; otherwise every weight
            // would be NaN.
            val v = if (intensidad.isNaN()) 0f else intensidad.coerceIn(0f, 1f)
            return Pesos(
                paleta = rampa(v, PALETA_DESDE, PALETA_HASTA),
                patron = rampa(v, PATRON_DESDE, PATRON_HASTA),
                formas = rampa(v, FORMAS_DESDE, FORMAS_HASTA),
            )
        }

        /**
         * Linear from 0 at desde to 1 at hasta, clamped. At intensity 0.35 the pattern weight is
         * (0.35 - 0.15) / 0.4 = 0.5. desde must differ from hasta or this divides by zero.
         */
        private fun rampa(v: Float, desde: Float, hasta: Float) =
            ((v - desde) / (hasta - desde)).coerceIn(0f, 1f)

        /**
         * Blank or unparsable text gives null, not a default Genoma. de itself always returns a
         * value.
         */
        fun deJson(texto: String?): Genoma? = texto?.takeUnless { it.isBlank() }?.let {
            runCatching { JSONObject(it) }.getOrNull()?.let(::de)
        }

        /**
         * Parsea tolerante: los campos que faltan o no se reconocen quedan con el valor por
         * defecto.
         */
        fun de(o: JSONObject): Genoma {
            val p = o.optJSONObject("paleta")
            val pa = o.optJSONObject("patron")
            val or = o.optJSONObject("orejas")
            val co = o.optJSONObject("cola")
            val oj = o.optJSONObject("ojos")
            // Defaults are taken from a fresh Genoma so that the parser and the constructor share
            // them.
            val base = Genoma()
            return Genoma(
                schemaVersion = o.optInt("schemaVersion", SCHEMA_VERSION),
                sujeto = o.optString("sujeto", base.sujeto),
                resumen = o.optString("resumen", base.resumen),
                paleta = Paleta(
                    cuerpo = color(p, "cuerpo", base.paleta.cuerpo),
                    panza = color(p, "panza", base.paleta.panza),
                    detalle = color(p, "detalle", base.paleta.detalle),
                ),
                patron = Patron(
                    tipo = enumDe(pa, "tipo", TipoDePatron.Liso),
                    densidad = fraccion(pa, "densidad", base.patron.densidad),
                    color = color(pa, "color", base.patron.color),
                    zona = enumDe(pa, "zona", Zona.Lomo),
                ),
                orejas = Orejas(
                    forma = enumDe(or, "forma", FormaDeOreja.Parada),
                    largo = fraccion(or, "largo", base.orejas.largo),
                ),
                cola = Cola(
                    tipo = enumDe(co, "tipo", TipoDeCola.Larga),
                    portada = enumDe(co, "portada", Portada.Alta),
                ),
                ojos = Ojos(
                    forma = enumDe(oj, "forma", FormaDeOjo.Redonda),
                    color = color(oj, "color", base.ojos.color),
                ),
                rasgos = rasgos(o.optJSONArray("rasgos")),
            )
        }

        /** Hasta [MAX_RASGOS] rasgos válidos; los inválidos se saltan. */
        fun rasgos(a: JSONArray?): List<Rasgo> {
            if (a == null) return emptyList()
            val out = ArrayList<Rasgo>()
            for (i in 0 until a.length()) {
                // The cap counts only accepted traits, so invalid entries do not use up slots.
                if (out.size >= MAX_RASGOS) break
                val r = a.optJSONObject(i)?.let(::rasgo) ?: continue
                out.add(r)
            }
            return out
        }

        /** Null si el ancla no se reconoce o no trae ninguna figura válida. */
        fun rasgo(o: JSONObject): Rasgo? {
            val ancla = enumOpcional<Ancla>(o, "ancla") ?: return null
            val a = o.optJSONArray("figuras") ?: return null
            val figuras = ArrayList<Figura>()
            for (i in 0 until a.length()) {
                // As with traits, only valid figures count toward MAX_FIGURAS.
                if (figuras.size >= MAX_FIGURAS) break
                val f = a.optJSONObject(i)?.let { figura(it) } ?: continue
                figuras.add(f)
            }
            if (figuras.isEmpty()) return null
            // The name is trimmed and cut to at most 60 characters; a missing name becomes empty.
            val nombre = o.optString("nombre", "").trim().take(60)
            val capa = enumDe(o, "capa", Capa.Delante)
            val espejo = o.optBoolean("espejo", false)
            val desde = enumDe(o, "desde", Tramo.Formas)
            return Rasgo(nombre, ancla, capa, espejo, desde, figuras)
        }

        /**
         * Null si la forma no se reconoce o no trae los puntos que pide. "color" puede nombrar
         * un color de la paleta o ser un hex.
         */
        fun figura(o: JSONObject, alcance: Float = ALCANCE): Figura? {
            val forma = enumOpcional<Forma>(o, "forma") ?: return null
            var puntos = puntos(o.optJSONArray("puntos"), alcance)
            // Cada forma pide un número mínimo de puntos; los que sobran se descartan.
            when (forma) {
                // Ovalo and Arco use exactly two points; any extra ones are dropped.
                Forma.Ovalo, Forma.Arco -> puntos = if (puntos.size >= 2) puntos.take(2) else return null
                Forma.Triangulo -> puntos = if (puntos.size >= 3) puntos.take(3) else return null
                // A polygon needs 3 to 8 points. With more, the whole figure is rejected instead
                // of trimmed.
                Forma.Poligono -> if (puntos.size !in 3..MAX_PUNTOS) return null
                // A stroke keeps the first 8 of at least 2 points.
                Forma.Trazo -> puntos = if (puntos.size >= 2) puntos.take(MAX_PUNTOS) else return null
            }
            val textoDelColor = o.optString("color", "").trim().lowercase()
            val dePaleta = when (textoDelColor) {
                "cuerpo" -> DePaleta.Cuerpo
                "panza" -> DePaleta.Panza
                else -> DePaleta.Detalle
            }
            // Only text that starts with "#" or is six characters long is tried as hex. "cuerpo"
            // is six characters but not hex, so colorDe returns null and the palette colour
            // applies.
            val color = (textoDelColor.startsWith("#") || textoDelColor.length == 6)
                .takeIf { it }?.let { colorDe(textoDelColor)?.let(::domesticar) }
            // optDouble can yield NaN from a "NaN" string, and coerceIn would keep it, so NaN
            // falls back to 0.2 before clamping.
            val grosor = (o.optDouble("grosor", 0.2).toFloat().takeIf { !it.isNaN() } ?: 0.2f).coerceIn(GROSOR_MIN, GROSOR_MAX)
            val contorno = o.optBoolean("contorno", false)
            // The angle is neither clamped nor normalised; only NaN is replaced.
            val angulo = o.optDouble("angulo", 0.0).toFloat().takeIf { !it.isNaN() } ?: 0f
            // Any NaN sweep falls back to 180 degrees, then is clamped to one full turn either
            // way.
            val barrido = (o.optDouble("barrido", 180.0).toFloat().takeIf { !it.isNaN() } ?: 180f).coerceIn(-360f, 360f)
            return Figura(forma, puntos, color, dePaleta, grosor, contorno, angulo, barrido)
        }

        /** Pares [x, y] acotados a [-alcance, alcance]; los pares incompletos o no numéricos se saltan. */
        private fun puntos(a: JSONArray?, alcance: Float = ALCANCE): List<Punto> {
            if (a == null) return emptyList()
            val out = ArrayList<Punto>()
            for (i in 0 until a.length()) {
                val par = a.optJSONArray(i) ?: continue
                if (par.length() < 2) continue
                // NaN stands for a missing or non-numeric coordinate, and the pair is skipped.
                val x = par.optDouble(0, Double.NaN)
                val y = par.optDouble(1, Double.NaN)
                if (x.isNaN() || y.isNaN()) continue
                out.add(Punto(x.toFloat().coerceIn(-alcance, alcance), y.toFloat().coerceIn(-alcance, alcance)))
            }
            return out
        }

        // Por nombre, sin distinguir mayúsculas; null si falta, está vacío o no coincide.
        private inline fun <reified E : Enum<E>> enumOpcional(o: JSONObject?, clave: String): E? {
            // optString gives "" for a missing key, and null only when the object itself is null.
            val nombre = o?.optString(clave, "")?.trim()?.lowercase() ?: return null
            if (nombre.isEmpty()) return null
            // Enum constant names are the JSON values, compared in lower case, so renaming a
            // constant changes what is accepted.
            return enumValues<E>().firstOrNull { it.name.lowercase() == nombre }
        }

        private inline fun <reified E : Enum<E>> enumDe(o: JSONObject?, clave: String, neutro: E): E =
            enumOpcional<E>(o, clave) ?: neutro

        private fun fraccion(o: JSONObject?, clave: String, neutro: Float): Float {
            // NaN marks a missing or non-numeric value, which keeps the default; real values are
            // clamped to 0..1.
            val v = o?.optDouble(clave, Double.NaN) ?: return neutro
            return if (v.isNaN()) neutro else v.toFloat().coerceIn(0f, 1f)
        }

        /**
         * Only colours read from JSON are tamed; the default passed as base is returned as is.
         */
        private fun color(o: JSONObject?, clave: String, base: Int): Int =
            o?.optString(clave, "")?.let(::colorDe)?.let(::domesticar) ?: base

        /** "#RRGGBB" o "RRGGBB" como color opaco; null si no son seis dígitos hex. */
        fun colorDe(texto: String): Int? {
            val raw = texto.trim().removePrefix("#")
            // Exactly six hex digits after trimming and an optional "#". Any other length,
            // including the three-digit short form, gives null.
            if (raw.length != 6 || raw.any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' }) return null
            // The OR is done in Long so the 0xFF alpha does not overflow Int before narrowing.
            // "#FF8000" becomes 0xFFFF8000.
            return (0xFF000000L or raw.toLong(16)).toInt()
        }

        /**
         * Acerca a un gris los colores demasiado oscuros o claros, para que su luminancia quede
         * aproximadamente entre [LUMINANCIA_MIN] y [LUMINANCIA_MAX].
         */
        fun domesticar(color: Int): Int {
            val lum = luminancia(color)
            if (lum < LUMINANCIA_MIN) {
                // Luminance is linear in the channels, so mixing by t moves it from lum to about
                // LUMINANCIA_MIN, up to channel truncation. The denominator is positive because
                // lum is below LUMINANCIA_MIN, which is below the dark grey's luminance.
                val t = (LUMINANCIA_MIN - lum) / (luminancia(GRIS_OSCURO) - lum)
                return mezclar(color, GRIS_OSCURO, t)
            }
            if (lum > LUMINANCIA_MAX) {
                // The light grey's luminance is below LUMINANCIA_MAX, so the denominator is
                // positive and t stays within 0..1.
                val t = (lum - LUMINANCIA_MAX) / (lum - luminancia(GRIS_CLARO))
                return mezclar(color, GRIS_CLARO, t)
            }
            return color
        }

        /** Interpola canal a canal (ARGB) de [desde] a [hasta]; t se acota a 0..1. */
        fun mezclar(desde: Int, hasta: Int, t: Float): Int {
            val t = t.coerceIn(0f, 1f)
            fun canal(corrimiento: Int): Int {
                val de = (desde shr corrimiento) and 0xFF
                // toInt truncates toward zero, so a channel can land one step short of the exact
                // mix.
                return (de + (((hasta shr corrimiento) and 0xFF) - de) * t).toInt().coerceIn(0, 255)
            }
            // Alpha is mixed too. Colours from colorDe and both greys are opaque, so the result
            // stays opaque.
            return (canal(24) shl 24) or (canal(16) shl 16) or (canal(8) shl 8) or canal(0)
        }

        fun conAlfa(color: Int, alfa: Float): Int {
            // Alpha is truncated, so 0.5 gives 127, not 128.
            val a = (alfa.coerceIn(0f, 1f) * 0xFF).toInt()
            return (color and 0x00FFFFFF) or (a shl 24)
        }

        /** Luminancia percibida de 0 a 1 (pesos 0.299, 0.587, 0.114). */
        fun luminancia(color: Int) =
            (0.299f * ((color shr 16) and 0xFF) +
                0.587f * ((color shr 8) and 0xFF) +
                0.114f * (color and 0xFF)) / 255f
    }
}
