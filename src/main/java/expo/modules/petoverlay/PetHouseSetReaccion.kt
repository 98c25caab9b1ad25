package expo.modules.petoverlay

  /**
   * Writes reaccion directly; a null prop stores null rather than keeping the old value.
   */
  object PetHouseSetReaccion : (PetHouseView, String?) -> Unit {
  override fun invoke(view: PetHouseView, prop: String?) {
  view.reaccion = prop
}
}
