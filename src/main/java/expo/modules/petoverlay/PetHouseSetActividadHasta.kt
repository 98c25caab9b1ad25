package expo.modules.petoverlay

  /**
   * Passes the number as given; no validation of actividadHasta happens here.
   */
  object PetHouseSetActividadHasta : (PetHouseView, Double) -> Unit {
  override fun invoke(view: PetHouseView, prop: Double) {
  view.setActividadHasta(prop)
}
}
