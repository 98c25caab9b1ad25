package expo.modules.petoverlay

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.util.Log

/**
 * Quién tiene la pantalla.
 *
 * Se averigua leyendo, desde `UsageStatsManager`, el último evento en el
 * que una actividad pasó al frente.
 *
 * Hace falta un permiso que el usuario concede a mano, en los ajustes —
 * [hayPermiso] lo mide, [intentDeAjustes] abre la pantalla donde se da, y
 * [sobreOtraApp] dice la respuesta que importa: si el usuario está parado
 * en otra app, o si está viendo a sus mascotas.
 */
object QuienEstaAdelante {

    private const val TAG = "QuienEstaAdelante"

    /** Cuánto hacia atrás se mira para decir "este es el que está arriba". */
    private const val VENTANA_MS = 10_000L

    /** El paquete del escritorio, recordado una vez resuelto. */
    private var escritorio: String? = null

    /**
     * **null** si no hay cómo saberlo (sin permiso o sin eventos), **true**
     * si el usuario está parado en una app que no sea el pet, **false** si
     * está en el escritorio o mirándolos a ellos.
     */
    fun sobreOtraApp(context: Context): Boolean? {
        // Without the grant there is no way to know, so the answer is null, not false.
        if (!hayPermiso(context)) return null
        val alFrente = paqueteAlFrente(context) ?: return null
        // La propia app cuenta como estar mirándolos.
        if (alFrente == context.packageName) return false
        // If the home package cannot be resolved, any other package counts as another app.
        return alFrente != escritorioDe(context)
    }

    /**
     * Si el usuario concedió el acceso a estadísticas de uso.
     *
     * Es un permiso **especial**: se otorga a mano en los ajustes, y
     * `AppOpsManager` dice si esta app lo tiene.
     */
    fun hayPermiso(context: Context): Boolean = try {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Only MODE_ALLOWED counts. MODE_DEFAULT, any other mode and any exception all read as no
        // permission.
        val modo = ops.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName,
        )
        modo == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
        Log.w(TAG, "No pude comprobar el permiso de uso", e)
        false
    }

    /** El intent de los ajustes donde se concede el acceso a estadísticas de uso. */
    fun intentDeAjustes(): Intent =
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)

    /**
     * El último paquete que **entró al frente**: se lee la historia de
     * eventos y gana el último `ACTIVITY_RESUMED`.
     */
    private fun paqueteAlFrente(context: Context): String? = try {
        val usage = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val ahora = System.currentTimeMillis()
        // Only the last 10 seconds are read, so if nothing resumed in that window the answer is
        // null even while an app stays open.
        val eventos = usage.queryEvents(ahora - VENTANA_MS, ahora)
        // getNextEvent refills this single Event on each step, and the last ACTIVITY_RESUMED read
        // wins.
        val evento = UsageEvents.Event()
        var alFrente: String? = null
        while (eventos.hasNextEvent()) {
            eventos.getNextEvent(evento)
            if (evento.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                alFrente = evento.packageName
            }
        }
        alFrente
    } catch (e: Exception) {
        Log.w(TAG, "No pude leer quién está adelante", e)
        null
    }

    /** El paquete del HOME que resuelve el equipo. */
    private fun escritorioDe(context: Context): String? {
        // Only a resolved package is cached. A null result is retried on the next call, and a
        // later change of home app is not seen.
        escritorio?.let { return it }
        return try {
            val intento = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val pm = context.packageManager
            val resolutor = pm.resolveActivity(intento, 0)
            resolutor?.activityInfo?.packageName.also { escritorio = it }
        } catch (e: Exception) {
            Log.w(TAG, "No pude resolver el escritorio", e)
            null
        }
    }
}
