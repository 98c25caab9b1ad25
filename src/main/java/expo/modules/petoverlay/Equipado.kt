package expo.modules.petoverlay

/**
 * Qué objeto va en cada puesto de la mascota: uno o ninguno por puesto.
 *
 * `dibujos` asocia cada nombre de arte con el dibujo del objeto, que viaja junto con el
 * equipado. Es una data class, así que se compara por valor.
 */
data class Equipado(
  val cabeza: String? = null,
  val cuello: String? = null,
  val lomo: String? = null,
  val torso: String? = null,
  val piel: String? = null,
  val dibujos: Map<String, DibujoDeObjeto> = emptyMap(),
) {
  /** Ningún puesto tiene algo puesto (los dibujos no cuentan). */
  val vacio: Boolean
    get() = cabeza == null && cuello == null && lomo == null && torso == null && piel == null

  /** El dibujo del nombre de arte dado, si lo hay. */
  fun dibujoDe(arte: String?): DibujoDeObjeto? = arte?.let { dibujos[it] }

  /** Si lo puesto en la cabeza es una peluca. */
  val llevaPeluca: Boolean
    get() = dibujoDe(cabeza)?.categoria == DibujoDeObjeto.Categoria.Peluca

  /**
   * NADA is shared, and returned whenever there is neither text nor drawings, so callers may get
   * the same instance.
   */
  companion object {
    /** Sin nada puesto y sin dibujos. */
    val NADA = Equipado()

    /**
     * Del texto `"puesto:valor,puesto:valor"` y los dibujos en JSON.
     * Las partes mal armadas se saltean sin descartar el resto.
     */
    fun deTexto(texto: String?, preciadosJson: String? = null): Equipado {
      val dibujos = DibujoDeObjeto.mapaDeJson(preciadosJson)
      // Blank text still keeps any parsed drawings. Only when both are empty is NADA returned.
      if (texto.isNullOrBlank()) return if (dibujos.isEmpty()) NADA else Equipado(dibujos = dibujos)
      // Only the first ':' splits a part, so "piel:a:b" gives piel = "a:b". "cabeza:gorro,cuello"
      // keeps only the cabeza pair.
      val puestos = texto.split(',').mapNotNull { parte ->
        val corte = parte.indexOf(':')
        // Sin ':', sin puesto antes o sin valor después: la parte se ignora.
        if (corte <= 0 || corte == parte.length - 1) null
        else parte.substring(0, corte).trim() to parte.substring(corte + 1).trim()
      }
      // de() never sets drawings, so they are attached here afterwards.
      return de(puestos).copy(dibujos = dibujos)
    }

    /** De pares puesto→valor. Los valores vacíos se ignoran; un puesto repetido se queda con el primero. */
    fun de(puestos: List<Pair<String, String>>): Equipado {
      var cabeza: String? = null
      var cuello: String? = null
      var lomo: String? = null
      var torso: String? = null
      var piel: String? = null
      for ((puesto, valor) in puestos) {
        // A blank value does not claim its slot, so a later non-blank value for that slot still
        // counts.
        if (valor.isBlank()) continue
        // Case is ignored, so "HEAD" matches. Unknown slot names are dropped silently.
        when (puesto.lowercase()) {
          "cabeza", "head" -> if (cabeza == null) cabeza = valor
          "cuello", "neck" -> if (cuello == null) cuello = valor
          "lomo", "back" -> if (lomo == null) lomo = valor
          "torso", "pecho" -> if (torso == null) torso = valor
          "piel", "skin" -> if (piel == null) piel = valor
        }
      }
      return Equipado(cabeza, cuello, lomo, torso, piel)
    }
  }
}
