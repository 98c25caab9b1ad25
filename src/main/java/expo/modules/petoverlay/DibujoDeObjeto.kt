/*
 * Decodes a prop's drawing from JSON into an immutable DibujoDeObjeto, one at a time or as a map
 * keyed by code. The parser `de` reads the figures first and rejects the object if none are valid.
 * It then fills each enum field through `enumDe`, falling back to neutral values. Both entry
 * points turn blank text into an empty result and turn parse exceptions into an empty result.
 */
package expo.modules.petoverlay

import org.json.JSONArray
import org.json.JSONObject

/**
 * Dibujo propio de un objeto de utilería, decodificado de JSON.
 */
class DibujoDeObjeto(
    val nombre: String,
    val slot: Slot,
    val categoria: Categoria,
    val capa: Genoma.Capa,
    val espejo: Boolean,
    /** Va con la cara; siempre en los Anteojos. */
    val deLaCara: Boolean,
    val alcance: Float,
    /** Solo para objetos de Piel. */
    val ancla: Genoma.Ancla?,
    val figuras: List<Genoma.Figura>,
) {
    enum class Slot { Cabeza, Cuello, Torso, Lomo, Piel }

    /** Cómo trata la app al objeto. */
    enum class Categoria { Objeto, Prenda, Peluca, Anteojos, Tatuaje, Sombrero }

    companion object {
        /**
         * Figures beyond this count are dropped rather than rejecting the whole drawing.
         */
        const val MAX_FIGURAS = 12
        /**
         * Upper bound for the object's reach, also passed to `Genoma.figura` for each figure.
         */
        const val ALCANCE_MAX = 6f

        fun deJson(texto: String?): DibujoDeObjeto? {
            if (texto.isNullOrBlank()) return null
            return try { de(JSONObject(texto)) } catch (_: Exception) { null }
        }

        fun de(o: JSONObject): DibujoDeObjeto? {
            val figuras = mutableListOf<Genoma.Figura>()
            o.optJSONArray("figuras")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Only accepted figures count toward the cap, so a 15-entry array with 3
                    // invalid entries still yields 12 figures.
                    if (figuras.size >= MAX_FIGURAS) break
                    val fig = arr.optJSONObject(i)?.let { Genoma.figura(it, ALCANCE_MAX) } ?: continue
                    figuras.add(fig)
                }
            }
            // A drawing with no usable figure is not an object, whatever its other fields say.
            if (figuras.isEmpty()) return null

            // Unknown or missing slot falls back to Torso, and a missing category falls back to
            // Objeto.
            val slot = o.enumDe("slot", Slot.Torso)
            val categoria = o.enumDe("categoria", Categoria.Objeto)
            return DibujoDeObjeto(
                nombre = o.optString("nombre", "").trim().take(30),
                slot = slot,
                categoria = categoria,
                capa = if (o.optString("capa", "").trim().lowercase() == "detras") Genoma.Capa.Detras else Genoma.Capa.Delante,
                espejo = o.optBoolean("espejo", false),
                // Los anteojos van con la cara aunque no lo pidan.
                deLaCara = o.optBoolean("deLaCara", false) || categoria == Categoria.Anteojos,
                alcance = o.optDouble("alcance", 2.0).toFloat().let { if (it.isNaN()) 2f else it }.coerceIn(0.5f, ALCANCE_MAX),
                ancla = if (slot == Slot.Piel) o.enumDe("ancla", Genoma.Ancla.Pecho) else null,
                figuras = figuras,
            )
        }

        // Valor vacío o desconocido da el neutro.
        private inline fun <reified E : Enum<E>> JSONObject.enumDe(clave: String, neutro: E): E {
            // Matching ignores case and surrounding spaces, so " CABEZA " selects Cabeza.
            val valor = optString(clave, "").trim().lowercase()
            if (valor.isEmpty()) return neutro
            return enumValues<E>().firstOrNull { it.name.lowercase() == valor } ?: neutro
        }

        /** Mapa de code a dibujo desde un arreglo JSON. */
        fun mapaDeJson(texto: String?): Map<String, DibujoDeObjeto> {
            if (texto.isNullOrBlank()) return emptyMap()
            return try {
                val arr = JSONArray(texto)
                val mapa = mutableMapOf<String, DibujoDeObjeto>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val code = item.optString("code", "").trim()
                    if (code.isEmpty()) continue
                    // Entries with an invalid drawing are skipped, and a repeated code keeps the
                    // last valid drawing.
                    val objeto = item.optJSONObject("dibujo")?.let { de(it) } ?: continue
                    mapa[code] = objeto
                }
                mapa
            } catch (_: Exception) {
                // Any exception discards the entries already parsed and returns an empty map.
                emptyMap()
            }
        }
    }
}
