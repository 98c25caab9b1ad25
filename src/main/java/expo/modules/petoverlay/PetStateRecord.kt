package expo.modules.petoverlay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Forma del snapshot que JS le pasa al nativo:
 * identidad + mood base + 10 stats numéricos + visitas compactadas.
 *
 * Las visitas llegan en `visitsPacked` como un string `"tipo,hogar,isLoved,...;..."`,
 * deserializadas acá a `List<PetVisit>`.
 */
class PetStateRecord : Record {
  @Field val name: String = "Mascota"
  @Field val mood: String = "Neutral"
  @Field val energy: Int = 70
  @Field val satiety: Int = 70
  @Field val wellbeing: Int = 60
  @Field val curiosity: Int = 50
  @Field val sociability: Int = 50
  @Field val competitiveness: Int = 50
  @Field val kindness: Int = 50
  @Field val courage: Int = 50
  @Field val patience: Int = 50
  @Field val discipline: Int = 50

  /** Etapa de crecimiento, tal como la entiende `PetGrowthStage.fromJs`. */
  @Field val growthStage: String? = "Baby"

  /** Especie, tal como la entiende `PetSpecies.fromJs`. */
  @Field val species: String? = "Original"

  /** Pelaje/color, tal como lo entiende `PetAppearanceVariant.fromJs`. */
  @Field val appearanceVariant: String? = "Other"

  /** Visitas packed: entradas separadas por `;` y campos por `,`
   *  (tipo, hogar, isLoved, y campos opcionales a partir del índice 3).
   *  Si es null -> lista vacía.
   */
  @Field val visitsPacked: String? = null

  /** Seed de voz. */
  @Field val voiceSeed: Int = 0

  /** Equipo puesto, en el formato de texto de `Equipado.deTexto`. */
  @Field val equipment: String = ""

  /** Color principal. */
  @Field val colorPrincipal: Int = 0

  /** Pelo texturizado (opcional); se descarta si `PeloDeMascota` no lo conoce. */
  @Field val pelo: String? = null

  /** JSON del Adn, leído con `Genoma.deJson`. */
  @Field val genome: String? = null

  /** Intensidad de la expresión genética; se recorta a 0..1 al convertir. */
  @Field val dnaIntensity: Double = 0.0

  /** Preciados equipados; se combinan con `equipment` en `Equipado.deTexto`. */
  @Field val preciados: String? = null

  /** Marcas del empuje (Runas de crianza): nombre de un `RunasDeCrianza.Nivel`,
      sin distinguir mayúsculas. */
  @Field val marcas: String? = null

  /** Corazones: triple de enteros `"a,b,c"`. */
  @Field val corazonesPacked: String? = null

  /** Actividad libre. `null` o en blanco = sin actividad. */
  @Field val activity: String? = null

  /** True si llegó el Adn (`genome`). */
  val sabeDelAdn: Boolean get() = genome != null

  /** Convierte a `PetVisualState` consumible por el renderer. */
  fun toVisualState(): PetVisualState {
    val parsedVisits = visitsPacked
      ?.split(';')
      ?.filter { it.isNotBlank() }
      ?.mapNotNull { raw ->
        val parts = raw.split(',')
        if (parts.size < 3) return@mapNotNull null
        val tipo = parts[0]
        val hogar = parts[1]
        val estoyAlla = parts[2] == "1"
        val segundosParaEmpezar = parts.getOrNull(3)?.toFloatOrNull() ?: 0f
        // Recortado a 90 como máximo.
        val segundosRestantes = (parts.getOrNull(4)?.toFloatOrNull() ?: 90f).coerceAtMost(MAXIMO_RAZONABLE_S)
        // Índices 5..12 opcionales: ausentes o desconocidos caen a su default (tolerante).
        val especie = PetSpecies.fromJs(parts.getOrNull(5))
        val apariencia = PetAppearanceVariant.fromJs(parts.getOrNull(6))
        val etapa = PetGrowthStage.fromJs(parts.getOrNull(7))
        val semillaDeVoz = parts.getOrNull(8)?.toIntOrNull() ?: 0
        val ganeYo = when (parts.getOrNull(9)) { "1" -> true; "0" -> false; else -> null }
        val equipado = Equipado.deTexto(parts.getOrNull(10))
        val color = parts.getOrNull(11)?.toIntOrNull() ?: 0
        val peloTono = parts.getOrNull(12)?.takeIf { PeloDeMascota.esConocido(it) }
        PetVisit(tipo, hogar, estoyAlla, segundosParaEmpezar, segundosRestantes, especie, apariencia, etapa, equipado, peloTono, color, semillaDeVoz, ganeYo)
      } ?: emptyList()

    val state = PetVisualState(
      name = name,
      mood = PetMood.fromJs(mood),
      energy = energy,
      satiety = satiety,
      wellbeing = wellbeing,
      visits = parsedVisits,

      curiosity = curiosity,
      sociability = sociability,
      competitiveness = competitiveness,
      kindness = kindness,
      courage = courage,
      patience = patience,
      discipline = discipline,
      growthStage = PetGrowthStage.fromJs(growthStage),
      marcas = marcasDelEmpuje ?: RunasDeCrianza.Nivel.Limpia,
      species = PetSpecies.fromJs(species),
      appearanceVariant = PetAppearanceVariant.fromJs(appearanceVariant),
      voiceSeed = voiceSeed,
      equipado = Equipado.deTexto(equipment, preciados),
      colorPrincipal = colorPrincipal,
      // Pelo desconocido -> null.
      pelo = pelo?.takeIf { PeloDeMascota.esConocido(it) },
      genoma = Genoma.deJson(genome),
      intensidadDelAdn = (dnaIntensity).toFloat().coerceIn(0f, 1f),
      corazones = corazonesDelEmpuje ?: Corazones(),
      actividad = activity?.takeIf { it.isNotBlank() },
    )
    return state.coerced()
  }

  /** Marcas del empuje (Runas de crianza). Null si falta o no reconoce el nivel (tolerante). */
  val marcasDelEmpuje: RunasDeCrianza.Nivel?
    get() = marcas?.let { raw ->
      RunasDeCrianza.Nivel.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
    }

  /** Corazones: triple `"a,b,c"`. Null si falta o viene a medio formar (tolerante). */
  val corazonesDelEmpuje: Corazones?
    get() {
      val parts = corazonesPacked?.split(',') ?: return null
      if (parts.size < 3) return null
      return Corazones(
        hambre = parts[0].toIntOrNull() ?: return null,
        energia = parts[1].toIntOrNull() ?: return null,
        animo = parts[2].toIntOrNull() ?: return null,
      )
    }
}
