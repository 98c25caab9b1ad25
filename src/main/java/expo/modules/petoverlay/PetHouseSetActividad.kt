/*
 * Forwards the actividad prop, null included, to PetHouseView.setActividad.
 */
package expo.modules.petoverlay

  object PetHouseSetActividad : (PetHouseView, String?) -> Unit {
  override fun invoke(view: PetHouseView, prop: String?) {
  view.setActividad(prop)
}
}
