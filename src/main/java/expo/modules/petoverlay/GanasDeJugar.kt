package expo.modules.petoverlay

/**
 * Counts taps on the pet: TOQUES taps within VENTANA_MS give it the urge
 * to play, with at least DESCANSO_MS between practices.
 */
class GanasDeJugar {
    companion object {
        const val TOQUES = 3
        const val VENTANA_MS = 2500L
        const val DESCANSO_MS = 20_000L
    }

    private val toques = ArrayDeque<Long>()
    /**
     * Half of MIN_VALUE keeps the first subtraction from overflowing and passes the rest check.
     */
    private var ultimaPractica = Long.MIN_VALUE / 2

    /** Call on every pet-tap. Returns true once when enough taps landed in
     *  the window, only while `puedeJugar` holds and it's been long enough
     *  since the last practice. */
    fun toque(ahora: Long, puedeJugar: Boolean): Boolean {
        if (!puedeJugar) {
            // Taps made while play is not allowed never count toward a later burst.
            toques.clear()
            return false
        }
        // Taps during the rest period are ignored, not stored.
        if (ahora - ultimaPractica < DESCANSO_MS) return false
        toques.addLast(ahora)
        while (toques.isNotEmpty() && ahora - toques.first() > VENTANA_MS)
            toques.removeFirst()
        if (toques.size < TOQUES) return false
        // Clearing makes the next practice need a fresh set of taps.
        toques.clear()
        ultimaPractica = ahora
        return true
    }
}
