package expo.modules.petoverlay

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log

/**
 * Le pone cuerpo al contacto: la mascota contesta con una vibración.
 *
 * [PoliticaDelTacto] resuelve cuándo se queda quieta; [Vibracion] conoce cada intención y la
 * firma de la especie.
 */
class TactoDeLaMascota(private val context: Context) {

    /**
     * Resolved once, on first use. API 31+ goes through VibratorManager; older versions use the
     * deprecated service. Any exception leaves it null, so hasVibrator reads false and nothing
     * vibrates.
     */
    private val motor: Vibrator? by lazy {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo alcanzar el motor de vibración", e)
            null
        }
    }

    /**
     * Starts at 0, so before the first vibration the elapsed time is the whole uptime.
     */
    private var ultimaVez: Long = 0L

    /**
     * Contesta con el patrón de [intencion], salvo que la política diga que se quede quieta.
     * `loPidioElDueño` vale true por defecto.
     */
    fun contestar(intencion: Intencion, semilla: Int, loPidioElDueño: Boolean = true) {
        // Arguments are positional. The last one is the ms since the last vibration that passed
        // the policy.
        val situacion = PoliticaDelTacto.Situacion(
            OverlayBus.tacto,
            motor?.hasVibrator() == true,
            hapticaDelSistema(),
            loPidioElDueño,
            SystemClock.uptimeMillis() - ultimaVez,
        )
        PoliticaDelTacto.razonParaQuedarseQuieta(situacion)?.let {
            Log.i(TAG, "no vibra: $it"); return
        }

        val patron = Vibracion.patronDe(intencion, semilla)
        // Stamped before vibrate, so an attempt that throws still counts as the last time.
        ultimaVez = SystemClock.uptimeMillis()

        try {
            // -1: el patrón no se repite.
            motor?.vibrate(
                VibrationEffect.createWaveform(patron.tiempos, patron.fuerzas, -1)
            )
            Log.i(TAG, "contesta $intencion (${patron.duracionMs} ms)")
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo vibrar", e)
        }
    }

    /**
     * Refleja el ajuste de respuesta háptica del sistema. Si no se puede leer, se asume
     * encendido.
     */
    private fun hapticaDelSistema(): Boolean = try {
        // A missing setting defaults to 1, so it reads as on.
        Settings.System.getInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1
    } catch (e: Exception) {
        true
    }

    private companion object {
        const val TAG = "TactoDeLaMascota"
    }
}
