package expo.modules.petoverlay

  /**
   * Null is not filtered out here; the view's setter ignores it.
   */
  object PetHouseSetLlamada : (PetHouseView, String?) -> Unit {
  override fun invoke(view: PetHouseView, prop: String?) {
  view.setLlamada(prop)
}
}
