package expo.modules.petoverlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import expo.modules.kotlin.HostEvent
import expo.modules.kotlin.HostPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/** Lo común a las pruebas del módulo: el anfitrión, la pantalla a 60 Hz y el OverlayBus limpio al final. */
abstract class ConElModulo {
  lateinit var a: Anfitrion

  @Before
  fun antes() {
    a = Anfitrion()
    // Los cuadros siguen al reloj y no lo empujan: cada correr(ms) dura exactamente ms.
    ShadowChoreographer.setPaused(true)
    VozGrabada.frases.clear()
  }

  @After
  fun despues() {
    a.apagar()
    busComoNuevo()
  }

  fun mascota(): PetOverlayView = (a.ventanas().first() as FrameLayout).getChildAt(0) as PetOverlayView

  fun eventos(nombre: String): List<HostEvent> = synchronized(a.host.events) { a.host.events.filter { it.name == nombre } }
}

/** Las tareas del módulo "PetOverlay", llamadas como lo hace JavaScript. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VozGrabada::class])
class PetOverlayModuleTest : ConElModulo() {

  @Test
  fun startPrendeLaMascotaYStopLaApaga() {
    val servicio = a.prender()!!
    // Un segundo start reusa la ventana y no vuelve a avisar.
    a.call("start")
    a.entregarComandos()
    a.correr(50)

    assertNotNull(shadowOf(servicio).lastForegroundNotification)
    assertEquals(1, a.ventanas().size)
    assertEquals(true, a.call("isRunning"))
    assertEquals(listOf(mapOf("running" to true)), eventos("onRunningChanged").map { it.body })

    a.call("stop")
    a.entregarComandos()
    a.correr(50)

    assertTrue(a.ventanas().isEmpty())
    assertTrue(shadowOf(servicio).isForegroundStopped)
    assertEquals(false, a.call("isRunning"))
    assertNull(OverlayBus.service)
    assertEquals(mapOf("running" to false), eventos("onRunningChanged").last().body)
  }

  @Test
  fun sinPermisoDeSuperposicionNoHayVentanaNiServicio() {
    a.prender(permiso = false)

    assertTrue(a.ventanas().isEmpty())
    assertNull(OverlayBus.service)
    assertEquals(false, a.call("isRunning"))
    assertTrue(eventos("onRunningChanged").isEmpty())
  }

  @Test
  fun applyStateLlegaALaVistaYGuardaLoQueNoTrae() {
    // Sin servicio, el estado queda para cuando nazca la ventana.
    a.call(
      "applyState",
      mapOf("name" to "Tita", "mood" to "Happy", "species" to "Original", "growthStage" to "Adult",
        "genome" to "{\"sujeto\":\"zorro\"}", "dnaIntensity" to 0.5, "corazonesPacked" to "1,2,3",
        "marcas" to "leve", "activity" to "leyendo", "voiceSeed" to 7),
    )
    a.prender()
    assertEquals("Tita", mascota().visualState.name)
    assertEquals(PetMood.Happy, mascota().visualState.mood)
    assertEquals(PetGrowthStage.Adult, mascota().visualState.growthStage)

    a.call("applyState", mapOf("name" to "Tita", "mood" to "Bored", "energy" to 20))
    a.correr(50)

    val visto = mascota().visualState
    assertEquals(PetMood.Bored, visto.mood)
    assertEquals(20, visto.energy)
    assertEquals("zorro", visto.genoma?.sujeto)
    assertEquals(0.5f, visto.intensidadDelAdn)
    assertEquals(Corazones(1, 2, 3), visto.corazones)
    assertEquals(RunasDeCrianza.Nivel.Leve, visto.marcas)
    assertEquals("leyendo", visto.actividad)
    // La voz sigue con la semilla que ya tenía.
    assertEquals(7, OverlayBus.lastState.voiceSeed)
  }

  @Test
  fun playAnimationPorNombreConYSinDuracion() {
    a.prender()
    a.call("playAnimation", "playing", 300)
    a.correr(50)
    assertEquals(PetAnimation.Playing, mascota().reaccionEnCurso())
    a.correr(300)
    assertNull(mascota().reaccionEnCurso())

    a.call("playAnimation", "Praised", null)
    a.correr(50)
    assertEquals(PetAnimation.Praised, mascota().currentAnimation())

    assertThrows(IllegalArgumentException::class.java) { a.call("playAnimation", "Volar", null) }
  }

  @Test
  fun sonarEnLaAppSuenaSiEstaPrendidoYConUnNombreConocido() {
    a.correr(1000)
    assertEquals(true, a.call("sonarEnLaApp", "moneda"))
    assertTrue(VozGrabada.frases.sumOf { it.size } > 0)

    VozGrabada.frases.clear()
    a.correr(1000)
    assertEquals(false, a.call("sonarEnLaApp", "trompeta"))
    a.call("setSonidoDeLaApp", false)
    assertEquals(false, a.call("sonarEnLaApp", "compra"))
    assertEquals(0, VozGrabada.frases.sumOf { it.size })
  }

  @Test
  fun laVelocidadSeAcotaYAcortaLaVisitaSimulada() {
    assertEquals(2.0, a.call("setVelocidad", 5.0))
    assertEquals(0.1, a.call("setVelocidad", 0.0) as Double, 1e-6)

    a.prender()
    a.call("setVelocidad", 2.0)
    a.call("simularVisita", "Chased", 4.0, 1, false)
    a.correr(50)
    assertEquals(2, a.ventanas().size)
    // A velocidad 2, los 4 s de la visita son 2 s de reloj; después un estado sin visitas la cierra.
    a.correr(2100)
    a.call("applyState", mapOf("mood" to "Happy"))
    a.correr(50)
    assertEquals(1, a.ventanas().size)
  }

  @Test
  fun mostrarOcultarYLaCasa() {
    a.prender()
    val ventana = a.ventanas().single()
    a.call("ocultar")
    a.entregarComandos()
    a.correr(50)
    assertEquals(View.GONE, ventana.visibility)
    a.call("mostrar")
    a.entregarComandos()
    a.correr(50)
    assertEquals(View.VISIBLE, ventana.visibility)

    assertEquals(true, a.call("entrarALaCasa"))
    a.correr(50)
    assertEquals(View.GONE, ventana.visibility)
    a.call("salirDeLaCasa")
    a.correr(50)
    assertEquals(View.VISIBLE, ventana.visibility)

    // La puerta queda a la izquierda: camina hasta su borde derecho en 700 ms y entra.
    val lp = ventana.layoutParams as WindowManager.LayoutParams
    val promesa = a.call("entrarALaCasaCaminando", 0.0, 20.0) as HostPromise
    a.correr(300)
    assertFalse(promesa.settled)
    assertEquals(View.VISIBLE, ventana.visibility)
    // Los 700 ms cuentan desde que el hilo principal corre el pedido, que puede llegar tras el correr(300).
    var pasos = 0
    while (!promesa.settled && pasos++ < 60) a.correr(16)
    assertEquals(true, promesa.value)
    assertEquals(20, lp.x)
    assertEquals(View.GONE, ventana.visibility)
    // Caminaba mirando a la puerta: lo que le queda del paso no la aleja de ella.
    a.correr(300)
    assertTrue("x=${lp.x}", lp.x <= 20)
  }

  @Test
  fun sinServicioLasLlamadasNoFallan() {
    assertEquals(false, a.call("entrarALaCasa"))
    assertNull(a.call("salirDeLaCasa"))
    assertNull(a.call("mostrarMonedas", 3))
    assertNull(a.call("playAnimation", "Praised", 500))
    assertThrows(IllegalArgumentException::class.java) { a.call("playAnimation", "", null) }
    val promesa = a.call("entrarALaCasaCaminando", 0.0, 20.0) as HostPromise
    assertEquals(false, promesa.value)
  }

  @Test
  fun elFondoYElFrenteDeLaApp() {
    a.host.onActivityEntersForeground()
    assertTrue(OverlayBus.appAlFrente)
    a.host.onActivityEntersBackground()
    assertFalse(OverlayBus.appAlFrente)
  }
}

/** Las monedas se ven en los pixeles de la ventana de la mascota. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetOverlayMonedasTest : ConElModulo() {
  /** Las filas con pixeles del dorado de las monedas (#F0BE3E), de arriba abajo. */
  private fun filasDoradas(): List<Int> {
    val v = mascota()
    val foto = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(foto))
    return (0 until foto.height).filter { y ->
      (0 until foto.width).any { x ->
        val c = foto.getPixel(x, y)
        Math.abs((c shr 16 and 0xFF) - 0xF0) < 20 && Math.abs((c shr 8 and 0xFF) - 0xBE) < 25 && (c and 0xFF) < 0x70
      }
    }
  }

  @Test
  fun mostrarMonedasLasHaceSubirDesdeLaMascota() {
    a.prender()
    assertTrue(filasDoradas().isEmpty())

    a.call("mostrarMonedas", 3)
    a.correr(150)
    val primero = filasDoradas()
    a.correr(150)
    val despues = filasDoradas()
    assertTrue(primero.isNotEmpty())
    assertTrue("$primero -> $despues", despues.first() < primero.first())
    a.correr(400)
    assertTrue(filasDoradas().isEmpty())
  }
}
