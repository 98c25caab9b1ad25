/*
 * Maps a game to its ball colours, marking and radius. `Futbol`, `Padel` and `Voley` get their own
 * values, and every other game falls through to a shared default.
 */
package expo.modules.petoverlay

/**
 * Cómo se ve la pelota en cada deporte.
 */
object PelotaDelJuego {

    /**
     * `cuerpo` and `detalle` are packed ARGB colour Ints.
     */
    data class Aspecto(val cuerpo: Int, val detalle: Int, val marca: Marca, val brillo: Float)

    enum class Marca { Gajos, Costura, Franjas, Lisa }

    fun de(juego: Juego): Aspecto = when (juego) {
        Juego.Futbol -> Aspecto(0xFFF4F1EA.toInt(), 0xFF23262B.toInt(), Marca.Gajos, 0.35f)
        Juego.Padel -> Aspecto(0xFFC7E04A.toInt(), 0xFFF2F7E2.toInt(), Marca.Costura, 0.55f)
        Juego.Voley -> Aspecto(0xFFF7F4EC.toInt(), 0xFF3D74B8.toInt(), Marca.Franjas, 0.5f)
        else -> Aspecto(0xFFE8734A.toInt(), 0xFFF7E7D8.toInt(), Marca.Lisa, 0.7f)
    }

    /** Radio de la pelota para cada deporte. */
    fun radio(juego: Juego): Float = when (juego) {
        Juego.Futbol -> 0.125f
        Juego.Padel -> 0.085f
        Juego.Voley -> 0.12f
        else -> 0.11f
    }
}
