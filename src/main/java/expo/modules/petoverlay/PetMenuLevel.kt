/*
 * Selects which of three item lists PetMenu.itemsFor returns: root, foods or actions.
 */
package expo.modules.petoverlay

enum class PetMenuLevel { Root, Food, Action }
