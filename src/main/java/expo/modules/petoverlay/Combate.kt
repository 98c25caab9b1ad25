package expo.modules.petoverlay

/**
 * Combate — el ciclo de un golpe entre mascotas, hecho de puras constantes y aritmética.
 * Todo sale del reloj: cada mascota mira en qué punto del ciclo está y de ahí saca su fase,
 * su avance y su rebote.
 */
object Combate {

    /**
     * Must match the sum of the five phase lengths below (0.28 + 0.10 + 0.08 + 0.22 + 0.42 =
     * 1.10). The last branch of momentoDe takes whatever is left up to CICLO, so any mismatch
     * stretches or cuts Recuperacion.
     */
    const val CICLO = 1.0999999f

    const val AMAGUE = 0.28f
    const val GOLPE = 0.10f
    const val IMPACTO = 0.08f
    const val RETROCESO = 0.22f
    const val RECUPERACION = 0.42f

    const val CUADRO_MINIMO = 1f / 15f

    /** Hasta dónde llega el golpe, en casillas. */
    private const val ALCANCE = 1f

    /** Cuánto cede el golpeado con el empujón. */
    private const val REBOTE = 0.75f

    /** Cuánto se echa atrás el atacante al amagar. */
    private const val CARGA = 0.22f

    /** Fracción del rebote que ya se nota en el impacto. */
    private const val ARRANQUE_DEL_REBOTE = 0.35f

    /**
     * El momento del combate a los `elapsed` segundos.
     *
     * @param fuerza escala el avance y el rebote.
     */
    fun momentoDe(elapsed: Float, fuerza: Float = 1f): Momento {
        // Also wraps a negative elapsed into [0, CICLO): -0.3 gives 0.8.
        val t = ((elapsed % CICLO) + CICLO) % CICLO

        if (t < AMAGUE) {
            val p = (t - 0f) / AMAGUE
            // Amague: se echa atrás y frena al final.
            return Momento(FaseDeGolpe.Amague, -CARGA * fuerza * frena(p), 0f, false, p)
        }
        if (t < AMAGUE + GOLPE) {
            val p = (t - AMAGUE) / GOLPE
            // Sale desde donde lo dejó el amague, no desde cero, y va acelerando hasta el final (p²).
            val inicio = -CARGA * fuerza
            // With fuerza 1 the advance runs from -0.22, where Amague ended, to 1.0 at p = 1.
            return Momento(FaseDeGolpe.Golpe, inicio + (fuerza * ALCANCE - inicio) * acelera(p), 0f, false, p)
        }
        if (t < AMAGUE + GOLPE + IMPACTO) {
            // Impacto: avance completo, y el rebote ya arranca.
            return Momento(FaseDeGolpe.Impacto, fuerza * ALCANCE, fuerza * -REBOTE * ARRANQUE_DEL_REBOTE, true, (t - (AMAGUE + GOLPE)) / IMPACTO)
        }
        if (t < AMAGUE + GOLPE + IMPACTO + RETROCESO) {
            val p = (t - (AMAGUE + GOLPE + IMPACTO)) / RETROCESO
            // El atacante cede un poco mientras el rebote del golpeado termina de crecer.
            return Momento(FaseDeGolpe.Retroceso, fuerza * ALCANCE * (1f - p * ARRANQUE_DEL_REBOTE), fuerza * -REBOTE * (ARRANQUE_DEL_REBOTE + (1f - ARRANQUE_DEL_REBOTE) * frena(p)), false, p)
        }
        // Recuperación: avance y rebote vuelven a cero.
        val p = (t - (AMAGUE + GOLPE + IMPACTO + RETROCESO)) / RECUPERACION
        val falta = 1f - frena(p)
        // Starts from the values Retroceso ended on: 0.65 × fuerza while ALCANCE is 1, and -0.75 ×
        // fuerza. Both then ease to zero.
        return Momento(FaseDeGolpe.Recuperacion, fuerza * ALCANCE * (1f - ARRANQUE_DEL_REBOTE) * falta, fuerza * -REBOTE * falta, false, p)
    }

    /** Qué animación hace el que pega en cada fase. */
    fun animacionDelAtacante(fase: FaseDeGolpe): PetAnimation = when (fase) {
        FaseDeGolpe.Amague -> PetAnimation.Alert
        FaseDeGolpe.Golpe, FaseDeGolpe.Impacto -> PetAnimation.Kicking
        // Vuelve bailando, no en guardia.
        FaseDeGolpe.Retroceso, FaseDeGolpe.Recuperacion -> PetAnimation.Scuffling
    }

    fun animacionDelDefensor(fase: FaseDeGolpe): PetAnimation = when (fase) {
        FaseDeGolpe.Amague, FaseDeGolpe.Golpe -> PetAnimation.Blocking
        // Solo al recibir el golpe se asusta.
        FaseDeGolpe.Impacto, FaseDeGolpe.Retroceso -> PetAnimation.Startled
        FaseDeGolpe.Recuperacion -> PetAnimation.Blocking
    }

    /** Sale rápido y frena al final: 1 - (1 - p)². */
    private fun frena(p: Float): Float {
        return 1f - (1f - p.coerceIn(0f, 1f)).let { it * it }
    }

    /** Parte con calma y acelera: p². */
    private fun acelera(p: Float): Float {
        val x = p.coerceIn(0f, 1f)
        return x * x
    }

    /** Segundos desde que empieza el impacto dentro del ciclo; negativo antes de él. */
    fun desdeElContacto(elapsed: Float): Float {
        val t = ((elapsed % CICLO) + CICLO) % CICLO
        // The result ranges from -0.38 to just under 0.72; t = 0.40 gives 0.02.
        return t - (AMAGUE + GOLPE)
    }
}
