/*
 * Assigns the cantidad prop straight to the view's cantidad property.
 */
package expo.modules.petoverlay

  object ParqueSetCantidad : (ParqueView, Int) -> Unit {
  override fun invoke(view: ParqueView, prop: Int) {
  view.cantidad = prop
}
}
