// Stand-in for the pet's backend (its HTTP API), which can't be had here: a small HTTP server on
// 127.0.0.1 at a free port. It holds one pet's state and answers what PetStateFetcher asks
// (GET /pets/{id}/state, POST /auth/refresh, /pets/{id}/feed, /pets/{id}/actions/{name},
// /pets/{id}/wake), checks the bearer token, renews tokens, and can serve a file (an APK for the
// app's update). It keeps every request it received, so a caller can see what the app sent.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class PetBackend(val petId: String = "pet-1") : AutoCloseable {
  data class Request(val method: String, val path: String, val authorization: String?, val body: String)

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val files = HashMap<String, ByteArray>()
  private var emitidos = 0

  val requests: MutableList<Request> = java.util.Collections.synchronizedList(mutableListOf())

  /** The pet's state as GET /pets/{id}/state returns it. */
  @Volatile var state: JSONObject = JSONObject()
    .put("mood", "Happy")
    .put("needs", JSONObject().put("energy", 80).put("satiety", 60))
    .put("wellbeing", 70)
    .put("species", "Original")
    .put("growth", JSONObject().put("stage", "Baby"))
    .put("corazones", JSONObject().put("hambre", 3).put("energia", 3).put("animo", 3))
    .put("visits", org.json.JSONArray())

  @Volatile var token: String = nuevoToken()
    private set
  @Volatile var refreshToken: String = "refresh-$emitidos"
    private set

  /** Foods the pet likes or dislikes; the first time one is fed her opinion is revealed. */
  val gustos = HashMap<String, Boolean>()
  private val probadas = HashSet<String>()

  /** Coins earned by each action, as the response's `monedas.ganadas`. */
  var monedasPorAccion = 5

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { ex -> ex.use { responder(it) } }
    server.start()
  }

  /** Serves [bytes] at [path] with GET, with no token (as a download link would). */
  fun servirArchivo(path: String, bytes: ByteArray) {
    files[path] = bytes
  }

  /** The access token stops working, as when it expires; the refresh token still renews. */
  fun vencerToken() {
    token = "vencido-${System.nanoTime()}"
  }

  /**
   * Another pet comes to play: a visit of [kind] with [otherPetName], from now for [seconds], as
   * `visits` lists it; [ganeYo] says whether our pet won (null: no winner said), under the key
   * that `PetStateFetcher` reads it from.
   */
  fun visit(kind: String, otherPetName: String, seconds: Long, ganeYo: Boolean?) {
    val now = java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC)
    state.getJSONArray("visits").put(
      JSONObject()
        .put("kind", kind)
        .put("otherPetName", otherPetName)
        .put("iAmThere", false)
        .put("startsAtUtc", now.toString())
        .put("endsAtUtc", now.plusSeconds(seconds).toString())
        .put("", ganeYo ?: JSONObject.NULL),
    )
  }

  /** The session is revoked: neither token works any more. */
  fun revocar() {
    vencerToken()
    refreshToken = "revocado-${System.nanoTime()}"
  }

  override fun close() = server.stop(0)

  private fun nuevoToken(): String = "token-${++emitidos}"

  private fun responder(ex: HttpExchange) {
    val body = ex.requestBody.bufferedReader().readText()
    val path = ex.requestURI.path
    requests += Request(ex.requestMethod, path, ex.requestHeaders.getFirst("Authorization"), body)

    if (ex.requestMethod == "GET" && files.containsKey(path)) return enviar(ex, 200, files.getValue(path))
    if (ex.requestMethod == "POST" && path == "/auth/refresh") return renovar(ex, body)

    val partes = path.trim('/').split('/')
    if (partes.size < 3 || partes[0] != "pets") return enviar(ex, 404, "{}")
    if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return enviar(ex, 401, "{}")
    if (partes[1] != petId) return enviar(ex, 404, "{}")

    when {
      ex.requestMethod == "GET" && partes[2] == "state" -> enviar(ex, 200, state.toString())
      ex.requestMethod == "POST" && partes[2] == "wake" -> {
        state.put("mood", "Happy")
        enviar(ex, 200, JSONObject().put("state", state).toString())
      }
      ex.requestMethod == "POST" && partes[2] == "feed" -> alimentar(ex, JSONObject(body).optString("foodCode"))
      ex.requestMethod == "POST" && partes[2] == "actions" && partes.size == 4 -> actuar(ex, partes[3])
      else -> enviar(ex, 404, "{}")
    }
  }

  private fun renovar(ex: HttpExchange, body: String) {
    val pedido = runCatching { JSONObject(body).optString("refreshToken") }.getOrNull()
    if (pedido != refreshToken) return enviar(ex, 401, "{}")
    token = nuevoToken()
    refreshToken = "refresh-$emitidos"
    enviar(ex, 200, JSONObject().put("token", token).put("refreshToken", refreshToken).toString())
  }

  private fun alimentar(ex: HttpExchange, comida: String) {
    val needs = state.getJSONObject("needs")
    needs.put("satiety", (needs.optInt("satiety") + 20).coerceAtMost(100))
    val corazones = state.getJSONObject("corazones")
    corazones.put("hambre", (corazones.optInt("hambre") + 1).coerceAtMost(3))
    val gusto = gustos[comida]
    val respuesta = JSONObject()
      .put("state", state)
      .put("opinion", JSONObject().put("preferenceFormed", gusto != null).put("likes", gusto == true).put("dislikes", gusto == false))
      .put("preferenceRevealed", gusto != null && probadas.add(comida))
      .put("monedas", JSONObject().put("ganadas", monedasPorAccion))
    enviar(ex, 200, respuesta.toString())
  }

  private fun actuar(ex: HttpExchange, accion: String) {
    val delta = if (accion == "correct") -5 else 5
    state.put("wellbeing", (state.optInt("wellbeing") + delta).coerceIn(0, 100))
    if (accion != "correct") {
      state.put("mood", "Happy")
      val corazones = state.getJSONObject("corazones")
      corazones.put("animo", (corazones.optInt("animo") + 1).coerceAtMost(3))
    }
    enviar(ex, 200, JSONObject().put("state", state).put("monedas", JSONObject().put("ganadas", monedasPorAccion)).toString())
  }

  private fun enviar(ex: HttpExchange, codigo: Int, texto: String) = enviar(ex, codigo, texto.toByteArray())

  private fun enviar(ex: HttpExchange, codigo: Int, bytes: ByteArray) {
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
  }
}
