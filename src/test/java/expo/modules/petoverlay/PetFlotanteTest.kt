package expo.modules.petoverlay

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Insets
import android.graphics.PointF
import android.media.AudioManager
import android.os.SystemClock
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import backend.PetBackend
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Deja pasar [ms] de a 50 ms, como los cuadros de la pantalla: con una sola espera larga, lo que
 * la mascota repite (el latido de la mirada, los cuadros del bocado) llegó a correr tarde.
 */
internal fun Anfitrion.pasar(ms: Long) {
  var falta = ms
  while (falta > 0) {
    correr(minOf(falta, 50L))
    falta -= 50L
  }
}

/** Un dedo sobre la ventana de la mascota: eventos en coordenadas de pantalla, con la hora del reloj de prueba. */
internal class Dedo(private val a: Anfitrion) {
  private var desde = 0L

  fun ventana(): FrameLayout = a.ventanas().first { it is FrameLayout } as FrameLayout

  fun lp(): WindowManager.LayoutParams = ventana().layoutParams as WindowManager.LayoutParams

  fun vista(): PetOverlayView = ventana().getChildAt(0) as PetOverlayView

  fun animacion(): PetAnimation = vista().currentAnimation()

  /** El punto de la pantalla que cae en la fracción (fx, fy) de su ventana. */
  fun en(fx: Float, fy: Float) = PointF(lp().x + fx * lp().width, lp().y + fy * lp().height)

  fun baja(p: PointF) {
    desde = SystemClock.uptimeMillis()
    mandar(MotionEvent.ACTION_DOWN, p)
  }

  fun mueve(p: PointF) = mandar(MotionEvent.ACTION_MOVE, p)

  fun sube(p: PointF) = mandar(MotionEvent.ACTION_UP, p)

  fun toca(fx: Float, fy: Float) {
    val p = en(fx, fy)
    baja(p)
    a.pasar(60)
    sube(p)
    a.pasar(20)
  }

  /** Un vaivén de lado a lado: [px] por tramo, un tramo cada [ms]; suelta donde empezó. */
  fun vaiven(fy: Float, px: Float, ms: Long, tramos: Int, enVivo: () -> Unit = {}) {
    val p = en(0.5f, fy)
    baja(p)
    for (i in 1..tramos) {
      a.pasar(ms)
      mueve(PointF(p.x + px * intArrayOf(0, 1, 0, -1)[i % 4], p.y))
    }
    enVivo()
    a.pasar(ms)
    sube(p)
  }

  private fun mandar(accion: Int, p: PointF) {
    val lp = lp()
    val e = MotionEvent.obtain(desde, SystemClock.uptimeMillis(), accion, p.x, p.y, 0)
    // La vista ve el punto en su ventana; rawX/rawY siguen en la pantalla.
    e.offsetLocation(-lp.x.toFloat(), -lp.y.toFloat())
    ventana().dispatchTouchEvent(e)
    e.recycle()
  }
}

/** La mascota flotante: su ventana, los toques, el menú, la comida y cómo convive con el teléfono. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VozGrabada::class])
class PetFlotanteTest {
  private val a = Anfitrion()
  private val dedo = Dedo(a)
  private val pantalla get() = a.app.resources.displayMetrics

  @Before fun antes() {
    // Lo que dejó la clase anterior (la mascota donde quedó, su estado) no cuenta.
    busComoNuevo()
    ShadowChoreographer.setPaused(true)
    VozGrabada.frases.clear()
  }

  @After fun despues() {
    a.apagar()
    busComoNuevo()
  }

  private fun menu() = a.ventanas().filterIsInstance<PetMenuView>().singleOrNull()

  private fun sobre(m: PetMenuView, indice: Int) =
    PetMenu.positionOf(indice, m.radiusPx, m.level).let { (dx, dy) -> PointF(m.centerX + dx, m.centerY + dy) }

  private fun vibrado(): LongArray? =
    shadowOf(a.app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).pattern

  private fun configurarSync(b: PetBackend) =
    a.call("configurarSync", mapOf("baseUrl" to b.baseUrl, "token" to b.token, "refreshToken" to b.refreshToken, "petId" to b.petId, "intervalMinutes" to 5))

  private fun cuantos(b: Bitmap, cual: (Int) -> Boolean): Int {
    var n = 0
    for (y in 0 until b.height) for (x in 0 until b.width) if (cual(b.getPixel(x, y))) n++
    return n
  }

  private fun dibujo(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(qualifiers = "xxhdpi")
  fun viveEnPantalla() {
    PetOverlayPosition.save(a.app, 1f, 0.5f)
    a.prender()
    val primero = dibujo(dedo.ventana())
    assertTrue(cuantos(primero) { Color.alpha(it) > 200 } > 5_000)
    a.pasar(300)
    assertFalse(primero.sameAs(dibujo(dedo.ventana())))

    // Con hambre piensa en comida (un globito blanco sobre la cabeza) y lleva sus marcas en la cara.
    val globito = { c: Int -> Color.alpha(c) > 200 && Color.red(c) > 235 && Color.green(c) > 235 && Color.blue(c) > 235 }
    val tinta = { c: Int -> Color.alpha(c) > 200 && Math.abs(Color.red(c) - 0x2F) < 24 && Math.abs(Color.green(c) - 0x6F) < 24 && Math.abs(Color.blue(c) - 0x62) < 24 }
    val arriba = { b: Bitmap -> Bitmap.createBitmap(b, 0, 0, b.width, b.height / 2) }
    a.call("applyState", mapOf("corazonesPacked" to "0,3,3", "marcas" to "Profunda"))
    a.pasar(50)
    val pidiendo = dibujo(dedo.ventana())
    assertTrue(cuantos(arriba(pidiendo), globito) > cuantos(arriba(primero), globito) + 400)
    assertTrue(cuantos(pidiendo, tinta) > cuantos(primero, tinta) + 80)

    // Caminando hacia el borde derecho, se da vuelta ahí.
    val borde = pantalla.widthPixels - dedo.lp().width
    dedo.vista().caminarHacia(true, 4_000)
    val xs = (1..30).map { a.pasar(100); dedo.lp().x }
    assertTrue(xs.all { it <= borde } && borde in xs)
    assertTrue(xs.last() < borde - 50)

    // Dormida por su ánimo, en cuanto termina lo que estaba haciendo.
    a.call("applyState", mapOf("mood" to "Sleeping"))
    a.pasar(1_500)
    assertEquals(PetAnimation.Sleeping, dedo.animacion())
  }

  @Test fun unToque() {
    a.prender()
    a.call("applyState", mapOf("voiceSeed" to 7))
    a.pasar(1_500)
    a.call("setTacto", false)
    dedo.toca(0.5f, 0.15f)
    assertEquals(PetAnimation.BeingPetted, dedo.animacion())
    assertNull(vibrado())
    assertEquals(1, VozGrabada.frases.size)
    assertEquals(1, a.host.events.count { it.name == "onTapped" })

    a.call("setTacto", true)
    a.pasar(2_500)
    dedo.toca(0.5f, 0.85f)
    assertEquals(PetAnimation.ChasingTail, dedo.animacion())
    assertArrayEquals(Vibracion.patronDe(Intencion.Saludo, 7).tiempos, vibrado())
    assertEquals(2, a.host.events.count { it.name == "onTapped" })

    // Dormida, cuantos más toques seguidos, más se despierta.
    a.call("applyState", mapOf("mood" to "Sleeping"))
    a.pasar(2_500)
    val respuestas = (1..3).map { dedo.toca(0.5f, 0.5f); a.pasar(300); dedo.animacion() }
    assertEquals(listOf(PetAnimation.Startled, PetAnimation.Yawning, PetAnimation.Stretching), respuestas)
  }

  @Test fun cariciasYRetos() {
    a.prender()
    a.call("applyState", mapOf("voiceSeed" to 7))
    a.pasar(1_500)
    // Despacio es una caricia: mientras tanto la pose en vivo, al soltar el mimo en voz y vibración.
    var enVivo: PetAnimation? = null
    dedo.vaiven(0.25f, 12f, 60L, 8) { enVivo = dedo.animacion() }
    assertEquals(PetAnimation.BeingPetted, enVivo)
    assertArrayEquals(Vibracion.patronDe(Intencion.Mimo, 7).tiempos, vibrado())
    val mimo = Sintetizador.aPcm16(Sintetizador.frase(LaVoz.de(7)!!, Lenguaje.decir(Intencion.Mimo), 7L))
    assertTrue(VozGrabada.frases.any { it.contentEquals(mimo) })

    // Rápido es un reto.
    a.pasar(3_000)
    val antes = VozGrabada.frases.size
    dedo.vaiven(0.5f, 40f, 30L, 8) { enVivo = dedo.animacion() }
    assertEquals(PetAnimation.Corrected, enVivo)
    assertArrayEquals(Vibracion.patronDe(Intencion.Susto, 7).tiempos, vibrado())
    assertTrue(VozGrabada.frases.size > antes)
  }

  @Test fun arrastrarYSoltar() {
    // Dormida no camina: la ventana solo se mueve con el dedo.
    a.call("applyState", mapOf("mood" to "Sleeping"))
    a.prender()
    // Tocada vuelve a su tamaño entero, con el centro quieto: se la deja crecer antes de arrastrarla.
    dedo.baja(dedo.en(0.5f, 0.5f))
    dedo.sube(dedo.en(0.5f, 0.5f))
    a.pasar(1_000)
    val p = dedo.en(0.5f, 0.5f)
    dedo.baja(p)
    val lp = dedo.lp()
    val (x0, y0) = lp.x to lp.y
    a.pasar(20)
    dedo.mueve(PointF(p.x - 40f, p.y + 30f))
    assertEquals(x0 - 40 to y0 + 30, lp.x to lp.y)
    // Puede quedar media afuera; quieta antes de soltar, no es un lanzamiento.
    dedo.mueve(PointF(p.x - 1_000f, p.y + 30f))
    a.pasar(200)
    dedo.sube(PointF(p.x - 1_000f, p.y + 30f))
    assertEquals(-lp.width / 2, lp.x)

    // Un proceso nuevo, sin nada en memoria, la vuelve a poner donde quedó guardada.
    a.call("stop")
    a.entregarComandos()
    busComoNuevo()
    val (rx, ry) = PetOverlayPosition.load(a.app)!!
    assertEquals(0f, rx)
    a.prender()
    val nueva = dedo.lp()
    assertEquals(0, nueva.x)
    assertEquals(((pantalla.heightPixels - nueva.height) * ry).toInt(), nueva.y)
  }

  @Test fun revolearla() {
    a.prender()
    val servicio = OverlayBus.service!!
    fun revolear(): Pair<Int, Int> {
      val p = dedo.en(0.5f, 0.5f)
      dedo.baja(p)
      val casa = dedo.lp().x to dedo.lp().y
      for (i in 1..4) {
        a.pasar(16)
        dedo.mueve(PointF(p.x + 60f * i, p.y - 30f * i))
      }
      dedo.sube(PointF(p.x + 240f, p.y - 120f))
      return casa
    }
    val casa = revolear()
    val lanzada = SystemClock.uptimeMillis()
    a.pasar(1_000)
    assertTrue(servicio.estaDePaseo)
    assertEquals(View.INVISIBLE, dedo.ventana().visibility)
    a.pasar(58_000)
    assertEquals(View.INVISIBLE, dedo.ventana().visibility)
    while (servicio.estaDePaseo && SystemClock.uptimeMillis() - lanzada < 65_000) a.pasar(33)
    assertTrue(SystemClock.uptimeMillis() - lanzada in 61_000L..63_000L)
    assertFalse(servicio.estaDePaseo)
    assertEquals(View.VISIBLE, dedo.ventana().visibility)
    assertEquals(casa.first.toFloat(), dedo.lp().x.toFloat(), 3f)
    assertEquals(casa.second, dedo.lp().y)

    // Una visita la trae enseguida.
    a.pasar(1_000)
    revolear()
    a.pasar(1_000)
    assertTrue(servicio.estaDePaseo)
    a.call("simularVisita", "Chased", 5.0, 1, false)
    a.pasar(1_600)
    assertFalse(servicio.estaDePaseo)
    // Terminada la visita, vuelve a elegir sola qué hacer.
    a.pasar(18_000)
    assertTrue((1..40).map { a.pasar(500); dedo.animacion() }.any { it != PetAnimation.LookingAround })
  }

  @Test fun elMenuDeLaPulsacionLarga() {
    a.prender()
    dedo.baja(dedo.en(0.5f, 0.5f))
    // Se abre alrededor de ella, donde está cuando se cumple la pulsación larga.
    a.pasar(350)
    val lp = dedo.lp()
    val (cx, cy) = CentroDelMenu.donde(lp.x + lp.width / 2f, lp.y + lp.height / 2f, 92f * pantalla.density, pantalla.widthPixels.toFloat(), pantalla.heightPixels.toFloat())
    a.pasar(100)
    val m = menu()!!
    assertEquals(cx, m.centerX, 2f)
    assertEquals(cy, m.centerY, 2f)
    // Soltar en el centro muerto lo cierra sin hacer nada.
    val antes = dedo.animacion()
    dedo.sube(PointF(m.centerX, m.centerY))
    assertNull(menu())
    assertEquals(antes, dedo.animacion())

    // Sobre un grupo un rato, se abre; soltar en una opción la hace.
    a.pasar(1_000)
    dedo.baja(dedo.en(0.5f, 0.5f))
    a.pasar(450)
    val m2 = menu()!!
    dedo.mueve(sobre(m2, 1))
    a.pasar(300)
    assertEquals(PetMenuLevel.Action, m2.level)
    val premio = sobre(m2, PetMenu.actions.indexOfFirst { it.id == "praise" })
    dedo.mueve(premio)
    dedo.sube(premio)
    assertNull(menu())
    assertEquals(PetAnimation.Praised, dedo.animacion())

    // Quieto se cierra solo a los 6 s de la última vez que se usó.
    a.pasar(3_000)
    dedo.baja(dedo.en(0.5f, 0.5f))
    a.pasar(3_000)
    dedo.mueve(sobre(menu()!!, 0))
    a.pasar(3_500)
    assertNotNull(menu())
    a.pasar(3_000)
    assertNull(menu())
  }

  @Test fun seAchicaSiLaIgnoranYCreceAlTocarla() {
    a.prender()
    val natural = (99f * pantalla.density).toInt()
    val chica = (99f * pantalla.density * TamanoDiscreto.ENCOGIDA).toInt()
    assertEquals(chica, dedo.lp().width)
    // Camina sola de lado a lado: el centro se mide en alto.
    val centro = dedo.lp().y + chica / 2
    dedo.toca(0.5f, 0.5f)
    assertEquals(natural, dedo.lp().width)
    a.pasar(4_500)
    assertEquals(natural, dedo.lp().width)
    a.pasar(1_000)
    assertEquals(chica.toFloat(), dedo.lp().width.toFloat(), 2f)
    assertEquals(centro.toFloat(), dedo.lp().y + chica / 2f, 3f)
  }

  @Test fun conLaPantallaApagadaSeQuedaQuietaYNoSincroniza() = PetBackend().use { b ->
    configurarSync(b)
    a.prender()
    assertTrue(a.esperar { b.requests.size == 1 })
    a.call("playAnimation", "Walking", 600_000)
    a.pasar(1_000)
    val andando = dedo.lp().x
    a.pasar(500)
    assertNotEquals(andando, dedo.lp().x)

    a.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    a.pasar(100)
    val quieta = dedo.lp().x
    a.pasar(11 * 60_000L)
    assertEquals(quieta, dedo.lp().x)
    assertEquals(1, b.requests.size)

    a.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    assertTrue(a.esperar { b.requests.size == 2 })
    a.pasar(500)
    assertNotEquals(quieta, dedo.lp().x)
  }

  @Test fun miraLaPantallaMientrasSuenaOtraCosa() {
    a.prender()
    val audio = shadowOf(a.app.getSystemService(AudioManager::class.java)!!)
    audio.setIsMusicActive(true)
    a.pasar(4_000)
    assertNotEquals(PetAnimation.WatchingScreen, dedo.animacion())
    a.pasar(5_000)
    assertEquals(PetAnimation.WatchingScreen, dedo.animacion())
    // Lo que manda JS no la distrae mientras sigue sonando.
    a.call("applyState", mapOf("mood" to "Happy"))
    a.pasar(100)
    assertEquals(PetAnimation.WatchingScreen, dedo.animacion())

    audio.setIsMusicActive(false)
    a.pasar(10_000)
    assertEquals(PetAnimation.WatchingScreen, dedo.animacion())
    a.pasar(8_000)
    assertNotEquals(PetAnimation.WatchingScreen, dedo.animacion())
  }

  @Test fun seCorrePorElTecladoYVuelveCuandoSeCierra() {
    a.prender()
    val lp = dedo.lp()
    val y0 = lp.y
    val alto = dedo.vista().height
    val ime = WindowInsets.Type.ime()
    dedo.ventana().dispatchApplyWindowInsets(WindowInsets.Builder().setVisible(ime, true).setInsets(ime, Insets.of(0, 0, 0, alto / 2)).build())
    val topeDelTeclado = y0 + alto - alto / 2
    assertEquals(topeDelTeclado - alto - (NoTaparElTeclado.MARGEN_DP * pantalla.density).toInt(), lp.y)
    dedo.ventana().dispatchApplyWindowInsets(WindowInsets.Builder().setVisible(ime, false).build())
    assertEquals(y0, lp.y)
  }

  @Test fun alGirarElTelefonoVuelveASuLugarRelativo() {
    a.prender()
    val p = dedo.en(0.5f, 0.5f)
    dedo.baja(p)
    dedo.mueve(PointF(p.x + 60f, p.y - 100f))
    a.pasar(200)
    dedo.sube(PointF(p.x + 60f, p.y - 100f))
    val rx = OverlayBus.lastRelativeX!!
    val ry = OverlayBus.lastRelativeY!!

    RuntimeEnvironment.setQualifiers("+land")
    OverlayBus.service!!.onConfigurationChanged(a.app.resources.configuration)
    val lado = dedo.vista().width
    assertTrue(pantalla.widthPixels > pantalla.heightPixels)
    assertEquals(((pantalla.widthPixels - lado) * rx).toInt(), dedo.lp().x)
    assertEquals(((pantalla.heightPixels - lado) * ry).toInt(), dedo.lp().y)
  }
}
