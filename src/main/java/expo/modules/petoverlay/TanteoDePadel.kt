package expo.modules.petoverlay

import kotlin.ranges.coerceIn

/**
 * Cada punto avanza la cadena del pádel (0 · 15 · 30 · 40) y, cuando se corta, un juego.
 * Desde 40 el siguiente punto gana el juego, también en el 40-40 (punto de oro). Puro, sin
 * Android, para probarlo solo.
 */
object TanteoDePadel {

    /**
     * Indexed by the raw 0-3 points; `puntos` clamps first, so larger values show as "40".
     */
    private val NOMBRES = arrayOf("0", "15", "30", "40")

    /**
     * Da un punto al [ganador] y devuelve el marcador. Si el juego se cierra (incluido el
     * punto de oro), suma el juego al equipo que lo ganó y deja los puntos otra vez en 0-0;
     * el segundo del par dice quién cerró.
     */
    fun sumar(t: Tanteo, ganador: PartidoDePadel.Equipo): Pair<Tanteo, PartidoDePadel.Equipo?> {
        // Any count of 3 or more closes the game on the next point, whatever the other side has.
        val misPuntos = if (ganador == PartidoDePadel.Equipo.A) t.puntosA else t.puntosB
        return if (misPuntos < 3) {
            val conPunto = if (ganador == PartidoDePadel.Equipo.A) t.copy(puntosA = misPuntos + 1)
                           else t.copy(puntosB = misPuntos + 1)
            conPunto to null
        } else {
            // Ya estaba en 40 (punto de oro o 40-X): el equipo se lleva el juego.
            ganarJuego(t, ganador) to ganador
        }
    }

    /**
     * Resets both sides' points to 0 and leaves the other team's games untouched. No limit on
     * games is applied.
     */
    fun ganarJuego(t: Tanteo, ganador: PartidoDePadel.Equipo): Tanteo =
        if (ganador == PartidoDePadel.Equipo.A) Tanteo(t.juegosA + 1, t.juegosB, 0, 0)
        else Tanteo(t.juegosA, t.juegosB + 1, 0, 0)

    /** "0 – 15", "40 – 40"; sin "AD": se dice el número hasta el punto de oro. */
    fun puntos(t: Tanteo): String =
        "${NOMBRES[t.puntosA.coerceIn(0, 3)]} – ${NOMBRES[t.puntosB.coerceIn(0, 3)]}"
}
