/*
 * Reads the aspecto map into typed values and passes them to ParqueView.setAspecto. A null map or
 * a wrong-typed entry gives null. Color falls back to 0 and intensidad to 0.0, and a color of 3.7
 * becomes 3.
 */
package expo.modules.petoverlay

  object ParqueSetAspecto : (ParqueView, Map<String, Any?>?) -> Unit {
  override fun invoke(view: ParqueView, prop: Map<String, Any?>?) {
  val m = prop
  val species = m?.get("species") as? String
  val variant = m?.get("variant") as? String
  val stage = m?.get("stage") as? String
  val color = (m?.get("color") as? Number)?.toInt() ?: 0
  val pelo = m?.get("pelo") as? String
  val equipment = m?.get("equipment") as? String
  val genoma = m?.get("genoma") as? String
  val intensidad = (m?.get("intensidad") as? Number)?.toDouble() ?: 0.0
  view.setAspecto(species, variant, stage, color, pelo, equipment, genoma, intensidad)
}
}
