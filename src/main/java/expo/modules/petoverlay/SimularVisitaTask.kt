/*
 * Calls servicio.simularVisita with defaults for missing values: 10 seconds, one visit and seFue
 * false. A segundos of 2.5 is passed as 2.5f.
 */
package expo.modules.petoverlay

class SimularVisitaTask(private val servicio: PetOverlayService, private val kind: String, private val segundos: Double?, private val cuantas: Int?, private val seFue: Boolean?) : Runnable {
  override fun run() {
      servicio.simularVisita(kind, (segundos ?: 10.0).toFloat(), cuantas ?: 1, seFue ?: false)
    }
}
