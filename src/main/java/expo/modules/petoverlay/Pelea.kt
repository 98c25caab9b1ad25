package expo.modules.petoverlay

/**
 * LA PELEA entre dos perros, calculada solo desde el tiempo transcurrido: se encaran,
 * intercambian golpes unas rondas, el ganador remata y el que pierde huye y se retira.
 */
object Pelea {

    /** Cuántas rondas de intercambio hay antes del remate: dos o tres. */
    const val RONDAS_MIN = 2
    const val RONDAS_MAX = 3

    /** Fuerza del golpe del remate. */
    const val FUERZA_DEL_REMATE = 1.7f

    /** Segundos que se encaran antes de la primera ronda. */
    const val ENCARO = 1.15f

    /** Cuánto se estira el golpe del remate frente al de una ronda. */
    const val REMATE_FACTOR = 1.5f

    /** Segundos que tarda en arrancar la huida del que pierde. */
    const val EXPULSION = 1.5f

    /** Distancia que recorre el que pierde al huir. */
    const val DISTANCIA_DE_FUGA = 3.4f

    /** Segundos que dura el remate. */
    val REMATE = 1.6499999f
    private const val ENTRADA_DE_LA_MARCA = 0.22f
    private const val SIN_CONTACTO = 99.0f
    private val QUIETO = Momento(FaseDeGolpe.Recuperacion, 0f, 0f, false, 1f)

    /** [semilla] elige si son dos rondas o tres. */
    fun rondas(semilla: Int) = RONDAS_MIN + Math.floorMod(semilla, RONDAS_MAX - RONDAS_MIN + 1)

    /**
     * With the round length of 1.0999999 s, two rounds last about 1.15 + 2.2 + 1.65 + 1.5 = 6.5 s
     * and three about 7.6 s. The same round length appears again in en() and must match there.
     */
    fun duracion(semilla: Int) = ENCARO + Combate.CICLO * rondas(semilla) + REMATE + EXPULSION

    /**
     * Dónde va cada quien en este instante, calculado desde `elapsed`, sin estado: el
     * mismo instante da siempre el mismo momento de la pelea.
     */
    fun en(elapsed: Float, semilla: Int = 0, ganaElAnfitrion: Boolean = true): EnPelea {
        // A negative elapsed time reads as the start of the face-off.
        val t = elapsed.coerceAtLeast(0f)
        // floorMod keeps the count at 2 or 3 even for negative seeds: -1 gives 3.
        val rondas = rondas(semilla)
        if (t < ENCARO) return EnPelea(FaseDePelea.Encaro, -1, false, QUIETO, SIN_CONTACTO, 0f, ganaElAnfitrion)

        val enBatalla = t - ENCARO
        val duracionDeLasRondas = Combate.CICLO * rondas
        if (enBatalla < duracionDeLasRondas) {
            val ronda = (enBatalla / Combate.CICLO).toInt()
            val enRonda = enBatalla - ronda * Combate.CICLO
            // Alternan quién ataca en cada ronda.
            val atacaElAnfitrion = ronda % 2 == 1
            return EnPelea(FaseDePelea.Intercambio, ronda, atacaElAnfitrion,
                Combate.momentoDe(enRonda), Combate.desdeElContacto(enRonda), 0f, ganaElAnfitrion)
        }

        val alRemate = enBatalla - duracionDeLasRondas
        if (alRemate < REMATE) {
            // El remate lo da el ganador: el mismo golpe, más lento y más fuerte.
            val enRemate = alRemate / REMATE_FACTOR
            return EnPelea(FaseDePelea.Remate, -1, ganaElAnfitrion,
                Combate.momentoDe(enRemate, FUERZA_DEL_REMATE),
                Combate.desdeElContacto(enRemate) * REMATE_FACTOR, 0f, ganaElAnfitrion)
        }

        val enLaFuga = alRemate - REMATE
        if (enLaFuga < EXPULSION) {
            // La huida arranca rápida y frena al llegar a la distancia completa.
            return EnPelea(FaseDePelea.Expulsion, -1, ganaElAnfitrion, QUIETO,
                SIN_CONTACTO, frena(enLaFuga / EXPULSION), ganaElAnfitrion)
        }

        // After duracion the fight stays in this phase indefinitely, with fuga at 1.
        return EnPelea(FaseDePelea.Retirada, -1, ganaElAnfitrion, QUIETO, SIN_CONTACTO, 1f, ganaElAnfitrion)
    }

    /** Qué tan en guardia está cada lado. */
    fun guardia(p: EnPelea, esElAnfitrion: Boolean, elapsed: Float): Float = when (p.fase) {
        FaseDePelea.Encaro -> (elapsed / ENCARO).coerceIn(0f, 1f)
        FaseDePelea.Intercambio, FaseDePelea.Remate -> 1f
        FaseDePelea.Expulsion -> if (esElAnfitrion == p.ganaElAnfitrion) 1f else 0.35f
        FaseDePelea.Retirada -> if (esElAnfitrion == p.ganaElAnfitrion) 0.55f else 0.20f
    }

    /** La marca del golpe en el que pierde: aparece con el remate y se queda. */
    fun marca(p: EnPelea, esElAnfitrion: Boolean): Float {
        if (esElAnfitrion == p.ganaElAnfitrion) return 0f
        return when (p.fase) {
            FaseDePelea.Encaro, FaseDePelea.Intercambio -> 0f
            // The mark fades in over the first 0.22 s after contact.
            FaseDePelea.Remate -> (p.desdeElContacto / ENTRADA_DE_LA_MARCA).coerceIn(0f, 1f)
            FaseDePelea.Expulsion -> 1f
            FaseDePelea.Retirada -> 0.7f
        }
    }

    /** El ánimo de cada quien: enojados los dos; en la retirada el ganador se calma. */
    fun animo(p: EnPelea, esElAnfitrion: Boolean): PetMood = when (p.fase) {
        FaseDePelea.Retirada -> if (esElAnfitrion == p.ganaElAnfitrion) PetMood.Neutral else PetMood.Angry
        else -> PetMood.Angry
    }

    /** Qué está haciendo, VISTO DESDE CADA LADO: en cada golpe ataca uno y defiende el
     *  otro, en el mismo instante. */
    fun animacion(p: EnPelea, esElAnfitrion: Boolean): PetAnimation {
        val atacaEsteLado = p.atacaElAnfitrion == esElAnfitrion
        val ganaEsteLado = esElAnfitrion == p.ganaElAnfitrion
        return when (p.fase) {
            FaseDePelea.Encaro -> PetAnimation.Alert
            FaseDePelea.Intercambio, FaseDePelea.Remate -> {
                if (atacaEsteLado) Combate.animacionDelAtacante(p.golpe.fase)
                else Combate.animacionDelDefensor(p.golpe.fase)
            }
            FaseDePelea.Expulsion -> if (ganaEsteLado) PetAnimation.Alert else PetAnimation.Startled
            FaseDePelea.Retirada -> if (ganaEsteLado) PetAnimation.Alert else PetAnimation.Wary
        }
    }

    /** El desplazamiento de cada lado: el del golpe, más la huida del que pierde. */
    fun corrimiento(p: EnPelea, esElAnfitrion: Boolean): Float {
        val atacaEsteLado = p.atacaElAnfitrion == esElAnfitrion
        val base = when (p.fase) {
            FaseDePelea.Intercambio, FaseDePelea.Remate -> if (atacaEsteLado) p.golpe.atacante else p.golpe.defensor
            else -> 0f
        }
        // El que perdió se aleja.
        val huida = if (esElAnfitrion != p.ganaElAnfitrion) -p.fuga * DISTANCIA_DE_FUGA else 0f
        return base + huida
    }

    /** Ya se fue. Se mide por la fase (`Retirada`), no por `fuga`, que ya sube durante la
     *  `Expulsion`. */
    fun seFue(p: EnPelea) = p.fase == FaseDePelea.Retirada

    /** Curva de 0 a 1 que arranca rápida y frena al final. */
    private fun frena(p: Float): Float {
        // Example: p = 0.5 gives 0.75. The slope is 2 at the start and 0 at the end.
        val resto = 1f - p.coerceIn(0f, 1f)
        return 1f - resto * resto
    }
}
