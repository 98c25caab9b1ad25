package expo.modules.petoverlay

/**
 * Qué hace cada mueble del plano, en un solo lugar.
 *
 * Filas en duro a propósito.
 */
object Muebles {

    /**
     * Lo que pasa cuando la mascota usa un mueble: qué objeto, con qué pose, con qué
     * efectos y por cuánto tiempo.
     */
    data class Escena(
        /** Qué objeto dibujar. */
        val percha: String,
        val pose: Casa.Pose,
        /** Vacío si el mueble no tiene efectos. */
        val efectos: Set<Casa.Efecto> = emptySet(),
        val duracionMs: Long,
        /** Si la trae el servidor. */
        val delServidor: Boolean = false,
    )

    /**
     * La escena de un mueble.
     *
     * `null` cuando el mueble no tiene escena.
     */
    fun escenaDe(mueble: String?): Escena? =
        when (mueble) {
            // La mesa: come.
            "mesa" -> Escena("mesa", Casa.Pose.Comiendo, duracionMs = 9_000)
            // Cama: duerme con las zetas.
            "cama" -> Escena(
                percha = "cama",
                pose = Casa.Pose.Durmiendo,
                efectos = setOf(Casa.Efecto.Zetas),
                duracionMs = 15_000,
                delServidor = true,
            )
            // El sillón es uno solo: descansar sentada y mirar la tele usan el mismo mueble.
            "sillon" -> Escena("sillon", Casa.Pose.Sentada, duracionMs = 10_000)
            "tele" -> Escena(
                percha = "sillon",
                pose = Casa.Pose.MirandoTele,
                efectos = setOf(Casa.Efecto.Tele),
                duracionMs = 15_000,
                delServidor = true,
            )
            // Baños: se queda parada o sentada, nunca acostada.
            "lavatorio" -> Escena("lavatorio", Casa.Pose.Parada, duracionMs = 4_000)
            "inodoro" -> Escena(
                "inodoro",
                Casa.Pose.Sentada,
                setOf(Casa.Efecto.Remolino),
                8_000,
            )
            "ducha" -> Escena(
                "ducha",
                Casa.Pose.Banandose,
                setOf(Casa.Efecto.Ducha, Casa.Efecto.Burbujas),
                12_000,
                delServidor = true,
            )
            // Heladera: parada frente a la heladera abierta.
            "heladera" -> Escena(
                "heladera",
                Casa.Pose.Parada,
                setOf(Casa.Efecto.Heladera),
                6_000,
            )
            else -> null
        }

    /**
     * En qué cuarto vive un mueble del plano, o `null` si ninguno lo tiene.
     */
    fun ambienteDe(mueble: String?, plano: Casa.Plano): Casa.Ambiente? =
        plano.ambientes.firstOrNull { amb -> amb.zonas.any { it.mueble == mueble } }
}
