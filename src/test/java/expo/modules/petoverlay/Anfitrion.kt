package expo.modules.petoverlay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import org.robolectric.RuntimeEnvironment
import expo.modules.kotlin.ActivityProvider
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * La parte del host en las pruebas: carga los módulos como lo hace JavaScript y hace lo que haría
 * Android con los pedidos al servicio.
 */
class Anfitrion(val activity: Activity? = null) {
  val app: Application = RuntimeEnvironment.getApplication()
  val host = AppContext(app, object : ActivityProvider {
    override val currentActivity = activity
  })

  init {
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    host.load(PetOverlayModule())
    host.load(CeremoniaDelAdnModule())
  }

  fun call(function: String, vararg args: Any?): Any? = host.call("PetOverlay", function, *args)

  /** `start()` desde JS con permiso de superposición, y Android que crea el servicio. */
  fun prender(permiso: Boolean = true): PetOverlayService? {
    ShadowSettings.setCanDrawOverlays(permiso)
    call("start")
    entregarComandos()
    correr(100)
    return OverlayBus.service
  }

  /** Entrega al servicio cada comando que la app le mandó, creándolo si hace falta. */
  fun entregarComandos() {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      val servicio = OverlayBus.service
      if (servicio == null) {
        Robolectric.buildService(PetOverlayService::class.java, intent).create().startCommand(0, 1)
      } else {
        servicio.onStartCommand(intent, 0, 1)
      }
      // Un servicio que se detuvo a sí mismo, Android lo destruye.
      OverlayBus.service?.let { if (shadowOf(it).isStoppedBySelf) it.onDestroy() }
    }
  }

  fun ventanas(): List<View> {
    val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return Shadow.extract<ShadowWindowManagerImpl>(wm).views
  }

  fun correr(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Corre el hilo principal hasta que se cumpla [listo] (la red corre en otros hilos), 5 s a lo sumo. */
  fun esperar(listo: () -> Boolean): Boolean {
    val hasta = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < hasta) {
      correr(50)
      if (listo()) return true
      Thread.sleep(10)
    }
    return false
  }

  /** Apaga todo, para que la prueba siguiente empiece sin servicio. */
  fun apagar() {
    OverlayBus.service?.let {
      it.onStartCommand(Intent(it, PetOverlayService::class.java).setAction(PetOverlayService.ACTION_STOP), 0, 1)
      it.onDestroy()
    }
    correr(100)
    host.destroy()
  }
}
