/*
 * Declares one top-level Float constant, 90, visible across the package.
 */
package expo.modules.petoverlay

const val MAXIMO_RAZONABLE_S: Float = 90f
