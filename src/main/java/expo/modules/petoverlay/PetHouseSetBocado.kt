package expo.modules.petoverlay

  /**
   * The prop is assigned as is, so null clears bocado on the view.
   */
  object PetHouseSetBocado : (PetHouseView, String?) -> Unit {
  override fun invoke(view: PetHouseView, prop: String?) {
  view.bocado = prop
}
}
