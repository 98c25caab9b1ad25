/*
 * Stands in for the system after a reboot or an app update. It resolves the receiver that the
 * manifest declares for the action and calls onReceive directly, then checks which start intent
 * reaches PetOverlayService. The pet is revived only when sync is configured and overlay
 * permission is granted. After a boot it comes back visible. After an update it comes back hidden
 * and shows again once the main looper has run 26 s. Anfitrion delivers the queued intents, and
 * @After stops the service and resets OverlayBus.lastState.
 */
package expo.modules.petoverlay

import android.content.BroadcastReceiver
import android.content.Intent
import android.view.View
import backend.PetBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Lo que hace Android tras reiniciar el teléfono o actualizar la app: avisarle al receiver del manifiesto. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
  private val backend = PetBackend()
  private val anfitrion = Anfitrion()
  private val app = anfitrion.app

  @After
  fun apagar() {
    anfitrion.apagar()
    backend.close()
    OverlayBus.lastState = PetVisualState()
  }

  /** Entrega [accion] a cada receiver que el manifiesto declara para ella, como el sistema. */
  private fun difundir(accion: String) {
    val intent = Intent(accion).setPackage(app.packageName)
    val receivers = app.packageManager.queryBroadcastReceivers(intent, 0)
    // Exactly one receiver must be declared for the action; none or a duplicate fails here.
    assertEquals(1, receivers.size)
    // Built by reflection from the class name the manifest gives, made accessible so a non-public
    // constructor still works.
    val receiver = Class.forName(receivers[0].activityInfo.name).getDeclaredConstructor()
      .apply { isAccessible = true }.newInstance() as BroadcastReceiver
    receiver.onReceive(app, intent)
  }

  /**
   * Gives the module the backend URL, tokens, pet id and a 15-minute interval; without this call
   * the receiver starts nothing.
   */
  private fun configurar() = anfitrion.call(
    "configurarSync",
    mapOf("baseUrl" to backend.baseUrl, "token" to backend.token, "refreshToken" to backend.refreshToken,
      "petId" to backend.petId, "intervalMinutes" to 15),
  )

  @Test
  fun revivirTrasReiniciarYTrasActualizarLaApp() {
    configurar()
    ShadowSettings.setCanDrawOverlays(true)

    difundir(Intent.ACTION_BOOT_COMPLETED)
    // Peeked rather than taken, so entregarComandos still delivers it.
    val arranque = shadowOf(app).peekNextStartedService()
    assertEquals(PetOverlayService.ACTION_START, arranque.action)
    // The default is true, so this passes only if the extra is present and false.
    assertFalse(arranque.getBooleanExtra(PetOverlayService.EXTRA_ESCONDIDA, true))
    anfitrion.entregarComandos()
    anfitrion.correr(100)
    assertTrue(OverlayBus.isRunning)
    assertEquals(View.VISIBLE, anfitrion.ventanas().first().visibility)

    // Tras una actualización vuelve escondida un rato (el instalador puede seguir en pantalla).
    difundir(Intent.ACTION_MY_PACKAGE_REPLACED)
    // The default is false here, so this passes only if the update start carries the extra as
    // true.
    assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra(PetOverlayService.EXTRA_ESCONDIDA, false))
    anfitrion.entregarComandos()
    assertEquals(View.GONE, anfitrion.ventanas().first().visibility)
    // Advances the main looper 26 s, enough for the hidden pet to show itself again.
    anfitrion.correr(26_000)
    assertEquals(View.VISIBLE, anfitrion.ventanas().first().visibility)
  }

  @Test
  fun sinConfiguracionOSinPermisoDeSuperponerNoRevive() {
    ShadowSettings.setCanDrawOverlays(true)
    difundir(Intent.ACTION_BOOT_COMPLETED)
    // Overlay permission alone is not enough: without configurarSync no service is started.
    assertNull(shadowOf(app).nextStartedService)

    configurar()
    ShadowSettings.setCanDrawOverlays(false)
    difundir(Intent.ACTION_MY_PACKAGE_REPLACED)
    assertNull(shadowOf(app).nextStartedService)
    // Otra acción no lo despierta.
    ShadowSettings.setCanDrawOverlays(true)
    // Called directly with an action the receiver does not handle, which must start nothing.
    BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
    assertNull(shadowOf(app).nextStartedService)
  }
}
