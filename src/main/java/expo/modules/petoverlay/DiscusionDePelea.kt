package expo.modules.petoverlay

/**
 * Los gritos entre bicho y bicho durante el combate.
 */
object DiscusionDePelea {

    /** Volumen de los gritos de pelea. */
    const val VOLUMEN = 0.4f

    /**
     * Los gritos que tocan al pasar de `antes` a `ahora`: al entrar en cada fase, y en Intercambio
     * y Remate al empezar el amague o el retroceso del golpe.
     */
    fun gritosAlPasarDe(antes: EnPelea?, ahora: EnPelea?): List<Grito> {
        // No current fight, no shouts.
        ahora ?: return emptyList()
        val grito = ArrayList<Grito>(2)
        val faseCambia = antes?.fase != ahora.fase
        when (ahora.fase) {
            // Al entrar, un gruñido del que no es anfitrión.
            FaseDePelea.Encaro -> if (faseCambia) {
                grito += Grito(Intencion.Gruñido, elAnfitrion = false)
            }
            FaseDePelea.Intercambio, FaseDePelea.Remate -> {
                // Al cambiar de fase o de ronda no cuenta el golpe anterior.
                val puertaDeLaPelea = faseCambia || antes!!.ronda != ahora.ronda
                // With no previous strike, an Amague already under way on entry still counts as
                // its start.
                val golpeAntes = if (puertaDeLaPelea) null else antes!!.golpe.fase
                if (ahora.golpe.fase == FaseDeGolpe.Amague && golpeAntes != FaseDeGolpe.Amague) {
                    // The attacker grunts at the Amague. At the Retroceso the one attacked gets
                    // the Susto.
                    grito += Grito(Intencion.Gruñido, elAnfitrion = ahora.atacaElAnfitrion)
                }
                if (ahora.golpe.fase == FaseDeGolpe.Retroceso && golpeAntes != FaseDeGolpe.Retroceso) {
                    grito += Grito(Intencion.Susto, elAnfitrion = !ahora.atacaElAnfitrion)
                }
            }
            // Se queja el que pierde.
            FaseDePelea.Expulsion -> if (faseCambia) {
                grito += Grito(Intencion.Queja, elAnfitrion = !ahora.ganaElAnfitrion)
            }
            FaseDePelea.Retirada -> if (faseCambia) {
                grito += Grito(Intencion.Alegria, elAnfitrion = ahora.ganaElAnfitrion)
            }
        }
        return grito
    }

    /** Un grito y si lo da el anfitrión. */
    data class Grito(val intencion: Intencion, val elAnfitrion: Boolean)
}
