package expo.modules.petoverlay

/**
 * Si la mascota mira el celular.
 *
 * Mirar tiene memoria:
 *  - para ponerse a mirar hace falta audio seguido durante [PARA_DARSE_VUELTA_MS];
 *  - para dejar de mirar hace falta silencio seguido durante [PARA_VOLVER_MS].
 * Con la pantalla apagada se olvida todo.
 */
object MiraLaPantalla {
    const val PARA_DARSE_VUELTA_MS = 6_000L
    const val PARA_VOLVER_MS = 15_000L

    data class Memoria(val mirando: Boolean = false, val desdeMs: Long = 0L)

    /**
     * @param hayAudio hay música o voz saliendo del celular.
     * @param pantallaEncendida está prendida (mirar/no mirar).
     */
    fun siguiente(
        anterior: Memoria,
        hayAudio: Boolean,
        pantallaEncendida: Boolean,
        ahoraMs: Long,
    ): Memoria {
        // A oscuras no hay con qué mirar. Y si se apaga, se olvida: la última vez no
        // arrastra.
        if (!pantallaEncendida) return Memoria()

        // Mirando, lo que cuenta es el silencio; sin mirar, el audio.
        val loQueCuenta = if (anterior.mirando) !hayAudio else hayAudio
        /**
         * When the condition that counts fails, the run is broken: the count restarts and the
         * state stays as it was.
         */
        if (!loQueCuenta) return anterior.copy(desdeMs = 0L)

        // Empieza a contar. Todavía no cambia: espera.
        if (anterior.desdeMs == 0L) return anterior.copy(desdeMs = ahoraMs)

        /**
         * Stopping takes longer than starting.
         */
        val duracion = if (anterior.mirando) PARA_VOLVER_MS else PARA_DARSE_VUELTA_MS

        // El reloj pudo dar marcha atrás (cambio de huso, de hora). Volver a contar.
        if (ahoraMs < anterior.desdeMs) return anterior.copy(desdeMs = ahoraMs)

        /**
         * Example: not watching, audio starts at 1,000 ms, and at 7,000 ms 6,000 ≥ 6,000 holds, so
         * it turns to watch and the count is cleared.
         */
        val cambioDecidido = ahoraMs - anterior.desdeMs >= duracion
        return if (cambioDecidido) Memoria(mirando = !anterior.mirando, desdeMs = 0L) else anterior
    }
}
