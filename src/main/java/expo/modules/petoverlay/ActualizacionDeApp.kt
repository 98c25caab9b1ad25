package expo.modules.petoverlay

import java.net.URI

/**
 * Actualización de la app desde un APK servido por HTTP.
 *
 * Acá viven, probadas sin teléfono, las partes puras: cómo se entiende la
 * dirección del APK y qué mensajes se muestran cuando algo falla.
 */
object ActualizacionDeApp {

  const val CARPETA_DESCARGAS = "actualizaciones"
  const val NOMBRE_POR_DEFECTO = "actualizacion.apk"

  private const val SUFIJO_AUTORIDAD = ".actualizador"

  const val MENSAJE_SIN_PERMISO_DE_INSTALAR =
    "Android todavía no permite que esta app instale otras. Te abrí Ajustes: " +
      "activá «Permitir desde esta fuente» y volvé a tocar Actualizar app."

  /** Autoridad del provider: el nombre del paquete más el sufijo del actualizador. */
  fun autoridadDeProvider(packageName: String): String = "${packageName.trim()}$SUFIJO_AUTORIDAD"

  /** La dirección del APK, si se puede entender; si no, el motivo en palabras sencillas. */
  sealed interface Destino {
    data class Valido(val url: String, val nombreArchivo: String) : Destino
    data class Invalido(val motivo: String) : Destino
  }

  /** Entiende la dirección configurada del APK. Pura: el teléfono no se entera. */
  fun destinoDe(rawUrl: String?): Destino {
    // A null URL and a whitespace-only URL both end up empty and are rejected the same way.
    val url = rawUrl?.trim().orEmpty()
    if (url.isEmpty()) {
      return Destino.Invalido("No hay URL de APK configurada (expo.extra.apkUrl en app.json).")
    }
    // Any exception from parsing, not only a syntax error, becomes a readable reason.
    val uri = try {
      URI(url)
    } catch (e: Exception) {
      return Destino.Invalido("La URL del APK no se entiende: $url — tiene que ser como http://192.168.1.24:8088/app-release.apk")
    }
    val esquema = uri.scheme?.lowercase()
    if (esquema != "http" && esquema != "https") {
      return Destino.Invalido("La URL del APK tiene que empezar con http:// o https:// — llegó: $url")
    }
    if (uri.host.isNullOrBlank()) {
      return Destino.Invalido("La URL del APK no tiene servidor: $url")
    }
    // The URL is kept trimmed but otherwise exactly as it was given.
    return Destino.Valido(url = url, nombreArchivo = nombreDeArchivo(uri.path))
  }

  /**
   * Última parte del camino, limpiada. Si no queda un nombre de APK que se
   * pueda guardar, se usa el nombre por defecto.
   */
  fun nombreDeArchivo(path: String?): String {
    // Trailing slashes are dropped first, so "/a/app.apk/" still gives "app.apk". A null path
    // gives the default name.
    val crudo = path?.trimEnd('/')?.substringAfterLast('/').orEmpty()
    // Only letters, digits, '.', '_' and '-' survive, so "/x/mi app.apk" gives "miapp.apk" and no
    // path separator reaches the file name.
    val limpio = crudo.filter { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }
    // A length over 4 rejects a bare ".apk". Any ".." also falls back to the default name.
    return if (limpio.endsWith(".apk", ignoreCase = true) &&
      limpio.length > 4 && !limpio.contains("..")
    ) {
      limpio
    } else {
      NOMBRE_POR_DEFECTO
    }
  }

  fun mensajeDeHttp(codigo: Int, url: String): String = when (codigo) {
    404 -> "El servidor no tiene el APK en $url (404). ¿Compilaste y lo copiaste a la carpeta que sirve?"
    401, 403 -> "El servidor no deja descargar $url (HTTP $codigo)."
    in 500..599 -> "El servidor de APKs falló (HTTP $codigo) al pedir $url."
    else -> "El servidor respondió HTTP $codigo al pedir $url."
  }

  fun mensajeDeFallo(detalle: String?, url: String): String {
    // A blank detail adds nothing, so the message never ends in empty parentheses.
    val extra = if (detalle.isNullOrBlank()) "" else " ($detalle)"
    return "No pude descargar $url. ¿Está levantado el servidor y el teléfono en la misma red?$extra"
  }
}
