/*
 * Assigns the hora prop straight to the view's hora property.
 */
package expo.modules.petoverlay

  object ParqueSetHora : (ParqueView, Double) -> Unit {
  override fun invoke(view: ParqueView, prop: Double) {
  view.hora = prop
}
}
