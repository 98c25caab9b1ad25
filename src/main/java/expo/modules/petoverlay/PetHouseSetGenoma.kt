/*
 * Forwards the genoma prop, null included, to PetHouseView.setGenoma.
 */
package expo.modules.petoverlay

  object PetHouseSetGenoma : (PetHouseView, String?) -> Unit {
  override fun invoke(view: PetHouseView, prop: String?) {
  view.setGenoma(prop)
}
}
