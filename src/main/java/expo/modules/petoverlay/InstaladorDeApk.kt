package expo.modules.petoverlay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * La parte con la que el sistema operativo hace incómoda
 * esta historia: traer el APK al celular e instalarlo.
 *
 * El instalador real es de otra app, y Android a ella solo
 * se le puede entregar por un `FileProvider` con un `content://`
 * y permisos de lectura prestados. En archivo pelado, o en una ruta
 * de la memoria interna, no.
 */
internal object InstaladorDeApk {
  private const val TAG = "InstaladorDeApk"
  private const val MIME_APK = "application/vnd.android.package-archive"

  private const val CONNECT_TIMEOUT_MS = 10_000
  private const val READ_TIMEOUT_MS = 60_000

  /**
   * ¿Puede esta app pedir que se instalen APKs? Eso lo habilita
   * el usuario para cada app.
   */
  fun puedeInstalar(context: Context): Boolean =
    context.packageManager.canRequestPackageInstalls()

  /**
   * Abre los Ajustes justo en "fuentes desconocidas" y para nuestra app.
   */
  fun abrirAjustesDeFuentesDesconocidas(context: Context, activity: Activity?) {
    val intent =
      Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
      )

    // La mascota baja primero, para no tapar los Ajustes.
    PetOverlayService.ocultar(context)
    lanzar(context, activity, intent)
  }

  /**
   * Baja el APK a la caché, a una ruta privada de la app.
   */
  fun descargar(context: Context, destino: ActualizacionDeApp.Destino.Valido): File {
    val carpeta = File(context.cacheDir, "actualizaciones").apply { mkdirs() }
    val archivo = File(carpeta, destino.nombreArchivo)

    if (archivo.exists()) {
      archivo.delete()
    }

    var conexion: HttpURLConnection? = null
    return try {
      conexion =
        (URL(destino.url).openConnection() as HttpURLConnection).apply {
          requestMethod = "GET"
          connectTimeout = CONNECT_TIMEOUT_MS
          readTimeout = READ_TIMEOUT_MS
          instanceFollowRedirects = true
        }

      val codigo = conexion.responseCode
      if (codigo !in 200..299) {
        throw IOException(ActualizacionDeApp.mensajeDeHttp(codigo, destino.url))
      }

      conexion.inputStream.use { entrada ->
        FileOutputStream(archivo).use { salida -> entrada.copyTo(salida) }
      }

      if (archivo.length() == 0L) {
        archivo.delete()
        throw IOException("El servidor devolvió un archivo vacío para ${destino.url}.")
      }

      archivo
    } catch (error: IOException) {
      archivo.delete()
      // Si el error ya es nuestro (empieza con "El servidor") se
      // respeta tal cual; el resto se traduce a partir de su mensaje.
      if (error.message?.startsWith("El servidor") == true) throw error
      throw IOException(ActualizacionDeApp.mensajeDeFallo(error.message, destino.url), error)
    } catch (error: Exception) {
      archivo.delete()
      throw IOException(ActualizacionDeApp.mensajeDeFallo(error.message, destino.url), error)
    } finally {
      conexion?.disconnect()
    }
  }

  /** Se lo entrega al instalador del sistema. A partir de acá manda Android. */
  fun instalar(context: Context, archivo: File, activity: Activity?) {
    val autoridad = ActualizacionDeApp.autoridadDeProvider(context.packageName)
    val contenido = FileProvider.getUriForFile(context, autoridad, archivo)

    val intent =
      Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(contenido, MIME_APK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }

    // Con el instalador encima tapando todo, la mascota sobra de verdad.
    PetOverlayService.ocultar(context)
    lanzar(context, activity, intent)
  }

  /**
   * Si hay una Activity en primer plano, se lanza desde ella. Si no,
   * se lanza desde el contexto, en una tarea nueva.
   */
  private fun lanzar(context: Context, activity: Activity?, intent: Intent) {
    if (activity != null) {
      activity.startActivity(intent)
      return
    }

    Log.d(TAG, "Sin Activity en primer plano: el instalador abre en una tarea nueva.")
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
  }
}
