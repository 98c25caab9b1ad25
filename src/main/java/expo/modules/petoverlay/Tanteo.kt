package expo.modules.petoverlay

/**
 * El marcador de un partido de pádel. Inmutable: cada punto produce un Tanteo nuevo.
 *
 * Los puntos se guardan crudos (0-3) y se traducen donde se muestran (0 · 15 · 30 · 40).
 * Con 40-40 llega el punto de oro: el siguiente punto, sea de quien sea, decide el juego.
 */
data class Tanteo(
    val juegosA: Int = 0,
    val juegosB: Int = 0,
    val puntosA: Int = 0,
    val puntosB: Int = 0,
) {
    /** Los dos empataron a 40: el siguiente punto decide el juego. */
    val enPuntoDeOro get() = puntosA == 3 && puntosB == 3

    /**
     * True once either side scores in the current game. It turns false again after each game
     * because the points go back to 0-0.
     */
    val juegoEmpezado get() = puntosA > 0 || puntosB > 0

    /** Los juegos de cada equipo, como par (A, B). */
    val juegos get() = juegosA to juegosB
}
