/*
 * Bundles a pet's name, mood, needs, personality axes, growth stage, species and look into one
 * immutable value with a default for every field; coerced yields a copy with numeric stats clamped
 * into range.
 */
package expo.modules.petoverlay

/**
 * As a data class, equals, hashCode and copy cover every constructor field.
 */
data class PetVisualState(
  val name: String = "Mascota",
  val mood: PetMood = PetMood.Neutral,
  val energy: Int = 70,
  val satiety: Int = 70,
  val wellbeing: Int = 60,
  val visits: List<PetVisit> = emptyList(),
  val equipado: Equipado = Equipado.NADA,
  val pelo: String? = null,
  val colorPrincipal: Int = 0,
  val genoma: Genoma? = null,
  val intensidadDelAdn: Float = 0f,
  val actividad: String? = null,

  // Personality axes. Always present; defaults are a balanced mid-point.
  val curiosity: Int = 50,
  val sociability: Int = 50,
  val competitiveness: Int = 50,
  val kindness: Int = 50,
  val courage: Int = 50,
  val patience: Int = 50,
  val discipline: Int = 50,

  val growthStage: PetGrowthStage = PetGrowthStage.Baby,
  val marcas: RunasDeCrianza.Nivel = RunasDeCrianza.Nivel.Limpia,

  // Species plus the per-pet appearance variant.
  val species: PetSpecies = PetSpecies.Original,
  val appearanceVariant: PetAppearanceVariant = PetAppearanceVariant.Other,

  // Semilla de voz; 0 por defecto.
  val voiceSeed: Int = 0,
  val corazones: Corazones = Corazones(),
  val mirandoLaPantalla: Boolean = false,
) {
  /**
   * Clamps the three needs and seven personality axes to 0..100 and each heart to 0..3, e.g.
   * energy 130 becomes 100 and hambre -1 becomes 0; Corazones is rebuilt positionally, so the
   * argument order hambre, energia, animo matters.
   */
  fun coerced(): PetVisualState = copy(
    energy = energy.coerceIn(0, 100),
    satiety = satiety.coerceIn(0, 100),
    wellbeing = wellbeing.coerceIn(0, 100),
    curiosity = curiosity.coerceIn(0, 100),
    sociability = sociability.coerceIn(0, 100),
    competitiveness = competitiveness.coerceIn(0, 100),
    kindness = kindness.coerceIn(0, 100),
    courage = courage.coerceIn(0, 100),
    patience = patience.coerceIn(0, 100),
    discipline = discipline.coerceIn(0, 100),
    // Cada corazón va de 0 a 3.
    corazones = Corazones(
      corazones.hambre.coerceIn(0, 3),
      corazones.energia.coerceIn(0, 3),
      corazones.animo.coerceIn(0, 3),
    ),
  )
}
