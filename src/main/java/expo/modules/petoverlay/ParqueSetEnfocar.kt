/*
 * Assigns the enfocar prop, null included, to the view's enfocar property.
 */
package expo.modules.petoverlay

  object ParqueSetEnfocar : (ParqueView, String?) -> Unit {
  override fun invoke(view: ParqueView, prop: String?) {
  view.enfocar = prop
}
}
