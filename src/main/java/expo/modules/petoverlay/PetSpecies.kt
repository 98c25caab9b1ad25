/*
 * Four species; fromJs matches names ignoring case, falling back to Original for null or unknown
 * values.
 */
package expo.modules.petoverlay

enum class PetSpecies {
  Original,
  CloudPup,
  Axolotl,
  MothCat;

  companion object {
    fun fromJs(value: String?): PetSpecies =
      entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Original
  }
}
