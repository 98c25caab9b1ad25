package expo.modules.petoverlay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** La casa ("PetHouseView" del módulo "PetOverlay"), creada y tocada como lo hace la app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VozGrabada::class])
class CasaTest : ConLasVistas() {
  private val zona = TimeZone.getDefault()

  @Before
  fun antes() = VozGrabada.frases.clear()

  @After
  fun devolverElHuso() = TimeZone.setDefault(zona)

  private fun casa(vararg props: Pair<String, Any?>): View =
    a.host.createView("PetOverlay", a.app, mapOf("species" to "Original", "mood" to "Neutral", *props), "PetHouseView")

  /** Un punto del cuarto (fracciones del ancho y del alto del espacio) en px de una vista de 400 × 500. */
  private fun enPx(fx: Float, fy: Float): Pair<Float, Float> {
    val t = MarcoDeCasita.transformacion(400f, 500f)
    return t.ox + fx * 400f * t.escala to t.oy + fy * MarcoDeCasita.altoDelEspacio(400f) * t.escala
  }

  private fun dedo(v: View, accion: Int, x: Float, y: Float, desde: Long) =
    v.dispatchTouchEvent(MotionEvent.obtain(desde, SystemClock.uptimeMillis(), accion, x, y, 0))

  private fun tocar(v: View, fx: Float, fy: Float) {
    val (x, y) = enPx(fx, fy)
    val t = SystemClock.uptimeMillis()
    dedo(v, MotionEvent.ACTION_DOWN, x, y, t)
    cuadros(48)
    dedo(v, MotionEvent.ACTION_UP, x, y, t)
  }

  private fun deslizar(v: View, dx: Float) {
    val t = SystemClock.uptimeMillis()
    dedo(v, MotionEvent.ACTION_DOWN, 200f, 300f, t)
    for (i in 1..5) {
      cuadros(16)
      dedo(v, MotionEvent.ACTION_MOVE, 200f + dx * i / 5, 300f, t)
    }
    dedo(v, MotionEvent.ACTION_UP, 200f + dx, 300f, t)
  }

  private fun llego(mueble: String) = eventos("onLlego").any { it["mueble"] == mueble }

  private fun dondeEsta() = eventos("onAmbiente").last()["mascota"]

  /** Pone el reloj del teléfono a esa hora local, con un huso horario que la dé. */
  private fun hora(h: Int) {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
    val corrimiento = ((h - utc + 36) % 24) - 12
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", corrimiento)))
  }

  private fun Bitmap.en(fx: Float, fy: Float) = enPx(fx, fy).let { (x, y) -> getPixel(x.toInt(), y.toInt()) }

  /** Un pixel de la foto del cuarto, como la trae la app en sus assets. */
  private fun foto(cuarto: String) = a.app.assets.open("casa/$cuarto.png").use { BitmapFactory.decodeStream(it) }.getPixel(0, 0)

  @Test
  fun enVivoVaAlMuebleQueTocanAlQueLaLlamanYAlDeSuActividadHastaQueVence() {
    val v = casa("modo" to "viva")
    colgar(v, 400, 500)
    assertEquals(mapOf("visible" to "living", "mascota" to "living"), eventos("onAmbiente").single())

    // Se toca la tele del living: avisa el toque y, cuando llega al sillón, que llegó.
    tocar(v, 0.8f, 0.5f)
    assertEquals(listOf(mapOf("mueble" to "tele", "ambiente" to "living")), eventos("onTocar"))
    assertTrue(hasta(5_000) { llego("tele") })

    // La llaman a la cama: cruza la cocina hasta el dormitorio y la cámara la sigue.
    a.host.setProp("PetOverlay", v, "llamada", "cama#1")
    assertTrue(hasta(15_000) { llego("cama") })
    assertEquals(mapOf("mueble" to "cama", "ambiente" to "dormitorio"), eventos("onLlego").last())
    assertTrue(eventos("onAmbiente").map { it["visible"] }.containsAll(listOf("cocina", "dormitorio")))

    // Un baño hasta dentro de una hora: va a la ducha y se queda más que cualquier capricho (18 s).
    a.host.setProp("PetOverlay", v, "actividad", "bath")
    a.host.setProp("PetOverlay", v, "actividadHasta", System.currentTimeMillis() + 3_600_000.0)
    assertTrue(hasta(10_000) { dondeEsta() == "banio" })
    // Pasada a manual y de vuelta a vivo, arranca en el living y el baño la lleva otra vez a la ducha.
    a.host.setProp("PetOverlay", v, "modo", "")
    a.host.setProp("PetOverlay", v, "modo", "viva")
    assertEquals("living", dondeEsta())
    assertTrue(hasta(20_000) { dondeEsta() == "banio" })
    cuadros(25_000)
    assertEquals("banio", dondeEsta())
    // Vencido el baño, con sueño se va a la cama.
    a.host.setProp("PetOverlay", v, "mood", "Sleeping")
    a.host.setProp("PetOverlay", v, "actividadHasta", System.currentTimeMillis() - 1.0)
    assertTrue(hasta(6_000) { dondeEsta() == "dormitorio" })
  }

  @Test
  fun elCuartoSeVeConElCieloYLaLamparaDeLaHora() {
    // Ella queda en el living; la cámara mira la cocina.
    val v = casa("modo" to "viva", "ambientePedido" to "cocina")
    medir(v, 400, 500)
    assertEquals("cocina", eventos("onAmbiente").last()["visible"])
    hora(12)
    val dia = dibujo(v)
    hora(1)
    val noche = dibujo(v)
    a.host.setProp("PetOverlay", v, "actividad", "sleep")
    val durmiendo = dibujo(v)

    // El fondo es la foto de la cocina.
    val cocina = foto("cocina")
    assertEquals(cocina, dia.en(0.3f, 0.6f))
    // La ventana: celeste de día, azul noche de noche.
    assertTrue(Color.blue(dia.en(0.5f, 0.2f)) > 220)
    assertTrue(Color.blue(noche.en(0.5f, 0.2f)) < 90)
    // La lámpara se prende de noche, salvo si duerme.
    assertEquals(cocina, dia.en(0.8f, 0.3f))
    assertTrue(Color.red(noche.en(0.8f, 0.3f)) > 0xC0)
    assertEquals(cocina, durmiendo.en(0.8f, 0.3f))
  }

  @Test
  fun laCasaEnteraAgrandaElCuartoTocadoYElDedoPasaDeCuarto() {
    val v = casa("modo" to "viva", "casaEntera" to true)
    colgar(v, 400, 500)
    // Los cuatro cuartos a la vez, cada uno con su foto.
    val entera = dibujo(v)
    assertEquals(
      listOf("living", "cocina", "dormitorio", "banio").map { foto(it) },
      listOf(0.05f to 0.05f, 0.55f to 0.05f, 0.05f to 0.55f, 0.55f to 0.55f).map { (x, y) -> entera.en(x, y) },
    )
    // Se toca el baño: se agranda y ocupa la casa.
    tocar(v, 0.75f, 0.75f)
    cuadros(400)
    assertEquals("banio", eventos("onAmbiente").last()["visible"])
    assertEquals(foto("banio"), dibujo(v).en(0.05f, 0.05f))
    // Deslizar hacia la derecha trae el cuarto anterior; en él se toca la cama.
    deslizar(v, 150f)
    assertEquals("dormitorio", eventos("onAmbiente").last()["visible"])
    cuadros(400)
    tocar(v, 0.6f, 0.75f)
    assertEquals(mapOf("mueble" to "cama", "ambiente" to "dormitorio"), eventos("onTocar").last())

    // En un solo cuarto, el dedo arrastra la cámara al vecino y, al asentarse, se avisa.
    a.host.setProp("PetOverlay", v, "casaEntera", false)
    a.host.setProp("PetOverlay", v, "ambientePedido", "living")
    deslizar(v, -200f)
    cuadros(300)
    dibujo(v)
    assertEquals("cocina", eventos("onAmbiente").last()["visible"])
  }

  @Test
  fun elBocadoLeVuelaYLaReaccionSuenaConSuVoz() {
    val v = casa("modo" to "viva", "semillaDeVoz" to 7)
    colgar(v, 400, 500)
    a.host.setProp("PetOverlay", v, "llamada", "sillon#1")
    assertTrue(hasta(5_000) { llego("sillon") })
    cuadros(1_500)

    fun manzana() = cuantos(dibujo(v)) { Color.red(it) > 200 && Color.green(it) < 90 && Color.blue(it) < 90 }
    a.host.setProp("PetOverlay", v, "bocado", "apple#1")
    cuadros(240)
    assertTrue(manzana() > 50)
    cuadros(400)
    assertEquals(0, manzana())
    // El mismo pedido otra vez, o una comida que no existe, no vuelan.
    a.host.setProp("PetOverlay", v, "bocado", "apple#1")
    a.host.setProp("PetOverlay", v, "bocado", "pizza#2")
    cuadros(240)
    assertEquals(0, manzana())

    val quieta = dibujo(v)
    a.host.setProp("PetOverlay", v, "reaccion", "BeingPetted#1")
    assertEquals(1, VozGrabada.frases.size)
    assertTrue(VozGrabada.frases[0].size > 1000)
    assertFalse(dibujo(v).sameAs(quieta))
    // Repetida no vuelve a sonar.
    a.host.setProp("PetOverlay", v, "reaccion", "BeingPetted#1")
    assertEquals(1, VozGrabada.frases.size)
  }
}
