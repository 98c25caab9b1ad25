/*
 * Exposes one shared opacity fraction, 0.79 of full opacity, as a compile-time constant.
 */
package expo.modules.petoverlay

object OpacidadQueDejaTocar {
    const val ALPHA = 0.79f
}
