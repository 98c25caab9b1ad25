/*
 * Appearance variants; names match ignoring case, and null or unknown text falls back to Other.
 */
package expo.modules.petoverlay

enum class PetAppearanceVariant {
  Masculine,
  Feminine,
  Other;

  companion object {
    fun fromJs(value: String?): PetAppearanceVariant = entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Other
  }
}
