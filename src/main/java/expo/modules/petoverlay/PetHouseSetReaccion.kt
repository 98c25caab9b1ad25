package expo.modules.petoverlay

  /**
   * Passes reaccion directly; on a null prop the view's setter keeps the old value.
   */
  object PetHouseSetReaccion : (PetHouseView, String?) -> Unit {
  override fun invoke(view: PetHouseView, prop: String?) {
  view.setReaccion(prop)
}
}
