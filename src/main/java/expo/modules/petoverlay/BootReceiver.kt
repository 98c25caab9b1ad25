package expo.modules.petoverlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

// Revive a la mascota cuando se reinicia el teléfono o se actualiza la app.
internal class BootReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context?, intent: Intent?) {
    // Any other action, or a null intent, ends here without touching the service.
    val accion = when (intent?.action) {
      Intent.ACTION_BOOT_COMPLETED -> "el teléfono se reinició"
      Intent.ACTION_MY_PACKAGE_REPLACED -> "se actualizó la app"
      else -> return
    }
    // Al servicio se le avisa si se lo revive tras una actualización de la app.
    val escondida = intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED
    val ctx = context ?: return
    Log.i(TAG, "Revivo la mascota: $accion.")
    // Sin el permiso de superponer apps no se puede mostrar la mascota.
    if (!Settings.canDrawOverlays(ctx)) {
      Log.i(TAG, "Sin permiso de superposición tras el reinicio; no se revive la mascota.")
      return
    }
    // Sin configuración guardada la mascota nunca se activó: no se revive.
    val config = PetSyncConfig.load(ctx)
    if (config == null) {
      Log.i(TAG, "La mascota no estaba activada; no se revive.")
      return
    }
    // An exception from starting the service is only logged, so the receiver itself does not
    // crash.
    try {
      PetOverlayService.start(ctx, escondida)
    } catch (e: Exception) {
      Log.w(TAG, "No se pudo revivir la mascota tras el reinicio", e)
    }
  }

  private companion object {
    const val TAG = "PetOverlayBoot"
  }
}
