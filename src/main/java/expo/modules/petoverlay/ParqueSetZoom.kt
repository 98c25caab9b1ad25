/*
 * Assigns the zoom prop straight to the view's zoom property.
 */
package expo.modules.petoverlay

  object ParqueSetZoom : (ParqueView, Double) -> Unit {
  override fun invoke(view: ParqueView, prop: Double) {
  view.zoom = prop
}
}
