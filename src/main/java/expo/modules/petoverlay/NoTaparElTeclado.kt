package expo.modules.petoverlay

/**
 * La mascota se corre cuando sale el teclado, para no tapar el campo donde se escribe.
 */
object NoTaparElTeclado {

    /**
     * Aire entre la mascota y el borde del teclado.
     */
    const val MARGEN_DP = 8f

    /**
     * A qué altura queda la mascota para no quedar debajo del teclado.
     *
     * Si ya queda entera por encima del teclado se la deja donde está.
     *
     * @param y el `y` actual de la mascota.
     * @param topeDelTeclado dónde arranca el teclado en pantalla, o `null` si está cerrado.
     * @param margen aire que se deja despegado del teclado, en PIXELES.
     * @return el `y` donde tiene que quedar, nunca menor que 0.
     */
    fun yQueNoTapa(y: Int, alto: Int, topeDelTeclado: Int?, margen: Int): Int {
        // The keyboard is closed or the pet is already entirely above it, so it does not move.
        if (topeDelTeclado == null || y + alto <= topeDelTeclado) return y
        // Example: keyboard at 1,500, height 200, margin 8 gives 1,292. The result stops at 0, so
        // a pet taller than the space above the keyboard keeps its lower part under it.
        return (topeDelTeclado - alto - margen).coerceAtLeast(0)
    }

    /**
     * Dónde vuelve al cerrarse el teclado.
     *
     * Donde estaba al abrirse, pero encuadrada en la pantalla: puede salirse hasta media
     * altura por arriba o por abajo.
     *
     * @param yGuardada dónde estaba al abrir el teclado; `null` si no hay, y se queda en [yActual].
     */
    fun yAlVolver(yGuardada: Int?, yActual: Int, alto: Int, altoDePantalla: Int): Int =
        yGuardada?.coerceIn(-(alto / 2), (altoDePantalla - alto + alto / 2).coerceAtLeast(0)) ?: yActual
}
