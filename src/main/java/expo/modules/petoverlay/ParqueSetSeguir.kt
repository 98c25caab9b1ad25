/*
 * Assigns the seguir prop straight to the view's seguir property.
 */
package expo.modules.petoverlay

  object ParqueSetSeguir : (ParqueView, Boolean) -> Unit {
  override fun invoke(view: ParqueView, prop: Boolean) {
  view.seguir = prop
}
}
