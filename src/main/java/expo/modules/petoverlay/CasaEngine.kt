package expo.modules.petoverlay

import kotlin.random.Random

/**
 * Decide a qué mueble va la mascota. Estado vivo — energía, hambre, humor,
 * rasgos — + un peso por mueble + bias por cercanía a la posición actual →
 * una decisión (percha + pose + efectos).
 *
 * Puro y determinista salvo por el azar del peso (nextInt).
 */
object CasaEngine {

    /** Situación curada del companion — lo que el motor mira para pesar. */
    data class Situacion(
        val energia: Int = 70,
        val saciedad: Int = 70,
        val mood: PetMood = PetMood.Neutral,
        val curiosidad: Int = 50,         // rasgo: bias hacia ambientes nuevos
        val sociabilidad: Int = 50,       // rasgo: bias hacia el living
        val ambienteActual: String = "living"
    )

    /** Una posición deseada: dónde va, qué hace, y cuánto se queda. */
    data class Decision(
        val ambiente: String,
        val percha: String,
        val pose: Casa.Pose,
        val efectos: Set<Casa.Efecto> = emptySet(),
        val duracionMs: Long = 10_000
    )

    /**
     * The weight is relative. siguiente picks a candidate with probability peso / total, so a
     * weight of 0 is never chosen.
     */
    data class Pesada(val decision: Decision, val peso: Int)

    // Umbrales.
    const val CANSANCIO = 40        // energía baja → se acuesta
    const val CANSANCIO_SERIO = 25
    const val HAMBRE = 45           // saciedad baja → a la heladera
    const val HAMBRE_SERIA = 25
    const val DURACION_MIN_MS = 6_000L
    const val DURACION_MAX_MS = 18_000L

    /**
     * Arma el peso de cada posición candidata.
     */
    fun pesar(s: Situacion, plano: Casa.Plano): List<Pesada> {
        // With no rooms there are no candidates, and siguiente returns null.
        if (plano.vacio) return emptyList()
        val nombres = plano.ambientes.map { it.nombre }

        // Dormido: la cama es la única candidata, el resto no compite.
        if (s.mood == PetMood.Sleeping && hayPercha(plano, "dormitorio", "cama")) {
            // When sleeping, the bed is returned alone, so hunger and tiredness are ignored. If
            // the plan has no bed, weighting continues as if awake.
            return listOf(
                Pesada(
                    Decision(
                        "dormitorio", "cama",
                        Casa.Pose.Durmiendo,
                        efectos = setOf(Casa.Efecto.Zetas),
                        duracionMs = 18_000
                    ),
                    peso = 1
                )
            )
        }

        val candidatas = mutableListOf<Pesada>()

        // Necesidades primero.
        if (s.saciedad < HAMBRE) {
            // Serious hunger doubles the pull: 12 instead of 6.
            val fuerza = if (s.saciedad < HAMBRE_SERIA) 12 else 6
            if (hayPercha(plano, "cocina", "heladera")) {
                candidatas += Pesada(Decision("cocina", "heladera", Casa.Pose.Parada), fuerza)
            }
            if (hayPercha(plano, "cocina", "cocina")) {
                // The stove gets a third of the fridge's weight: 12 becomes 4, 6 becomes 2.
                candidatas += Pesada(Decision("cocina", "cocina", Casa.Pose.Parada), fuerza / 3)
            }
        }
        if (s.energia < CANSANCIO && hayPercha(plano, "dormitorio", "cama")) {
            val fuerza = if (s.energia < CANSANCIO_SERIO) 12 else 6
            // The pose is Acostada, not Durmiendo, so siguiente gives this a random duration.
            candidatas += Pesada(Decision("dormitorio", "cama", Casa.Pose.Acostada), fuerza)
        }

        // El aburrimiento sesga hacia el sillón y la tele.
        val boredom = s.mood == PetMood.Bored
        if (hayPercha(plano, "living", "sillon")) {
            candidatas += Pesada(
                Decision("living", "sillon", Casa.Pose.Sentada),
                peso = if (boredom) 5 else 2
            )
        }
        if (hayPercha(plano, "living", "tele")) {
            candidatas += Pesada(
                Decision("living", "tele", Casa.Pose.Parada),
                peso = if (boredom) 4 else 1
            )
        }

        // Deambular por el piso de cada ambiente. Bias por quedarse en el
        // actual, curiosidad empuja a irse, sociabilidad lo lleva al living.
        for (nombre in nombres) {
            val esActual = nombre == s.ambienteActual
            // Each room is added twice, once standing and once walking, so its weight counts
            // double. For example, with curiosidad and sociabilidad above 60, the current room
            // gets 3, another room gets 4, and a non-current living gets 6.
            var peso = 2 + (if (esActual) 1 else 0)
            if (!esActual && s.curiosidad > 60) peso += 2
            if (nombre == "living" && s.sociabilidad > 60) peso += 2
            // The "piso" perch is not checked with hayPercha; every room gets it.
            candidatas += Pesada(Decision(nombre, "piso", Casa.Pose.Parada), peso)
            candidatas += Pesada(Decision(nombre, "piso", Casa.Pose.Caminando), peso)
        }

        // Lavatorio, con peso bajo.
        if (hayPercha(plano, "banio", "lavatorio")) {
            candidatas += Pesada(Decision("banio", "lavatorio", Casa.Pose.Parada), 1)
        }

        return candidatas
    }

    /**
     * This is false when the room or the perch is missing.
     */
    private fun hayPercha(plano: Casa.Plano, ambiente: String, percha: String) =
        plano.porNombre(ambiente)?.perchas?.containsKey(percha) == true

    /** Tira el dado entre las candidatas. null si no hay ninguna con peso. */
    fun siguiente(s: Situacion, plano: Casa.Plano, random: Random = Random.Default): Decision? {
        val candidatas = pesar(s, plano)
        val total = candidatas.sumOf { it.peso }
        if (total <= 0) return null
        // tirada is in 0..total-1. The first candidate whose cumulative weight exceeds it wins:
        // with weights 3 and 5, 0–2 picks the first and 3–7 the second.
        var tirada = random.nextInt(total)
        for (c in candidatas) {
            tirada -= c.peso
            if (tirada < 0) {
                // Duración entre mínimo y máximo — el dormido conserva la suya.
                val dur = if (c.decision.pose == Casa.Pose.Durmiendo) c.decision.duracionMs
                else DURACION_MIN_MS + random.nextLong(DURACION_MAX_MS - DURACION_MIN_MS)
                return c.decision.copy(duracionMs = dur)
            }
        }
        // This is not reached while every weight is non-negative, since tirada < total.
        return null
    }
}
