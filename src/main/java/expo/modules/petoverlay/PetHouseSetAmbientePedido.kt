package expo.modules.petoverlay

  /**
   * A null prop is passed through and clears ambientePedido on the view.
   */
  object PetHouseSetAmbientePedido : (PetHouseView, String?) -> Unit {
  override fun invoke(view: PetHouseView, prop: String?) {
  view.ambientePedido = prop
}
}
