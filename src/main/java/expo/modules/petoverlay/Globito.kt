package expo.modules.petoverlay

/** Lo que la mascota pide con un globito, junto con la opción del menú que lo atiende. */
enum class Globito(val opcionDelMenu: String) {
  /**
   * These strings must match the ids of the menu options that handle each request.
   */
  Comida("group-food"),
  Mimos("group-action"),
}
