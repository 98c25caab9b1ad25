package expo.modules.petoverlay

  /**
   * Stores semillaDeVoz unchanged as a Double, without rounding or range checks.
   */
  object PetHouseSetSemillaDeVoz : (PetHouseView, Double) -> Unit {
  override fun invoke(view: PetHouseView, prop: Double) {
  view.semillaDeVoz = prop
}
}
