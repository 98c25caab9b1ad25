package expo.modules.petoverlay

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONObject

/**
 * Cliente HTTP mínimo para sincronizar el estado de la mascota con la API.
 *
 * Todas las llamadas son bloqueantes: `HttpURLConnection` no se puede usar en `main`, así que hay
 * que llamarlas desde un hilo de fondo.
 */
object PetStateFetcher {

  private const val TAG = "PetStateFetcher"
  private const val CONNECT_TIMEOUT_MS = 8_000
  private const val READ_TIMEOUT_MS = 8_000

  /** Resultado de una sincronización: el estado, o el motivo por el que no se pudo tener. */
  sealed interface Result {
    data class Ok(
      val state: PetVisualState,
      val bocado: Bocado? = null,
      val monedasGanadas: Int = 0,
    ) : Result

    /** 401/403: el token venció o fue revocado. */
    data object Unauthorized : Result

    data class Failed(val reason: String) : Result
  }

  /** El veredicto del paladar sobre una comida. */
  data class Bocado(
    val leGusta: Boolean,
    val loRechaza: Boolean,
    val seDescubrio: Boolean,
  )

  /** Consulta el estado actual de la mascota. Bloqueante: llamarlo desde un hilo de fondo. */
  fun fetch(config: PetSyncConfig, current: PetVisualState): Result {
    var connection: HttpURLConnection? = null
    return try {
      connection = (URL(config.stateUrl()).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        setRequestProperty("Authorization", "Bearer ${config.token}")
        setRequestProperty("Accept", "application/json")
        connectTimeout = CONNECT_TIMEOUT_MS
        readTimeout = READ_TIMEOUT_MS
      }

      when (val code = connection.responseCode) {
        in 200..299 -> {
          val body = connection.inputStream.bufferedReader().use { it.readText() }
          Result.Ok(parse(body, current))
        }
        HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
          Result.Unauthorized
        else -> Result.Failed("HTTP $code")
      }
    } catch (e: Exception) {
      Log.d(TAG, "No se pudo sincronizar el estado: ${e.message}")
      Result.Failed(e.message ?: e.javaClass.simpleName)
    } finally {
      connection?.disconnect()
    }
  }

  /**
   * Renueva la sesión usando el refresh token, sin molestar al usuario.
   *
   * Manda el refresh token en el *body* y sin `Authorization`: el access token expirado es
   * justamente lo que no deja autenticarse. Devuelve el par renovado.
   *
   * Devuelve `null` ante cualquier error (red, token revocado, respuesta inesperada).
   *
   * Bloqueante: llamarlo solo desde un hilo de fondo, como el resto de la clase.
   */
  fun renew(config: PetSyncConfig): Renewed? {
    if (!config.canRenew) return null

    var connection: HttpURLConnection? = null
    return try {
      val body = JSONObject().put("refreshToken", config.refreshToken).toString()

      connection = (URL(config.refreshUrl()).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Accept", "application/json")
        connectTimeout = CONNECT_TIMEOUT_MS
        readTimeout = READ_TIMEOUT_MS
      }

      connection.outputStream.use { it.write(body.toByteArray()) }

      val code = connection.responseCode
      if (code !in 200..299) {
        Log.w(TAG, "No se pudo renovar la sesión: HTTP ${connection.responseCode}")
        return null
      }

      val text = connection.inputStream.bufferedReader().use { it.readText() }
      val json = JSONObject(text)
      val accessToken = json.optString("token").orEmpty()
      val refreshToken = json.optString("refreshToken").orEmpty()
      if (accessToken.isBlank() || refreshToken.isBlank()) null
      else Renewed(accessToken = accessToken, refreshToken = refreshToken)
    } catch (e: Exception) {
      Log.d(TAG, "Falló la renovación: ${e.message}")
      null
    } finally {
      connection?.disconnect()
    }
  }

  /** Acción con nombre sobre la mascota. Siempre con un `clientActionId` nuevo por acción. */
  fun action(config: PetSyncConfig, actionName: String): Result =
    post(
      config,
      url = "${config.baseUrl.trimEnd('/')}/pets/${config.petId}/actions/$actionName",
      body = JSONObject().put("clientActionId", UUID.randomUUID().toString()),
    )

  /** Despierta a la mascota. */
  fun wake(config: PetSyncConfig): Result =
    post(config, "${config.baseUrl.trimEnd('/')}/pets/${config.petId}/wake", JSONObject())

  /** Comida. El servidor decide si le gustó; acá viaja solo qué comida se eligió. */
  fun feed(config: PetSyncConfig, foodCode: String): Result =
    post(
      config,
      url = "${config.baseUrl.trimEnd('/')}/pets/${config.petId}/feed",
      body = JSONObject()
        .put("foodCode", foodCode)
        .put("clientActionId", UUID.randomUUID().toString()),
    )

  /**
   * Manda un POST autenticado con un cuerpo JSON y devuelve el resultado. Bloqueante: llamarlo
   * desde un hilo de fondo, igual que el resto de la clase.
   */
  private fun post(config: PetSyncConfig, url: String, body: JSONObject): Result {
    var connection: HttpURLConnection? = null
    return try {
      connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Authorization", "Bearer ${config.token}")
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Accept", "application/json")
        connectTimeout = CONNECT_TIMEOUT_MS
        readTimeout = READ_TIMEOUT_MS
      }

      connection.outputStream.use { it.write(body.toString().toByteArray()) }

      when (val code = connection.responseCode) {
        in 200..299 -> {
          val text = connection.inputStream.bufferedReader().use { it.readText() }
          val json = JSONObject(text)
          // Si la respuesta trae el estado envuelto en `state`, se toma ese; si no, la raíz.
          val stateJson = json.optJSONObject("state") ?: json
          // Los campos que no vengan se completan con el último estado conocido por el bus.
          val state = parse(stateJson.toString(), OverlayBus.lastState)
          Result.Ok(state, bocadoDe(json), monedasDe(json))
        }
        HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
          Result.Unauthorized
        else -> Result.Failed("HTTP $code")
      }
    } catch (e: Exception) {
      Log.d(TAG, "No se pudo aplicar la acción: ${e.message}")
      Result.Failed(e.message ?: e.javaClass.simpleName)
    } finally {
      connection?.disconnect()
    }
  }

  /** El veredicto del paladar de una comida, o `null` si la respuesta no trae `opinion`. */
  internal fun bocadoDe(root: JSONObject): Bocado? {
    val opinion = root.optJSONObject("opinion") ?: return null
    val formada = opinion.optBoolean("preferenceFormed", false)
    return Bocado(
      leGusta = formada && opinion.optBoolean("likes", false),
      loRechaza = formada && opinion.optBoolean("dislikes", false),
      seDescubrio = root.optBoolean("preferenceRevealed", false),
    )
  }

  /** Las monedas que trajo la acción. */
  internal fun monedasDe(root: JSONObject): Int =
    root.optJSONObject("monedas")?.optInt("ganadas", 0) ?: 0

  /** El resultado de una renovación de sesión: el par nuevo, ya listo para usar. */
  data class Renewed(
    val accessToken: String,
    val refreshToken: String,
  )

  // ===== Parseo del JSON de la API ==================================================================
  // Se mantiene a mano con `org.json`.

  /**
   * Convierte el JSON del estado en un [PetVisualState]. Algunos campos ausentes conservan el valor
   * de [current].
   */
  internal fun parse(body: String, current: PetVisualState): PetVisualState {
    val root = JSONObject(body)
    val needs = root.optJSONObject("needs")
    val traits = root.optJSONObject("personality")?.optJSONObject("traits")
    val growth = root.optJSONObject("growth")
    val vida = root.optJSONObject("corazones")

    return PetVisualState(
      current.name,
      PetMood.fromJs(root.optString("mood", null)),
      needs?.optDouble("energy", 70.0)?.toInt() ?: 70,
      needs?.optDouble("satiety", 70.0)?.toInt() ?: 70,
      root.optDouble("wellbeing", 60.0).toInt(),
      // Visitas: las entradas que no son objetos se descartan.
      root.optJSONArray("visits")?.let { arr ->
        (0 until arr.length()).mapNotNull { i ->
          arr.optJSONObject(i)?.let { v ->
            PetVisit(
              v.optString("kind", "Sniffed"),
              v.optString("otherPetName", ""),
              v.optBoolean("iAmThere", false),
              segundosHasta(v.optString("startsAtUtc", null), siFalla = 0f),
              // Acotado a 90 segundos como máximo.
              segundosHasta(v.optString("endsAtUtc", null)).coerceAtMost(90f),
              PetSpecies.fromJs(v.optString("otherSpecies", null)),
              PetAppearanceVariant.fromJs(v.optString("otherAppearanceVariant", null)),
              PetGrowthStage.fromJs(v.optString("otherGrowthStage", null)),
              Equipado.deTexto(
                v.optString("otherEquipment", ""),
                v.optString("otherPreciados", null),
              ),
              // Un pelo desconocido se descarta.
              v.optString("otherHair", "").takeIf(PeloDeMascota::esConocido),
              v.optInt("otherBodyColor", 0),
              v.optInt("otherVoiceSeed", 0),
              // Opcional: null si el campo no viene o es null.
              if (v.has("") && !v.isNull("")) v.optBoolean("") else null,
            )
          }
        }
      } ?: emptyList(),
      Equipado.deTexto(
        root.optString("equipment", ""),
        root.optString("preciados", null),
      ),
      // Sin el campo se conserva el pelo anterior; null lo borra; uno desconocido se descarta.
      when {
        !root.has("hair") -> current.pelo
        root.isNull("hair") -> null
        else -> root.optString("hair", "").takeIf(PeloDeMascota::esConocido)
      },
      // Si la respuesta no trae el campo, se conserva lo que había en vez de pintar al bicho del
      // color por defecto.
      if (root.has("bodyColor")) root.optInt("bodyColor", 0) else current.colorPrincipal,
      // Si la respuesta no trae genoma, se conserva el que había; null lo borra.
      if (!root.has("genome")) current.genoma
      else if (root.isNull("genome")) null
      else Genoma.deJson(root.optString("genome", "")),
      // Si la respuesta no trae la intensidad del ADN, se conserva la que había.
      if (root.has("dnaIntensity")) root.optDouble("dnaIntensity", 0.0).toFloat().coerceIn(0f, 1f)
      else current.intensidadDelAdn,
      // Sin el campo se conserva la actividad anterior; null o un tipo vacío la borran.
      when {
        !root.has("activity") -> current.actividad
        root.isNull("activity") -> null
        else -> root.optJSONObject("activity")?.optString("kind", "")?.takeIf { it.isNotBlank() }
      },
      traits?.optDouble("Curiosity", 50.0)?.toInt() ?: 50,
      traits?.optDouble("Sociability", 50.0)?.toInt() ?: 50,
      traits?.optDouble("Competitiveness", 50.0)?.toInt() ?: 50,
      traits?.optDouble("Kindness", 50.0)?.toInt() ?: 50,
      traits?.optDouble("Courage", 50.0)?.toInt() ?: 50,
      traits?.optDouble("Patience", 50.0)?.toInt() ?: 50,
      traits?.optDouble("Discipline", 50.0)?.toInt() ?: 50,
      PetGrowthStage.fromJs(growth?.optString("stage", null)),
      RunasDeCrianza.Nivel.fromJs(growth?.optString("marcas", null)),
      // Sin el campo (o sin valor reconocible) se conserva la especie anterior.
      (if (root.has("species")) PetSpecies.fromJs(root.optString("species", null)) else null)
        ?: current.species,
      // Lo mismo con la variante de apariencia.
      (if (root.has("appearanceVariant")) {
        PetAppearanceVariant.fromJs(root.optString("appearanceVariant", null))
      } else null) ?: current.appearanceVariant,
      // La voz se resuelve entre la que trae la respuesta y la actual.
      LaVoz.laQueSepa(root.optInt("voiceSeed", 0), current.voiceSeed),
      vida?.let { Corazones(it.optInt("hambre", 3), it.optInt("energia", 3), it.optInt("animo", 3)) }
        ?: Corazones(),
    ).coerced()
  }

  /** Segundos que faltan hasta un instante ISO. `siFalla` cuando el dato no está o es ilegible. */
  private fun segundosHasta(iso: String?, siFalla: Float = 90f): Float =
    if (iso.isNullOrBlank()) siFalla else try {
      val hasta = OffsetDateTime.parse(iso).toInstant()
      Duration.between(Instant.now(), hasta).seconds.toFloat()
    } catch (e: Exception) {
      siFalla
    }
}
