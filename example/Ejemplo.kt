/*
 * Runs the app under Robolectric as one scripted session that plays the JavaScript host. It loads
 * both modules into an AppContext bound to MainActivity, points sync at a local PetBackend, starts
 * the overlay service and applies a state. It then renders every overlay window and four module
 * views to PNG files. Robolectric's main looper runs only when told to, so any step that waits on
 * callbacks, frames or the backend goes through esperar or correr first.
 */
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.WindowManager
import backend.PetBackend
import com.ixtatia.app.MainActivity
import expo.modules.kotlin.ActivityProvider
import expo.modules.kotlin.AppContext
import expo.modules.petoverlay.CeremoniaDelAdnModule
import expo.modules.petoverlay.OverlayBus
import expo.modules.petoverlay.PetOverlayModule
import expo.modules.petoverlay.PetOverlayService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * El arranque del programa, bajo Robolectric: hace la parte del host de JavaScript y nada más.
 * Abre MainActivity, carga los dos módulos, levanta el backend de mentira, configura la
 * sincronización, prende la mascota, le aplica un estado y guarda en PNG lo que muestra la pantalla.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Ejemplo {
  /**
   * Created when the test class is built, relative to the working directory; existing PNGs with
   * the same name are overwritten.
   */
  private val salida = File("target/ejemplo").apply { mkdirs() }

  @Test
  fun arrancar() {
    // Un cuadro cada 16 ms, como una pantalla de 60 Hz.
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("1. MainActivity abierta: componente '${activity.reactActivityDelegate.mainComponentName}'")

    val app = activity.application
    val host = AppContext(app, object : ActivityProvider {
      override val currentActivity = activity
    })
    host.load(PetOverlayModule())
    host.load(CeremoniaDelAdnModule())
    println("2. Módulos cargados: PetOverlay, CeremoniaDelAdn")

    PetBackend().use { backend ->
      println("3. Backend de la mascota en ${backend.baseUrl}")
      host.call(
        "PetOverlay", "configurarSync",
        mapOf("baseUrl" to backend.baseUrl, "token" to backend.token, "refreshToken" to backend.refreshToken,
          "petId" to backend.petId, "intervalMinutes" to 15),
      )
      println("4. Sincronización configurada contra el backend")

      // The overlay permission is granted in the shadow settings before start is called.
      ShadowSettings.setCanDrawOverlays(true)
      host.call("PetOverlay", "start")
      // Only after start has recorded its service intent can it be replayed here.
      arrancarElServicio(app)
      // A timeout is not an error: after about 3 s the run carries on, and the print below shows
      // what did happen.
      esperar { backend.requests.any { it.path.endsWith("/state") } && OverlayBus.lastState.mood.name == "Happy" }
      println("5. Mascota prendida: isRunning=${host.call("PetOverlay", "isRunning")}, pedidos al backend: ${backend.requests.map { "${it.method} ${it.path}" }}")

      host.call(
        "PetOverlay", "applyState",
        mapOf("name" to "Tita", "mood" to "Curious", "species" to "Original", "growthStage" to "Adult",
          "colorPrincipal" to 0xFF7E57C2.toInt(), "voiceSeed" to 7),
      )
      // Advances the looper's clock by 500 ms so posted work from applyState runs before lastState
      // is read.
      correr(500)
      println("6. Estado aplicado: ${OverlayBus.lastState.name}, ${OverlayBus.lastState.mood}")

      val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      // The shadow keeps every view added to the window manager, so each overlay window is saved
      // as ventana-0, ventana-1 and so on.
      val ventanas = Shadow.extract<ShadowWindowManagerImpl>(wm).views
      ventanas.forEachIndexed { i, v -> guardar(v, "ventana-$i") }
      println("7. Ventanas del overlay: ${ventanas.size} -> target/ejemplo/ventana-*.png")
    }

    host.call("PetOverlay", "stop")
    // The stop action goes straight to the live service instance through onStartCommand, with
    // start id 2 after the 1 used at start; nothing happens if no service is registered.
    OverlayBus.service?.let { it.onStartCommand(android.content.Intent(it, PetOverlayService::class.java).setAction(PetOverlayService.ACTION_STOP), 0, 2) }
    println("8. Mascota apagada: isRunning=${host.call("PetOverlay", "isRunning")}")

    val vistas = listOf(
      Triple("PetOverlay", "PetPreviewView", mapOf("species" to "Original", "stage" to "Adult", "mood" to "Happy", "color" to 0xFFFFB74D.toInt())),
      Triple("PetOverlay", "PetHouseView", mapOf("species" to "Original", "stage" to "Baby", "mood" to "Neutral", "modo" to "viva")),
      Triple("PetOverlay", "ParqueView", mapOf("cantidad" to 3, "hora" to 18.5, "zoom" to 1.0)),
      Triple("CeremoniaDelAdn", "CeremoniaDelAdnView", mapOf("species" to "Original", "stage" to "Baby", "mood" to "Happy", "semilla" to 3)),
    )
    for ((modulo, nombre, props) in vistas) {
      val vista = host.createView(modulo, activity, props, nombre)
      // La ceremonia empieza sin nada a la vista: se la deja correr hasta que el polvo forma la hélice.
      if (nombre == "CeremoniaDelAdnView") correr(4_000)
      // The ceremony's clock reads SystemClock.uptimeMillis, which correr advances, so its 4000 ms
      // pass in fake time.
      guardar(vista, nombre)
      println("9. $nombre con ${props.keys} -> target/ejemplo/$nombre.png")
    }
  }

  /** Lo que haría Android con el pedido de `start()`: crear el servicio y darle el comando. */
  private fun arrancarElServicio(app: Application) {
    // Takes the intent that start recorded, then creates the service and sends it one command with
    // start id 1.
    val intent = shadowOf(app).nextStartedService
    Robolectric.buildService(PetOverlayService::class.java, intent).create().startCommand(0, 1)
  }

  /** Deja correr el hilo principal (y la red del backend) hasta que se cumpla [listo], 3 s a lo sumo. */
  private fun esperar(listo: () -> Boolean) {
    val hasta = System.currentTimeMillis() + 3_000
    while (System.currentTimeMillis() < hasta) {
      // Fake time moves 100 ms per pass while the real 20 ms sleep lets the backend's threads
      // answer. The deadline uses wall-clock time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      if (listo()) return
      Thread.sleep(20)
    }
  }

  private fun correr(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun guardar(vista: View, nombre: String) {
    // Views from createView are never attached, so they have zero size until measured and laid out
    // here to exactly 480 by 480. A zero-sized bitmap cannot be created.
    if (vista.width == 0 || vista.height == 0) {
      vista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY))
      vista.layout(0, 0, 480, 480)
    }
    val bitmap = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
    vista.draw(Canvas(bitmap))
    // PNG is lossless, so the quality value 100 has no effect.
    File(salida, "$nombre.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }
}
