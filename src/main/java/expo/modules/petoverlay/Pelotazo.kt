package expo.modules.petoverlay

/**
 * Un trazo de la pelota de `desde` a `hasta`, con el tipo de jugada.
 * Todo lo que no es un pase es decisivo.
 */
data class Pelotazo(val desde: Int, val hasta: Int, val tipo: TipoDeJugada) {
    /**
     * Any type other than Pase, including one added later, counts as decisive.
     */
    val esDecisivo: Boolean get() = tipo != TipoDeJugada.Pase
}
