/*
 * Persists the overlay position as two fractions clamped to 0–1 in private SharedPreferences: save
 * writes both asynchronously, and load returns null until both keys exist.
 */
package expo.modules.petoverlay

import android.content.Context
import android.content.SharedPreferences

// Posición persistida en RELATIVO (0.0–1.0), no en píxeles absolutos.
object PetOverlayPosition {
  private const val PREFS = "pet_overlay_position"
  private const val KEY_X = "relativeX"
  private const val KEY_Y = "relativeY"
  private const val UNSET = -1f

  fun save(context: Context, relativeX: Float, relativeY: Float) {
    prefs(context).edit()
      .putFloat(KEY_X, relativeX.coerceIn(0f, 1f))
      .putFloat(KEY_Y, relativeY.coerceIn(0f, 1f))
      .apply()
  }

  fun load(context: Context): Pair<Float, Float>? {
    val prefs = prefs(context)
    val x = prefs.getFloat(KEY_X, UNSET)
    val y = prefs.getFloat(KEY_Y, UNSET)
    // Saved values are never negative, so a negative read means a key is missing and the sentinel
    // was returned.
    if (x < 0f || y < 0f) return null
    return x to y
  }

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
