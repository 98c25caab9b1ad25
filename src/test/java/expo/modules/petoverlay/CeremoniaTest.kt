package expo.modules.petoverlay

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** La ceremonia del ADN ("CeremoniaDelAdnView" del módulo "CeremoniaDelAdn"), como la arma la app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VozGrabada::class])
class CeremoniaTest : ConLasVistas() {

  @Before
  fun antes() = VozGrabada.frases.clear()

  private fun ceremonia(vararg props: Pair<String, Any?>): View {
    val v = a.host.createView(
      "CeremoniaDelAdn", a.app,
      mapOf("species" to "Original", "variant" to "Other", "stage" to "Baby", "mood" to "Happy", "color" to 0xFF7E57C2.toInt(),
        "semilla" to 3, "intensidadHoy" to 1.0, *props),
      "CeremoniaDelAdnView",
    )
    colgar(v, 300, 300)
    return v
  }

  private fun azules(b: Bitmap) = cuantos(b) { Color.blue(it) > 180 && Color.red(it) < 90 && Color.alpha(it) > 100 }

  @Test
  fun laFotoSeHacePolvoHeliceYMascotaYTerminaUnaVez() {
    // La foto: la mitad izquierda azul, la derecha roja.
    val foto = File.createTempFile("foto", ".png").apply { deleteOnExit() }
    val bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
    for (x in 0 until 30) for (y in 0 until 40) bmp.setPixel(x, y, Color.rgb(40, 60, 220))
    foto.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val v = ceremonia("fotoUri" to "file://${foto.path}")

    cuadros(500)
    val laFoto = dibujo(v)
    assertEquals(Color.rgb(40, 60, 220), laFoto.getPixel(100, 150))
    assertEquals(Color.rgb(200, 40, 40), laFoto.getPixel(200, 150))
    // A los 4 s la foto ya es polvo girando en la hélice, con sus colores, esperando el genoma.
    cuadros(3_500)
    val helice = dibujo(v)
    assertTrue(azules(helice) in 200 until azules(laFoto) / 2)
    assertTrue(eventos("onTerminada").isEmpty())

    a.host.setProp("CeremoniaDelAdn", v, "genoma", GENOMA)
    assertTrue(hasta(8_000) { eventos("onTerminada").isNotEmpty() })
    // Revelada: la mascota con su ADN en el medio y nada de polvo.
    val revelada = dibujo(v)
    assertEquals(0, azules(revelada))
    assertTrue(cuantos(revelada) { Color.alpha(it) > 200 } > 3000)
    cuadros(2_000)
    assertEquals(1, eventos("onTerminada").size)
    // Se deshace, se incorpora, se revela: tres sonidos.
    assertEquals(3, VozGrabada.frases.size)
  }

  @Test
  fun conFracasoSeApagaYTerminaIgual() {
    val v = ceremonia("fotoUri" to "/no/existe.png")
    cuadros(4_000)
    // Sin foto legible el polvo es claro, y forma la hélice igual.
    assertTrue(cuantos(dibujo(v)) { Color.alpha(it) > 100 } > 200)
    a.host.setProp("CeremoniaDelAdn", v, "fracaso", true)
    // Un genoma que llega tarde no la salva.
    a.host.setProp("CeremoniaDelAdn", v, "genoma", GENOMA)
    assertTrue(hasta(1_500) { eventos("onTerminada").isNotEmpty() })
    cuadros(2_000)
    assertEquals(1, eventos("onTerminada").size)
    // No aparece la mascota: no queda nada pintado.
    assertEquals(0, cuantos(dibujo(v)) { Color.alpha(it) > 0 })
    // Sólo sonó el polvo al deshacerse.
    assertEquals(1, VozGrabada.frases.size)
  }
}
