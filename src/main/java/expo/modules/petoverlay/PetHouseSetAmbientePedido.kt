package expo.modules.petoverlay

  /**
   * A null prop is passed through; the view's setter ignores it, like any unknown room.
   */
  object PetHouseSetAmbientePedido : (PetHouseView, String?) -> Unit {
  override fun invoke(view: PetHouseView, prop: String?) {
  view.setAmbientePedido(prop)
}
}
