/*
 * Menu entry whose id PetMenu matches to pick submenus, effects and glyphs.
 */
package expo.modules.petoverlay

data class PetMenuItem(
  val id: String,
  val label: String,
  val kind: Kind
) {
  enum class Kind { Group, Food, Action }
}
