/*
 * Drives actualizarApp as JavaScript calls it, against a local PetBackend. The success path
 * downloads into the cache, hands the installer a content URI and then hides the pet. The failure
 * path checks the code and message of each kind of bad input. Each test makes one host over a
 * launched MainActivity and one with no activity. @After shuts down both hosts and the backend and
 * resets OverlayBus.lastState so nothing leaks into the next test.
 */
package expo.modules.petoverlay

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.View
import backend.PetBackend
import com.ixtatia.app.MainActivity
import expo.modules.kotlin.HostPromise
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** `actualizarApp(url)` como lo llama JavaScript: bajar el APK del servidor y dárselo al instalador. */
@RunWith(RobolectricTestRunner::class)
class ActualizacionTest {
  private val backend = PetBackend()
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val anfitrion = Anfitrion(activity)
  /**
   * Its activity provider yields null, so the settings screen has to be started from the
   * application with a new-task flag.
   */
  private val sinActividad = Anfitrion()
  private val app = anfitrion.app

  @After
  fun apagar() {
    anfitrion.apagar()
    sinActividad.host.destroy()
    backend.close()
    OverlayBus.lastState = PetVisualState()
  }

  /**
   * Calls through the given host and waits up to 5 s for the promise to settle; assertTrue fails
   * the test if it never does.
   */
  private fun actualizar(url: String?, desde: Anfitrion = anfitrion): HostPromise =
    (desde.call("actualizarApp", url) as HostPromise).also { assertTrue(it.await(5_000)) }

  @Test
  fun actualizarBajaElApkYAbreElInstaladorConUnContentUri() {
    // 3,000 bytes cycling through 0..250, so a truncated or reordered download fails the byte
    // comparison.
    val apk = ByteArray(3_000) { (it % 251).toByte() }
    backend.servirArchivo("/builds/app-release.apk", apk)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    // Starts the overlay service, so there is a pet window whose visibility can be checked after
    // the download.
    anfitrion.prender()

    val promesa = actualizar("${backend.baseUrl}/builds/app-release.apk")

    // The promise code must be null; if it is not, the promise message becomes the failure text.
    assertNull(promesa.message, promesa.code)
    // The resolved value is the number of bytes downloaded, as a Double.
    assertEquals(3_000.0, promesa.value)
    val archivo = File(app.cacheDir, "actualizaciones/app-release.apk")
    assertArrayEquals(apk, archivo.readBytes())
    val instalador = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, instalador.action)
    assertEquals("application/vnd.android.package-archive", instalador.type)
    assertEquals("content", instalador.data!!.scheme)
    assertEquals("com.ixtatia.app.actualizador", instalador.data!!.authority)
    assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // El FileProvider del manifiesto le muestra al instalador ese archivo.
    app.contentResolver.query(instalador.data!!, null, null, null, null)!!.use {
      assertTrue(it.moveToFirst())
      assertEquals("app-release.apk", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
      assertEquals(3_000L, it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
    }
    // La mascota se esconde para no tapar al instalador.
    anfitrion.entregarComandos()
    assertEquals(View.GONE, anfitrion.ventanas().last().visibility)
  }

  @Test
  fun direccionesMalasServidorSinApkArchivoVacioYSinPermisoTerminanEnSuMensaje() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    backend.servirArchivo("/vacio.apk", ByteArray(0))

    // Whitespace only counts as no URL at all, so it fails with ERR_APK_URL before any request is
    // made.
    val enBlanco = actualizar("   ")
    assertEquals("ERR_APK_URL", enBlanco.code)
    assertEquals("No hay URL de APK configurada (expo.extra.apkUrl en app.json).", enBlanco.message)
    val ftp = actualizar("ftp://127.0.0.1/app.apk")
    assertEquals("La URL del APK tiene que empezar con http:// o https:// — llegó: ftp://127.0.0.1/app.apk", ftp.message)

    val url404 = "${backend.baseUrl}/no-esta.apk"
    // Compared with mensajeDeHttp, so the test follows that helper's wording for a 404.
    assertEquals(ActualizacionDeApp.mensajeDeHttp(404, url404), actualizar(url404).message)
    val vacio = actualizar("${backend.baseUrl}/vacio.apk")
    assertEquals("ERR_APK_DESCARGA", vacio.code)
    assertEquals("El servidor devolvió un archivo vacío para ${backend.baseUrl}/vacio.apk.", vacio.message)
    // A zero-byte response leaves no file behind in the cache.
    assertFalse(File(app.cacheDir, "actualizaciones/vacio.apk").exists())
    // A backend that is closed at once gives a URL where nothing listens, so the connection itself
    // fails.
    val apagado = PetBackend().apply { close() }.baseUrl + "/app.apk"
    assertTrue(actualizar(apagado).message!!.startsWith("No pude descargar $apagado. ¿Está levantado el servidor"))
    // None of the failures above launched the installer.
    assertNull(shadowOf(activity).nextStartedActivity)

    // Sin permiso de instalar: se abren los Ajustes de fuentes desconocidas de esta app, en una
    // tarea nueva si no hay una Activity al frente.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    // Sent to the hostless Anfitrion. The permission check must come before the download: the two
    // backend requests are the 404 and the first vacio.apk, so this call never reached the server.
    val sinPermiso = actualizar("${backend.baseUrl}/vacio.apk", sinActividad)
    assertEquals("ERR_APK_PERMISO", sinPermiso.code)
    assertEquals(ActualizacionDeApp.MENSAJE_SIN_PERMISO_DE_INSTALAR, sinPermiso.message)
    val ajustes = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
    assertEquals(Uri.parse("package:com.ixtatia.app"), ajustes.data)
    assertTrue(ajustes.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    // Besides opening settings, it sends ACTION_OCULTAR to the service.
    assertEquals(PetOverlayService.ACTION_OCULTAR, shadowOf(app).nextStartedService.action)
    // Ningún pedido de descarga salió sin permiso.
    assertEquals(2, backend.requests.size)
  }
}
