package expo.modules.petoverlay

  /**
   * Stores intensidad exactly as received, with no clamping or range check here.
   */
  object PetHouseSetIntensidad : (PetHouseView, Double) -> Unit {
  override fun invoke(view: PetHouseView, prop: Double) {
  view.intensidad = prop
}
}
