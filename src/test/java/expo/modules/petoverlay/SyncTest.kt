/*
 * Exercises the pet overlay's sync with a local PetBackend that records every request it receives,
 * starting sync through the same "configurarSync" call the host makes. Each test turns the overlay
 * on through the Anfitrion host and moves Robolectric's clock forward. It then checks three
 * things: the requests the backend saw, the config PetSyncConfig keeps, and the visual state on
 * OverlayBus and the PetOverlayView. Helpers build taps, slow strokes and long-press menu picks
 * against the overlay's FrameLayout window. Network calls run on another thread, so counts are
 * checked only after polling with a.esperar or after dejarLlegar.
 */
package expo.modules.petoverlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import backend.PetBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** La sincronización con el backend (su stand-in), empezada como la empieza cada quien. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
  private val a = Anfitrion()
  private val backend = PetBackend()

  /**
   * OverlayBus is a shared object that outlives each test, so its fields go back to their starting
   * values here. ultimoAlientoMs becomes half of Long.MIN_VALUE, which is far in the past, and a
   * difference taken from it still fits in a Long.
   */
  @After fun apagar() {
    a.apagar()
    backend.close()
    PetSyncConfig.clear(a.app)
    OverlayBus.lastState = PetVisualState()
    OverlayBus.ultimoAlientoMs = Long.MIN_VALUE / 2
    OverlayBus.hayPartidoEnEscena = false
  }

  /**
   * Map plus replaces keys, so each pair in cambios overrides a default. For example,
   * configurar("intervalMinutes" to 1) sends every default except an interval of 1.
   */
  private fun configurar(vararg cambios: Pair<String, Any>) = a.call(
    "configurarSync",
    mapOf("baseUrl" to backend.baseUrl, "token" to backend.token, "refreshToken" to backend.refreshToken,
      "petId" to backend.petId, "intervalMinutes" to 5) + cambios,
  )

  /**
   * Matches by suffix, so "/state" counts "/pets/pet-1/state" whatever the pet id.
   */
  private fun pedidos(ruta: String) = backend.requests.filter { it.path.endsWith(ruta) }

  /**
   * The pet's window is the first FrameLayout among the host's windows; vista() takes its first
   * child.
   */
  private fun contenedor() = a.ventanas().first { it is FrameLayout } as FrameLayout

  private fun vista() = contenedor().getChildAt(0) as PetOverlayView

  /** Prende la mascota con la config ya guardada y espera su primer estado. */
  private fun prenderSincronizada() {
    configurar()
    a.prender()
    assertTrue(a.esperar { OverlayBus.lastState.mood == PetMood.Happy })
    // El reloj de Robolectric arranca en cero; en un teléfono ya corrió más que la pausa entre tratos.
    adelantar(3_000L)
  }

  /** Adelanta el reloj de una vez y corre lo que venció (sin dibujar cada cuadro del medio). */
  private fun adelantar(ms: Long) {
    // correr(0) right after the jump runs whatever fell due at once, so a multi-minute jump costs
    // one step instead of thousands of frames.
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
    a.correr(0)
  }

  /** Da tiempo a que llegue al backend lo que se haya mandado: la red corre en otro hilo. */
  private fun dejarLlegar() {
    // This is a real sleep, because the test clock does not move the network thread. correr(100)
    // then delivers the results it posted to the main thread.
    Thread.sleep(500)
    a.correr(100)
  }

  /**
   * desde is the gesture's down time and stays the same for every event of one touch; the event
   * time is always the current uptime.
   */
  private fun evento(desde: Long, accion: Int, x: Float, y: Float) =
    MotionEvent.obtain(desde, SystemClock.uptimeMillis(), accion, x, y, 0)

  private fun tocar() {
    val v = vista()
    val t = SystemClock.uptimeMillis()
    // The down and up are 50 ms apart at the view's center, so they read as a short tap rather
    // than a press.
    contenedor().dispatchTouchEvent(evento(t, MotionEvent.ACTION_DOWN, v.width / 2f, v.height / 2f))
    a.correr(50)
    contenedor().dispatchTouchEvent(evento(t, MotionEvent.ACTION_UP, v.width / 2f, v.height / 2f))
    a.correr(150)
  }

  /** Una caricia lenta: el dedo va y viene sobre ella. */
  private fun acariciar() {
    val v = vista()
    val (x, y) = v.width / 2f to v.height / 2f
    val t = SystemClock.uptimeMillis()
    contenedor().dispatchTouchEvent(evento(t, MotionEvent.ACTION_DOWN, x, y))
    // Six moves 100 ms apart: odd i shifts a quarter of the width right and even i returns to
    // center, so the finger goes back and forth for about 650 ms.
    for (i in 1..6) {
      a.correr(100)
      contenedor().dispatchTouchEvent(evento(t, MotionEvent.ACTION_MOVE, x + if (i % 2 == 1) v.width * 0.25f else 0f, y))
    }
    contenedor().dispatchTouchEvent(evento(t, MotionEvent.ACTION_UP, x, y))
    a.correr(50)
  }

  /** Deja el dedo apretado hasta que se abre el menú y suelta sobre cada opción de [ids]. */
  private fun elegirEnElMenu(vararg ids: String) {
    val v = vista()
    val (x, y) = v.width / 2f to v.height / 2f
    var t = SystemClock.uptimeMillis()
    contenedor().dispatchTouchEvent(evento(t, MotionEvent.ACTION_DOWN, x, y))
    // The finger stays down for 450 ms so the menu opens; single() below fails if it did not.
    a.correr(450)
    ids.forEachIndexed { n, id ->
      val menu = a.ventanas().filterIsInstance<PetMenuView>().single()
      // level is read again for each id, because picking a group such as "group-action" moves the
      // menu to that group's items. The offset is relative to the menu's center.
      val (dx, dy) = PetMenu.positionOf(PetMenu.itemsFor(menu.level).indexOfFirst { it.id == id }, menu.radiusPx, menu.level)
      // The first id is released from the original press; every later id gets a fresh down at the
      // pet's center.
      if (n > 0) {
        t = SystemClock.uptimeMillis()
        contenedor().dispatchTouchEvent(evento(t, MotionEvent.ACTION_DOWN, x, y))
      }
      contenedor().dispatchTouchEvent(evento(t, MotionEvent.ACTION_UP, menu.centerX + dx, menu.centerY + dy))
      a.correr(50)
    }
  }

  /** Si ahora mismo suben monedas sobre ella: dibuja la vista y busca los círculos dorados. */
  private fun subenMonedas(): Boolean {
    val v = vista()
    var doradas = 0
    // This canvas draws nothing; it only counts circles whose RGB, with alpha masked off, equals
    // the coin color.
    val lienzo = object : Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)) {
      override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
        if (paint.color and 0xFFFFFF == 0xF0BE3E) doradas++
      }
    }
    v.draw(lienzo)
    return doradas > 0
  }

  /**
   * The backend state is filled in before sync is configured, so the first fetch already carries
   * needs, traits, equipment, genome, activity, hearts and one visit.
   */
  @Test fun sincronizaEnSeguidaYCadaIntervalo() {
    a.prender()
    val genoma = JSONObject().put("paleta", JSONObject().put("cuerpo", "#3366CC")).toString()
    backend.state
      .put("needs", JSONObject().put("energy", 35).put("satiety", 45))
      .put("personality", JSONObject().put("traits", JSONObject().put("Curiosity", 90).put("Patience", 12)))
      .put("equipment", "cabeza:gorro")
      .put("hair", "rulos")
      .put("genome", genoma)
      .put("dnaIntensity", 0.4)
      .put("activity", JSONObject().put("kind", "Napping"))
      .put("corazones", JSONObject().put("hambre", 1).put("energia", 2).put("animo", 0))
    backend.visit("Chased", "Rayo", 5, ganeYo = true)
    // Un intervalo de 1 minuto se guarda como 5.
    configurar("intervalMinutes" to 1)
    assertTrue(a.esperar { OverlayBus.lastState.visits.isNotEmpty() })

    val s = vista().visualState
    // Kindness is not in the sent traits, and the test expects 50 for it.
    assertEquals(listOf(35, 45, 90, 12, 50), listOf(s.energy, s.satiety, s.curiosity, s.patience, s.kindness))
    assertEquals("Rayo", s.visits.single().otherName)
    assertEquals(true, s.visits.single().ganeYo)
    assertEquals("gorro", s.equipado.cabeza)
    assertEquals("rulos", s.pelo)
    assertEquals(Genoma.deJson(genoma), s.genoma)
    assertEquals(0.4f, s.intensidadDelAdn, 0.001f)
    assertEquals("Napping", s.actividad)
    assertEquals(Corazones(1, 2, 0), s.corazones)
    assertEquals(1, pedidos("/state").size)

    backend.state.put("mood", "Tired").put("visits", org.json.JSONArray())
    // Four minutes is still inside the stored 5-minute interval, so no second /state request goes
    // out. The extra minute below crosses it.
    adelantar(4 * 60_000L)
    dejarLlegar()
    assertEquals(1, pedidos("/state").size)
    adelantar(60_000L)
    assertTrue(a.esperar { vista().visualState.mood == PetMood.Tired })
    assertEquals(2, pedidos("/state").size)
  }

  /**
   * With an expired token, the first /state is followed by a refresh and a retry, and the new
   * tokens are saved.
   */
  @Test fun renuevaLaSesionVencidaYSiNoPuedeSeDetiene() {
    configurar()
    backend.vencerToken()
    a.prender()
    assertTrue(a.esperar { OverlayBus.lastState.mood == PetMood.Happy })
    assertEquals(listOf("/pets/pet-1/state", "/auth/refresh", "/pets/pet-1/state"), backend.requests.map { it.path })
    assertEquals("Bearer ${backend.token}", backend.requests.last().authorization)
    val guardada = PetSyncConfig.load(a.app)!!
    assertEquals(backend.token to backend.refreshToken, guardada.token to guardada.refreshToken)

    // Once the backend revokes the session, the next interval sends a third /state, and its
    // refresh fails. Five minutes later nothing new is sent, so the count stays at 3.
    backend.revocar()
    adelantar(5 * 60_000L)
    assertTrue(a.esperar { pedidos("/auth/refresh").size == 2 })
    // La renovación fallida detiene la sincronización desde el hilo principal: se la deja llegar.
    dejarLlegar()
    adelantar(5 * 60_000L)
    dejarLlegar()
    assertEquals(3, pedidos("/state").size)
  }

  @Test fun losToquesCuentanDentroDeDosSegundosYMedio() {
    backend.state.put("mood", "Sleeping")
    configurar()
    a.prender()
    assertTrue(a.esperar { vista().visualState.mood == PetMood.Sleeping })
    tocar()
    tocar()
    // The third tap lands 2.6 s after the first two, outside the 2.5 s window, so no wake is sent.
    // The two taps after the expiry make three within the window.
    adelantar(2_600L)
    tocar()
    dejarLlegar()
    assertEquals(0, pedidos("/wake").size)
    // Con la sesión vencida, la renueva y vuelve a mandar el despertar.
    backend.vencerToken()
    tocar()
    tocar()
    assertTrue(a.esperar { pedidos("/wake").size == 2 })
    assertEquals(listOf("/pets/pet-1/wake", "/auth/refresh", "/pets/pet-1/wake"), backend.requests.takeLast(3).map { it.path })
    assertTrue(a.esperar { vista().visualState.mood == PetMood.Happy })
  }

  @Test fun acariciarYElMenuMandanSuAccion() {
    prenderSincronizada()
    // The stroke's request carries a non-blank clientActionId. The wellbeing of 75, and 80 after
    // praise, is read back from the visual state.
    acariciar()
    assertTrue(a.esperar { vista().visualState.wellbeing == 75 })
    assertTrue(JSONObject(pedidos("/actions/pet").single().body).getString("clientActionId").isNotBlank())
    elegirEnElMenu("group-action", "praise")
    assertTrue(a.esperar { vista().visualState.wellbeing == 80 })
    assertEquals(1, pedidos("/actions/praise").size)
  }

  @Test fun unaCariciaCadaTresSegundosYSiNoLlegaPideAtencion() {
    prenderSincronizada()
    acariciar()
    // A second stroke right away sends nothing; only after 3 s does another /actions/pet go out.
    acariciar()
    dejarLlegar()
    assertEquals(1, pedidos("/actions/pet").size)
    adelantar(3_000L)
    acariciar()
    assertTrue(a.esperar { pedidos("/actions/pet").size == 2 })

    // With the backend closed, a failed stroke, and later a failed "play", both end in
    // RequestingAttention.
    backend.close()
    adelantar(3_000L)
    acariciar()
    assertTrue(a.esperar { vista().currentAnimation() == PetAnimation.RequestingAttention })
    adelantar(2_000L)
    elegirEnElMenu("group-action", "play")
    assertTrue(a.esperar { vista().currentAnimation() == PetAnimation.RequestingAttention })
  }

  @Test fun darDeComerMandaLaComidaYMuestraMonedasYSuOpinion() {
    backend.gustos["fish"] = true
    backend.state.put("corazones", JSONObject().put("hambre", 1).put("energia", 3).put("animo", 3))
    // Con el Choreographer en pausa los cuadros no adelantan el reloj: se ve el vuelo de la comida.
    ShadowChoreographer.setPaused(true)
    prenderSincronizada()
    assertFalse(subenMonedas())
    elegirEnElMenu("group-food", "fish")
    // La comida vuela del menú a su boca, come y se le llena un corazón.
    assertTrue(a.ventanas().any { it is VueloDeLaComidaView })
    assertEquals(PetAnimation.Eating, vista().currentAnimation())
    // The heart count rises from 1 to 2 right away, before any reply from the backend.
    assertEquals(2, OverlayBus.lastState.corazones.hambre)
    assertTrue(a.esperar { subenMonedas() })
    val pedido = JSONObject(pedidos("/feed").single().body)
    assertEquals("fish", pedido.getString("foodCode"))
    assertTrue(pedido.getString("clientActionId").isNotBlank())
    assertEquals(80, vista().visualState.satiety)
    // Le gusta: la cara contesta después de masticar.
    a.correr(2_300L)
    assertFalse(a.ventanas().any { it is VueloDeLaComidaView })
    assertEquals(PetAnimation.Praised, vista().currentAnimation())
  }

  @Test fun comidaVencidaRenuevaYComidaQueNoLlegaPideComida() {
    backend.gustos["apple"] = false
    prenderSincronizada()
    backend.vencerToken()
    elegirEnElMenu("group-food", "apple")
    assertTrue(a.esperar { pedidos("/feed").size == 2 })
    // drop(1) skips the initial /state; the expired feed is refreshed and sent again with the same
    // body.
    assertEquals(listOf("/pets/pet-1/feed", "/auth/refresh", "/pets/pet-1/feed"), backend.requests.drop(1).map { it.path })
    assertEquals(backend.token, PetSyncConfig.load(a.app)!!.token)

    adelantar(3_000L)
    elegirEnElMenu("group-food", "apple")
    assertTrue(a.esperar { subenMonedas() })
    a.correr(2_300L)
    // The backend marks apple as disliked, so after chewing the face shows Corrected instead of
    // Praised.
    assertEquals(PetAnimation.Corrected, vista().currentAnimation())

    backend.close()
    adelantar(3_000L)
    elegirEnElMenu("group-food", "meat")
    assertTrue(a.esperar { vista().currentAnimation() == PetAnimation.RequestingFood })
  }

  @Test fun borrarSyncDejaDeSincronizar() {
    prenderSincronizada()
    // After borrarSync, five minutes pass with no new /state request, and the stored config is
    // gone.
    a.call("borrarSync")
    adelantar(5 * 60_000L)
    dejarLlegar()
    assertEquals(1, pedidos("/state").size)
    assertNull(PetSyncConfig.load(a.app))
  }

  @Test fun unaConfigSinUrlTokenOMascotaNoSeUsa() {
    a.prender()
    for (falta in listOf("baseUrl", "token", "petId")) {
      // A blank value for any one of baseUrl, token or petId keeps the config from being stored.
      configurar(falta to " ")
      a.correr(300)
      assertNull(PetSyncConfig.load(a.app))
    }
    // Without any stored config, the praise pick sends no request and falls back to
    // RequestingAttention.
    elegirEnElMenu("group-action", "praise")
    assertTrue(a.esperar { vista().currentAnimation() == PetAnimation.RequestingAttention })
    assertTrue(backend.requests.isEmpty())
  }
}
