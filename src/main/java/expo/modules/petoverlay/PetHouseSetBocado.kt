package expo.modules.petoverlay

  /**
   * The prop is passed as is; the view's setter ignores null and repeats.
   */
  object PetHouseSetBocado : (PetHouseView, String?) -> Unit {
  override fun invoke(view: PetHouseView, prop: String?) {
  view.setBocado(prop)
}
}
