package expo.modules.petoverlay

  /**
   * Passes intensidad as received; the view's setter clamps it to 0..1.
   */
  object PetHouseSetIntensidad : (PetHouseView, Double) -> Unit {
  override fun invoke(view: PetHouseView, prop: Double) {
  view.setIntensidad(prop)
}
}
