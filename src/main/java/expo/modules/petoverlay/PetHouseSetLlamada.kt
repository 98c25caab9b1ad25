package expo.modules.petoverlay

  /**
   * Null is not filtered out, so an absent prop leaves llamada null.
   */
  object PetHouseSetLlamada : (PetHouseView, String?) -> Unit {
  override fun invoke(view: PetHouseView, prop: String?) {
  view.llamada = prop
}
}
