package expo.modules.petoverlay

/**
 * Visitas inventadas para probar la escena.
 */
internal object EscenaDePrueba {
  private const val PRECIADO_DE_PRUEBA = "preciado_de_prueba"

  private val NOMBRES = listOf("Sparring", "Tota", "Ruco", "Pima", "Nilo")
  val ARMAS = listOf("varita_hielo", "varita_fuego", "varita_rayo", "espada")
  val PELOS = listOf("antenitas", "cresta", "trenzas", "melena", "rulos")
  /**
   * The hex literals are Long, and toInt() keeps the low 32 bits, giving ARGB ints with full
   * alpha.
   */
  val COLORES = listOf(0xFFB07CE8.toInt(), 0xFFE8536B.toInt(), 0xFF4FB477.toInt(), 0xFFE8C34A.toInt(), 0xFF6FD0F0.toInt())

  // Un único objeto de prueba para el cuello. El color va sin numeral.
  private val DIBUJO_DE_PRUEBA: Map<String, DibujoDeObjeto> by lazy {
    // If deJson gives null, the map is empty and every visit still names PRECIADO_DE_PRUEBA on its
    // neck, with no drawing for it.
    DibujoDeObjeto.deJson("""
      {
        "nombre": "su estetoscopio",
        "slot": "Cuello",
        "categoria": "Objeto",
        "alcance": 4,
        "figuras": [
          { "forma": "Trazo", "puntos": [[-2.7,-0.9],[-2.3,0.8],[-1.0,2.0],[-0.2,2.6]], "color": "23262E", "grosor": 0.34 },
          { "forma": "Trazo", "puntos": [[2.7,-0.9],[2.3,0.8],[1.1,2.0],[0.9,3.0]], "color": "23262E", "grosor": 0.34 },
          { "forma": "Ovalo", "puntos": [[-3.1,-1.5],[-2.3,-0.7]], "color": "C9CDD4", "contorno": true },
          { "forma": "Ovalo", "puntos": [[2.3,-1.5],[3.1,-0.7]], "color": "C9CDD4", "contorno": true },
          { "forma": "Ovalo", "puntos": [[0.0,2.7],[1.8,4.5]], "color": "C9CDD4", "contorno": true }
        ]
      }
    """.trimIndent())?.let { mapOf(PRECIADO_DE_PRUEBA to it) } ?: emptyMap()
  }

  /** Todas las especies salvo la propia; si no queda ninguna, la propia. */
  fun especiesParaVisitantes(propia: PetSpecies): List<PetSpecies> =
    PetSpecies.values().filter { it != propia }.ifEmpty { listOf(propia) }

  fun visitasInventadas(
    kind: String,
    segundos: Float,
    cuantas: Int,
    seFue: Boolean,
    especiePropia: PetSpecies,
    etapa: PetGrowthStage,
    // Desplaza qué arma, peinado y color le toca a cada visita.
    rotacion: Int,
  ): List<PetVisit> {
    // Never empty, because the own species is used as a fallback, so the modulo below never
    // divides by zero.
    val especies = especiesParaVisitantes(especiePropia)
    val variantes = PetAppearanceVariant.values()
    // From 1 to 5 visits, matching the five names, so no name repeats. For example, rotacion 2 and
    // i 1 gives "espada", "melena" and the fourth colour. An even rotacion makes the own pet win every visit.
    return (0 until cuantas.coerceIn(1, 5)).map { i ->
      PetVisit(
        kind = kind,
        otherName = NOMBRES[i % NOMBRES.size],
        iAmThere = seFue,
        secondsUntilStart = 0f,
        secondsLeft = segundos,
        species = especies[i % especies.size],
        appearanceVariant = variantes[i % variantes.size],
        growthStage = etapa,
        equipado = Equipado(
          cuello = PRECIADO_DE_PRUEBA,
          lomo = ARMAS[(rotacion + i) % ARMAS.size],
          dibujos = DIBUJO_DE_PRUEBA,
        ),
        pelo = PELOS[(rotacion + i) % PELOS.size],
        colorPrincipal = COLORES[(rotacion + i) % COLORES.size],
        // Distinto y fijo para cada visita.
        voiceSeed = (i + 7) * 1_000_003,
        ganeYo = rotacion % 2 == 0,
      )
    }
  }
}
