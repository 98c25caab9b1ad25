/*
 * Downloads an APK for the given destination, starts its install, and settles the promise with the
 * file's size or with an error.
 */
package expo.modules.petoverlay

import expo.modules.kotlin.Promise

  class DescargarEInstalarApk(
  private val module: PetOverlayModule,
  private val destino: ActualizacionDeApp.Destino,
  private val promise: Promise,
  ) : Runnable {
  override fun run() {
  try {
  val context = module.context
  // A destino that is not Valido fails this cast and, like any other exception here, rejects with
  // ERR_APK_DESCARGA.
  val valido = destino as ActualizacionDeApp.Destino.Valido
  val apk = InstaladorDeApk.descargar(context, valido)
  // The size is read before the install starts, but the promise resolves with it only if instalar
  // returns without throwing.
  val bytes = apk.length()
  val activity = module.appContext.activityProvider?.currentActivity
  InstaladorDeApk.instalar(module.context, apk, activity)
  promise.resolve(bytes.toDouble())
} catch (e: Exception) {
  promise.reject("ERR_APK_DESCARGA", e.message ?: "No pude descargar ni instalar el APK.", e)
}
}
  }
