package expo.modules.petoverlay

  /**
   * Passes semillaDeVoz as a Double; the view's setter drops the fraction.
   */
  object PetHouseSetSemillaDeVoz : (PetHouseView, Double) -> Unit {
  override fun invoke(view: PetHouseView, prop: Double) {
  view.setSemillaDeVoz(prop)
}
}
