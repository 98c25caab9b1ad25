package expo.modules.petoverlay

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import expo.modules.kotlin.HostPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/** Lo que comparten las pruebas de las vistas: el host de JavaScript y cómo se ve y se toca una vista. */
abstract class ConLasVistas {
  protected val a = Anfitrion()

  @After
  fun apagarLasVistas() {
    a.apagar()
    ShadowChoreographer.setPaused(false)
  }

  /** Mide y acomoda una vista suelta, como lo haría su padre. */
  protected fun medir(v: View, ancho: Int, alto: Int) {
    v.measure(View.MeasureSpec.makeMeasureSpec(ancho, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(alto, View.MeasureSpec.EXACTLY))
    v.layout(0, 0, ancho, alto)
  }

  /** Lo que muestra la vista ahora: Robolectric no pinta solo, así que se pinta como la pantalla. */
  protected fun dibujo(v: View): Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

  /**
   * Cuelga la vista en la ventana de una actividad, para que corran sus cuadros. El Choreographer
   * queda en pausa: cada vsync llega cuando el reloj lo pasa, sin el lazo que arma un cuadro que se
   * vuelve a pedir.
   */
  protected fun colgar(v: View, ancho: Int, alto: Int) {
    ShadowChoreographer.setPaused(true)
    val actividad = Robolectric.buildActivity(Activity::class.java).setup().get()
    actividad.setContentView(FrameLayout(actividad).apply { addView(v, FrameLayout.LayoutParams(ancho, alto)) })
    cuadros(32)
  }

  /** Deja pasar [ms] de a un cuadro de 16 ms. */
  protected fun cuadros(ms: Long) = repeat((ms / 16).toInt()) { a.correr(16) }

  /** Corre cuadros hasta que se cumpla [listo], [ms] a lo sumo. */
  protected fun hasta(ms: Long, listo: () -> Boolean): Boolean {
    repeat((ms / 16).toInt()) {
      if (listo()) return true
      a.correr(16)
    }
    return listo()
  }

  protected fun eventos(nombre: String) = synchronized(a.host.events) { a.host.events.filter { it.name == nombre }.map { it.body } }

  protected fun cuantos(b: Bitmap, cumple: (Int) -> Boolean): Int {
    var n = 0
    for (x in 0 until b.width) for (y in 0 until b.height) if (cumple(b.getPixel(x, y))) n++
    return n
  }

  companion object {
    const val GENOMA = """{"paleta":{"cuerpo":"#FF9800","panza":"#FFF3E0","detalle":"#5D4037"},"patron":{"tipo":"Rayado","densidad":0.8,"color":"#3E2723","zona":"Todo"}}"""
    const val DIBUJO = """{"nombre":"gorro","slot":"Cabeza","figuras":[{"forma":"Ovalo","puntos":[[-1,-1],[1,1]],"color":"#2E7D32"},{"forma":"Triangulo","puntos":[[-1,0],[1,0],[0,-2]],"color":"cuerpo"}]}"""
  }
}

/** Las vistas nativas y los PNG del módulo "PetOverlay", creados como los crea JavaScript. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VistasTest : ConLasVistas() {
  private fun png(p: Any?): Bitmap {
    val promesa = p as HostPromise
    assertTrue(promesa.settled && !promesa.rejected)
    val bytes = Base64.decode((promesa.value as String).removePrefix("data:image/png;base64,"), Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
  }

  @Test
  fun laVistaPreviaDibujaLaMascotaDeSusPropsYConArmaPega() {
    val v = a.host.createView(
      "PetOverlay", a.app,
      mapOf("species" to "Original", "variant" to "Other", "stage" to "Adult", "mood" to "Happy", "color" to 0xFFFF8A65.toInt(),
        "equipment" to "lomo:espada", "preciados" to """[{"code":"mi_gorro","dibujo":$DIBUJO}]""", "intensidad" to 1.0, "siemprePeleando" to true),
      "PetPreviewView",
    )
    medir(v, 200, 200)
    a.correr(1000)
    val peleando = dibujo(v)
    assertTrue(cuantos(peleando) { Color.alpha(it) > 200 } > 3000)
    // Al segundo no le toca pegar sola: sin siemprePeleando se la ve quieta.
    a.host.setProp("PetOverlay", v, "siemprePeleando", false)
    val quieta = dibujo(v)
    assertFalse(quieta.sameAs(peleando))
    // Un objeto preciado se viste por su código.
    a.host.setProp("PetOverlay", v, "equipment", "lomo:espada,cabeza:mi_gorro")
    assertFalse(dibujo(v).sameAs(quieta))
    // De 3 a 5,5 s de cada ciclo el arma pega sola: igual que siemprePeleando.
    a.correr(3000)
    val sola = dibujo(v)
    a.host.setProp("PetOverlay", v, "siemprePeleando", true)
    assertTrue(sola.sameAs(dibujo(v)))
  }

  @Test
  fun elParqueMuestraElPlanoLasMascotasLaLuzYLaCamara() {
    val props = mapOf("cantidad" to 1, "hora" to 12.0, "zoom" to 1.0, "seguir" to false, "aspecto" to mapOf("species" to "Axolotl", "color" to 0xFFE91E63.toInt()))
    // Parques creados en el mismo instante: iguales salvo por la prop que cambia.
    val parques = listOf(props, props + ("cantidad" to 0), props + ("zoom" to 10.0), props + ("zoom" to 2.0), props + ("seguir" to true)).map {
      a.host.createView("PetOverlay", a.app, it, "ParqueView").also { v -> medir(v, 120, 120) }
    }
    val (con, sin, lejos, cerca, siguiendola) = parques
    fun correr(segundos: Int, vistas: List<View> = parques) = repeat(segundos * 10) { a.correr(100); vistas.forEach { dibujo(it) } }

    correr(1)
    val alMediodia = dibujo(sin)
    // El sendero del plano, al oeste del estanque.
    val sendero = alMediodia.getPixel(12, 60)
    assertTrue(Color.red(sendero) > 200 && Color.blue(sendero) < 140)
    // La mascota camina por el sendero; un zoom fuera de LimitesDeCamara deja la cámara donde estaba.
    assertFalse(dibujo(con).sameAs(alMediodia))
    assertTrue(dibujo(lejos).sameAs(dibujo(con)))
    assertFalse(dibujo(cerca).sameAs(dibujo(con)))
    // Siguiéndola, la cámara se va del centro del parque detrás de ella.
    assertFalse(dibujo(siguiendola).sameAs(dibujo(con)))
    // Se desvía a la cueva y adentro no se la ve; vuelve con lo que encontró.
    correr(5, listOf(con, sin))
    assertTrue(dibujo(con).sameAs(dibujo(sin)))
    correr(9, listOf(con, sin))
    assertFalse(dibujo(con).sameAs(dibujo(sin)))
    // Tres mascotas, otro aspecto: se ve distinto.
    a.host.setProp("PetOverlay", sin, "cantidad", 3)
    a.host.setProp("PetOverlay", sin, "aspecto", mapOf("species" to "CloudPup", "stage" to "Baby"))
    assertFalse(dibujo(sin).sameAs(dibujo(con)))

    // De noche el cielo se oscurece y el fogón, enfocado por la cámara, queda prendido en el centro.
    a.host.setProp("PetOverlay", sin, "hora", 21.0)
    a.host.setProp("PetOverlay", sin, "enfocar", "fogon")
    correr(3, listOf(sin))
    val noche = dibujo(sin)
    val cielo = alMediodia.getPixel(2, 2)
    assertTrue(Color.blue(noche.getPixel(2, 2)) < Color.blue(cielo) / 2)
    val fogon = noche.getPixel(60, 66)
    assertTrue(Color.red(fogon) > 100 && Color.red(fogon) > Color.blue(fogon) + 40)

    // La cancha de fútbol de cerca: el marcador del piso cambia con el gol de los 28 s.
    a.host.setProp("PetOverlay", con, "enfocar", "futbol")
    a.host.setProp("PetOverlay", con, "zoom", 2.5)
    correr(7, listOf(con))
    val unoACero = Bitmap.createBitmap(dibujo(con), 42, 4, 36, 8)
    correr(7, listOf(con))
    val dosACero = Bitmap.createBitmap(dibujo(con), 42, 4, 36, 8)
    assertFalse(unoACero.sameAs(dosACero))
  }

  @Test
  fun losRendersDevuelvenPngsQueSeLeen() {
    val conAdn = png(a.call("renderGenoma", mapOf("species" to "Original", "genoma" to GENOMA, "intensidad" to 1.0, "size" to 96)))
    assertEquals(96, conAdn.width)
    assertTrue(cuantos(conAdn) { Color.alpha(it) > 200 } > 1000)
    val sinAdn = png(a.call("renderGenoma", mapOf("species" to "Original", "size" to 96)))
    assertFalse(conAdn.sameAs(sinAdn))
    // Un genoma ilegible: Genoma.deJson da null y se dibuja sin ADN.
    assertTrue(sinAdn.sameAs(png(a.call("renderGenoma", mapOf("species" to "Original", "genoma" to "{roto", "size" to 96)))))

    val objeto = png(a.call("renderObjeto", DIBUJO, mapOf("size" to 64, "color" to 0xFFD32F2F.toInt())))
    assertEquals(64, objeto.height)
    assertTrue(cuantos(objeto) { Color.green(it) > 100 && Color.red(it) < 80 && Color.alpha(it) > 200 } > 100)
    assertTrue(cuantos(objeto) { Color.red(it) > 180 && Color.green(it) < 90 && Color.alpha(it) > 200 } > 20)
    // Un dibujo que DibujoDeObjeto.deJson no lee resuelve null.
    val ilegible = a.call("renderObjeto", """{"figuras":[]}""", emptyMap<String, Any>()) as HostPromise
    assertTrue(ilegible.settled && !ilegible.rejected)
    assertNull(ilegible.value)
  }
}
