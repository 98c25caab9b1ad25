/*
 * Counts finite pressure readings and tracks their extremes to judge whether the input actually
 * varies.
 */
package expo.modules.petoverlay

class MedidorDePresion {
    private val minimoDeMuestras = 8
    private val rangoCreible = 0.15f

    private var muestras = 0
    private var minimo = Float.MAX_VALUE
    private var maximo = -Float.MAX_VALUE

    fun observar(presion: Float) {
        if (!presion.isFinite()) return
        muestras++
        if (presion < minimo) minimo = presion
        if (presion > maximo) maximo = presion
    }

    /**
     * Needs at least 8 samples whose max minus min reaches 0.15.
     */
    fun esUtil(): Boolean =
        muestras >= minimoDeMuestras && (maximo - minimo) >= rangoCreible
}
