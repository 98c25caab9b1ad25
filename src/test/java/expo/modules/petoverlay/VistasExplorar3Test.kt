package expo.modules.petoverlay

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VistasExplorar3Test {
  private val a = Anfitrion()
  init { ShadowChoreographer.setPaused(true) }
  @After fun apagar() { a.apagar(); ShadowChoreographer.setPaused(false) }
  private fun campo(o: Any, n: String): Any? = o.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(o)

  private fun medir(v: View, w: Int = 300, h: Int = 300) {
    v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
    v.layout(0, 0, w, h)
  }
  private fun dibujo(v: View): Bitmap { val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(b)); return b }
  private fun guardar(b: Bitmap, n: String) = File("/tmp/vistas/$n.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
  private fun dif(x: Bitmap, y: Bitmap): Int { var n = 0; for (i in 0 until x.width) for (j in 0 until x.height) if (x.getPixel(i, j) != y.getPixel(i, j)) n++; return n }

  @Test fun parque() {
    val w0 = System.nanoTime()
    val props = mapOf("cantidad" to 3, "hora" to 12.0, "zoom" to 1.0, "aspecto" to mapOf("species" to "Axolotl", "color" to 0xFFE91E63.toInt()))
    val v = a.host.createView("PetOverlay", a.app, props, "ParqueView"); medir(v)
    val v0 = a.host.createView("PetOverlay", a.app, props + ("cantidad" to 0), "ParqueView"); medir(v0)
    val vz = a.host.createView("PetOverlay", a.app, props + ("zoom" to 10.0), "ParqueView"); medir(vz)
    for (i in 0..80) {
      a.correr(100)
      val b = dibujo(v); val b0 = dibujo(v0); val bz = dibujo(vz)
      if (i % 10 == 0) println("P t=${i/10.0} dif=${dif(b, b0)} difzoom=${dif(b, bz)} wall=${(System.nanoTime()-w0)/1e6}")
      if (i == 10) guardar(b, "parque-dia")
    }
    a.host.setProp("PetOverlay", v, "hora", 21.0)
    a.host.setProp("PetOverlay", v, "enfocar", "fogon")
    for (i in 0..30) { a.correr(100); dibujo(v) }
    guardar(dibujo(v), "parque-noche-fogon")
    a.host.setProp("PetOverlay", v, "enfocar", "futbol")
    a.host.setProp("PetOverlay", v, "hora", 15.0)
    a.host.setProp("PetOverlay", v, "zoom", 2.5)
    for (i in 0..30) { a.correr(100); dibujo(v) }
    guardar(dibujo(v), "parque-futbol")
  }

  @Test fun ceremonia() {
    val foto = File.createTempFile("foto", ".png")
    val fb = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888); fb.eraseColor(Color.rgb(200, 40, 40))
    for (i in 0 until 30) for (j in 0 until 40) fb.setPixel(i, j, Color.rgb(40, 60, 220))
    foto.outputStream().use { fb.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val v = a.host.createView("CeremoniaDelAdn", a.app, mapOf("fotoUri" to "file://" + foto.path, "species" to "Original", "stage" to "Baby",
      "mood" to "Happy", "semilla" to 3, "color" to 0xFF7E57C2.toInt()), "CeremoniaDelAdnView")
    val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    act.setContentView(FrameLayout(act).apply { addView(v, FrameLayout.LayoutParams(300, 300)) })
    fun cuadros(ms: Long) = repeat((ms / 16).toInt()) { a.correr(16) }
    cuadros(500); guardar(dibujo(v), "cer-foto")
    cuadros(2000); guardar(dibujo(v), "cer-deshace")
    cuadros(2000); guardar(dibujo(v), "cer-helice")
    println("C eventos antes del genoma: ${a.host.events.map { it.name }}")
    a.host.setProp("CeremoniaDelAdn", v, "genoma", """{"paleta":{"cuerpo":"#FF9800"}}""")
    cuadros(1500); guardar(dibujo(v), "cer-viaja")
    cuadros(2500); guardar(dibujo(v), "cer-revela")
    cuadros(3000); guardar(dibujo(v), "cer-fin")
    cuadros(1000)
    println("C eventos: ${a.host.events.map { it.name + it.body }}")
  }
}
