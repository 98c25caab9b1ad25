package expo.modules.petoverlay

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.math.abs
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowUsageStatsManager

/** La escena de la visita, arrancada como la arranca su usuario: applyState, simularVisita o toques. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VozGrabada::class])
class VisitaTest {
  private val a = Anfitrion()

  // Lo que estas pruebas cambian del bus, para dejarlo como estaba (el estado se guarda sin pasar
  // por su setter, que no deja volver a una semilla de voz 0).
  private val estadoDelBus = OverlayBus::class.java.getDeclaredField("lastState").apply { isAccessible = true }
  private val estadoAntes = estadoDelBus.get(OverlayBus)
  private val posicionAntes = OverlayBus.lastRelativeX to OverlayBus.lastRelativeY
  private val appAntes = OverlayBus.appAlFrente
  private val sonidoAntes = OverlayBus.sonido

  @Before fun antes() {
    // Con el Choreographer en pausa cada cuadro llega a su hora y no adelanta el reloj solo.
    ShadowChoreographer.setPaused(true)
    VozGrabada.frases.clear()
    // La mascota en su lugar de siempre, fuera de la app y con sonido.
    OverlayBus.lastRelativeX = null
    OverlayBus.lastRelativeY = null
    OverlayBus.appAlFrente = false
    OverlayBus.sonido = true
  }

  @After fun despues() {
    a.apagar()
    estadoDelBus.set(OverlayBus, estadoAntes)
    OverlayBus.lastRelativeX = posicionAntes.first
    OverlayBus.lastRelativeY = posicionAntes.second
    OverlayBus.appAlFrente = appAntes
    OverlayBus.sonido = sonidoAntes
    OverlayBus.practica = null
    OverlayBus.ultimoAlientoMs = Long.MIN_VALUE / 2
    OverlayBus.hayPartidoEnEscena = false
    OverlayBus.velocidad = 1f
  }

  /** Corre la escena cuadro por cuadro, uno cada [paso] ms (el reloj de la escena salta 100 ms a lo sumo). */
  private fun cuadros(ms: Long, paso: Long = 50) = repeat((ms / paso).toInt()) { a.correr(paso) }

  private fun escena() = a.ventanas().filterIsInstance<PetVisitView>().singleOrNull()
  private fun agarres() = a.ventanas().filterIsInstance<AgarreDeVisitante>()
  private fun mascota() = a.ventanas().filterIsInstance<FrameLayout>().single()
  private fun lp(v: View) = v.layoutParams as WindowManager.LayoutParams
  private fun centroX(v: View) = lp(v).x + lp(v).width / 2f

  /** El estado que manda JavaScript, con sus visitas empaquetadas. */
  private fun estado(visitas: String?, extra: Map<String, Any> = emptyMap()) =
    a.call("applyState", mapOf("name" to "Tita", "mood" to "Happy", "voiceSeed" to 5, "visitsPacked" to visitas) + extra)

  /** Lo que la escena escribe en su cuadro (marcador, título, grito, globos, postal). */
  private fun textos(): List<String> {
    val v = escena() ?: return emptyList()
    val escritos = mutableListOf<String>()
    val lienzo = object : Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)) {
      override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        escritos += text
        super.drawText(text, x, y, paint)
      }
    }
    v.draw(lienzo)
    return escritos
  }

  /** El cuadro de la escena, pintado aparte. */
  private fun foto(): Bitmap {
    val v = escena()!!
    return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
  }

  /** Cuántos píxeles pinta la escena en el cuadrado de lado [lado] centrado en ([cx], [cy]). */
  private fun pintados(cx: Float, cy: Float, lado: Int): Int {
    val bmp = foto()
    val xs = (cx - lado / 2).toInt().coerceAtLeast(0) until (cx + lado / 2).toInt().coerceAtMost(bmp.width)
    val ys = (cy - lado / 2).toInt().coerceAtLeast(0) until (cy + lado / 2).toInt().coerceAtMost(bmp.height)
    return xs.sumOf { x -> ys.count { y -> bmp.getPixel(x, y) ushr 24 > 0 } }
  }

  private fun pintadosSobreElla() = mascota().let { pintados(centroX(it), lp(it).y + lp(it).height / 2f, lp(it).width) }

  private fun toque(v: View, accion: Int, x: Float, y: Float, desde: Long) {
    val e = MotionEvent.obtain(desde, SystemClock.uptimeMillis(), accion, x, y, 0)
    v.dispatchTouchEvent(e)
    e.recycle()
  }

  /**
   * Arrastra la ventanita [v] desde su centro hasta ([dx], [dy]) más allá, en [ms], y la suelta. Cada
   * evento va en coordenadas de la ventana, que se mueve con lo que lleva, como el dedo de verdad.
   */
  private fun arrastrar(v: View, dx: Float, dy: Float, ms: Long, soltar: Boolean = true) {
    val x0 = lp(v).x + v.width / 2f
    val y0 = lp(v).y + v.height / 2f
    val desde = SystemClock.uptimeMillis()
    toque(v, MotionEvent.ACTION_DOWN, v.width / 2f, v.height / 2f, desde)
    for (i in 1..5) {
      a.correr(ms / 5)
      toque(v, MotionEvent.ACTION_MOVE, x0 + dx * i / 5 - lp(v).x, y0 + dy * i / 5 - lp(v).y, desde)
    }
    if (soltar) toque(v, MotionEvent.ACTION_UP, x0 + dx - lp(v).x, y0 + dy - lp(v).y, desde)
  }

  @Test fun llegaUnaVisitaYSeVa() {
    a.prender()
    val antes = centroX(mascota())
    estado("Cuddled,Tota,0,0,30")
    cuadros(300)
    val escena = escena()
    assertNotNull("la escena se abre sobre la otra app", escena)
    assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp(escena!!).width)
    // Entra desde el borde, se acomoda a su lado y se la ve ahí.
    val entrando = centroX(agarres().single())
    cuadros(1500)
    val amiga = agarres().single()
    val llegada = centroX(amiga)
    assertTrue("entra desde el borde: $entrando -> $llegada", entrando < llegada - 20)
    assertTrue("se pinta donde está su agarre", pintados(llegada, lp(amiga).y + lp(amiga).height / 2f, 20) > 100)
    // Saludan y se abrazan: ella va hacia la amiga, con el cuadro que le presta la escena, y su ventana la sigue.
    cuadros(3000)
    val ahora = centroX(mascota())
    assertTrue("su ventana la sigue: $antes -> $ahora (amiga en $llegada)", abs(ahora - llegada) < abs(antes - llegada) - 15)
    assertNotNull(((mascota().getChildAt(0)) as PetOverlayView).cuadroDeLaEscena)
    // Se terminan las visitas: la escena y los agarres se cierran.
    estado(null)
    a.correr(100)
    assertNull(escena())
    assertTrue(agarres().isEmpty())
  }

  @Test fun tocarAUnaAmiga() {
    a.prender()
    estado("Sniffed,Tota,0,-3,30;Sniffed,Ruco,0,-3,30")
    cuadros(500)
    assertEquals(2, agarres().size)
    val amiga = agarres().minBy { lp(it).x }
    val y0 = lp(amiga).y
    // La lleva el dedo: se pinta donde está el dedo y su ventanita va con ella.
    arrastrar(amiga, 0f, 80f, 400, soltar = false)
    cuadros(300)
    assertEquals(y0 + 80f, lp(amiga).y.toFloat(), 3f)
    // Soltada despacio, vuelve a su lugar.
    toque(amiga, MotionEvent.ACTION_UP, amiga.width / 2f, amiga.height / 2f, SystemClock.uptimeMillis() - 700)
    cuadros(800)
    assertEquals(y0.toFloat(), lp(amiga).y.toFloat(), 3f)
    // Revoleada, sale volando: su ventanita se cierra en el acto y no vuelve.
    arrastrar(amiga, 0f, -150f, 60)
    assertFalse(amiga in agarres())
    cuadros(1000)
    assertEquals(1, agarres().size)
    // Si la escena deja de dibujar, las ventanitas que quedan se cierran solas.
    a.app.getSystemService(WindowManager::class.java)!!.removeView(escena())
    a.correr(50)
    assertEquals(1, agarres().size)
    a.correr(AgarresHuerfanos.SIN_DIBUJO_MS + 700)
    assertTrue(agarres().isEmpty())
  }

  @Test fun juegosSegunLasVisitas() {
    a.prender()
    // Las que ya estaban llegadas (empezaron hace 3 s) arman el juego en el primer cuadro.
    val juegos = mapOf(
      "Chased,Tota,0,-3,30" to "Picadito de arco a arco",
      "Sniffed,Tota,0,-3,30;Sniffed,Ruco,0,-3,30" to "Se pasan la pelota",
      "Sniffed,Tota,0,-3,30;Sniffed,Ruco,0,-3,30;Sniffed,Pima,0,-3,30" to "¡Pádel! 4 jugando",
      "Sniffed,Tota,0,-3,30;Sniffed,Ruco,0,-3,30;Sniffed,Nilo,0,-3,30" to "¡Partido de vóley! 4 jugando",
      "Sniffed,Tota,0,-3,30;Sniffed,Ruco,0,-3,30;Sniffed,Pima,0,-3,30;Sniffed,Nilo,0,-3,30" to "¡Partido de vóley! 5 jugando",
      "Roughhoused,Tota,0,-3,30" to "Se agarraron a las piñas",
    )
    for ((visitas, titulo) in juegos) {
      estado(visitas)
      cuadros(200)
      assertTrue("$visitas: ${textos()}", titulo in textos())
      estado(null)
      a.correr(50)
    }
    // El picadito: pelota, marcador y el grito del gol con la voz de ella (la amiga no tiene voz).
    estado("Chased,Tota,0,-3,30")
    cuadros(500)
    val pelota = PelotaDelJuego.de(Juego.Futbol).cuerpo
    assertTrue("la pelota de fútbol", foto().let { b -> (0 until b.width).sumOf { x -> (0 until b.height).count { y -> b.getPixel(x, y) == pelota } } } > 30)
    assertTrue(OverlayBus.hayPartidoEnEscena)
    var escrito = textos()
    for (i in 0 until 60) {
      if ("¡GOL!" in escrito) break
      cuadros(100)
      escrito = textos()
    }
    assertTrue("$escrito", "¡GOL!" in escrito && ("1 - 0" in escrito || "0 - 1" in escrito))
    assertEquals(1, VozGrabada.frases.size)
  }

  @Test fun peleaYDiscusion() {
    a.prender()
    // Pierde ella: la amiga, armada con la varita de fuego, le deja la marca; las dos gritan.
    estado("Roughhoused,Tota,0,-3,30,Original,Other,Adult,9,0,lomo:varita_fuego")
    cuadros(300)
    assertTrue("Se agarraron a las piñas" in textos())
    val limpia = pintadosSobreElla()
    cuadros(6500)
    assertTrue("la marca del fuego sobre ella", pintadosSobreElla() > limpia + 200)
    assertTrue("gritan las dos: ${VozGrabada.frases.size}", VozGrabada.frases.size >= 4)
    estado(null)
    a.correr(50)
    // Tres que se pican no juegan: discuten con globos.
    estado("Roughhoused,Tota,0,-3,30;Roughhoused,Ruco,0,-3,30")
    val dichos = mutableSetOf<String>()
    repeat(20) { cuadros(100); dichos += textos() }
    assertTrue("$dichos", "#" in dichos)
  }

  @Test fun laQuePierdeLaPeleaSeVa() {
    a.prender()
    // Un toque, o una pulsación larga cuyo menú se cierra, antes de la visita: la escena la empieza
    // donde está su ventana, y su ventana la sigue.
    val dedo = Dedo(a)
    val apretarHastaElMenu = {
      val donde = dedo.en(0.5f, 0.5f)
      dedo.baja(donde)
      a.correr(500)
      assertEquals(1, a.ventanas().filterIsInstance<PetMenuView>().size)
      dedo.sube(donde)
      a.correr(200)
      assertTrue(a.ventanas().filterIsInstance<PetMenuView>().isEmpty())
    }
    for ((antes, amiga) in listOf(::tocarLaMascota to "Tota", apretarHastaElMenu to "Ruco")) {
      antes()
      val m = mascota()
      val x0 = centroX(m)
      // Gana ella: la amiga huye, su ventanita se cierra y no vuelve, aunque su visita siga.
      estado("Roughhoused,$amiga,0,-3,30,Original,Other,Adult,9,1")
      cuadros(300)
      assertEquals(x0, escena()!!.hostX, 1f)
      assertEquals(1, agarres().size)
      var dibujada = 0f to 0f
      val seguir = escena()!!.onAnfitrionaDibujada
      escena()!!.onAnfitrionaDibujada = { x, y -> dibujada = x to y; seguir?.invoke(x, y) }
      // A lo sumo a 26 px (el margen en que sólo se corre el dibujo dentro de la ventana), por toda la pelea.
      repeat(90) {
        cuadros(100, 100)
        val lejos = maxOf(abs(centroX(m) - dibujada.first), abs(lp(m).y + lp(m).height / 2f - dibujada.second))
        assertTrue("$amiga: ventana en ${centroX(m)}, ${lp(m).y}; escena en $dibujada", lejos <= 27f)
      }
      assertTrue(agarres().isEmpty())
      assertNotNull(escena())
      estado(null)
      a.correr(100)
    }
  }

  /** Un toque corto en la mascota, por su ventana. */
  private fun tocarLaMascota() {
    val m = mascota()
    val desde = SystemClock.uptimeMillis()
    toque(m, MotionEvent.ACTION_DOWN, m.width / 2f, m.height / 2f, desde)
    a.correr(60)
    toque(m, MotionEvent.ACTION_UP, m.width / 2f, m.height / 2f, desde)
    a.correr(200)
  }

  @Test fun practicaConTresToques() {
    a.prender()
    estado(null)
    // En un segundo impar la amiga inventada gana su partido (EscenaDePrueba): sólo el aliento se lo da a ella.
    while (SystemClock.uptimeMillis() / 1000 % 2 == 0L || SystemClock.uptimeMillis() % 1000 > 100) a.correr(50)
    repeat(3) { tocarLaMascota() }
    assertNotNull(OverlayBus.practica)
    assertNotNull(escena())
    // Alentada cada segundo, el equipo de casa (ella, a la izquierda del marcador) gana dos a cero.
    val marcadores = mutableSetOf<String>()
    for (i in 0 until 90) {
      cuadros(100)
      if (i % 10 == 0) tocarLaMascota()
      marcadores += textos().filter { " - " in it }
    }
    assertEquals(setOf("0 - 0", "1 - 0", "2 - 0"), marcadores)
  }

  @Test fun sinGanasDeJugar() {
    a.prender()
    // Tres toques que no entran en la ventana de 2,5 s no arman la práctica.
    estado(null)
    repeat(3) { tocarLaMascota(); a.correr(GanasDeJugar.VENTANA_MS / 2 - 200) }
    assertNull(OverlayBus.practica)
    assertNull(escena())
    // Dormida tampoco juega, por rápido que la toquen.
    estado(null, mapOf("mood" to "Sleeping"))
    a.correr(100)
    repeat(3) { tocarLaMascota() }
    assertNull(OverlayBus.practica)
    assertNull(escena())
  }

  @Test fun simularVisita() {
    a.prender()
    OverlayBus.appAlFrente = true
    // Con los valores por omisión: 10 s, una amiga, ella se queda.
    a.call("simularVisita", "Chased", null, null, null)
    cuadros(500)
    assertNotNull("la simulada se ve aunque la app esté al frente", escena())
    assertEquals(1, agarres().size)
    assertEquals(View.VISIBLE, mascota().visibility)
    // Un estado real sin visitas no corta la simulación.
    estado(null)
    cuadros(3000, 100)
    assertTrue("Picadito de arco a arco" in textos())
    cuadros(5500, 100)
    assertEquals(1, agarres().size)
    cuadros(1500, 100)
    assertTrue(agarres().isEmpty())
    a.call("simularVisita", "Sniffed", 3.0, 3, false)
    cuadros(300)
    assertEquals(3, agarres().size)
  }

  @Test fun postal() {
    a.prender()
    // Su propia visita: mientras está afuera no se la ve; al volver queda la postal.
    estado("Cuddled,Tota,1,0,2")
    cuadros(500)
    assertEquals(View.INVISIBLE, mascota().visibility)
    cuadros(1800)
    assertEquals(View.VISIBLE, mascota().visibility)
    val postal = agarres().single()
    assertTrue("Tota" in textos())
    val x0 = lp(postal).x
    // Un tirón corto y la suelta: vuelve a su lugar.
    arrastrar(postal, 30f, 0f, 500)
    cuadros(300)
    assertTrue(postal in agarres())
    cuadros(1000)
    assertEquals(x0.toFloat(), lp(postal).x.toFloat(), 2f)
    // Lejos, se descarta.
    arrastrar(postal, 120f, 0f, 500)
    assertTrue(agarres().isEmpty())
    assertFalse("Tota" in textos())
    // Otra visita propia: la postal que nadie toca se desvanece y su ventanita se cierra.
    estado(null)
    estado("Cuddled,Ruco,1,0,1")
    cuadros(1500)
    assertEquals(1, agarres().size)
    cuadros(((PostalDeVisita.DURACION_S + PostalDeVisita.DESVANECIDO_S) * 1000).toLong())
    assertFalse("Ruco" in textos())
    assertTrue(agarres().isEmpty())
  }

  @Test fun laEscenaNoTapaLaAppYTienePlazo() {
    a.prender()
    // Con la app al frente una visita de verdad no se pinta.
    OverlayBus.appAlFrente = true
    estado("Sniffed,Tota,0,0,4")
    a.correr(100)
    assertNull(escena())
    OverlayBus.appAlFrente = false
    // Tampoco si se sabe que el dueño está usando otra app.
    shadowOf(a.app.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), a.app.packageName, AppOpsManager.MODE_ALLOWED)
    val uso = shadowOf(a.app.getSystemService(UsageStatsManager::class.java))
    uso.addEvent(
      ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.otra.app")
        .setTimeStamp(System.currentTimeMillis() - 1_000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build(),
    )
    estado("Sniffed,Tota,0,0,4")
    a.correr(100)
    assertNull(escena())
    // En la propia app (o el escritorio), se abre; si dejan de llegar noticias, se cierra a los
    // 4 s / velocidad 2 + 12 s de margen.
    uso.addEvent(
      ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(a.app.packageName)
        .setTimeStamp(System.currentTimeMillis() - 1_000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build(),
    )
    a.call("setVelocidad", 2.0)
    estado("Sniffed,Tota,0,0,4")
    a.correr(100)
    assertNotNull(escena())
    a.correr((4_000 / 2 + VisitaVencimiento.MARGEN_S * 1000).toLong() - 300)
    assertNotNull(escena())
    a.correr(400)
    assertNull(escena())
  }
}
