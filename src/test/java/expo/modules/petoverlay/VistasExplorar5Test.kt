package expo.modules.petoverlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VistasExplorar5Test {
  private val a = Anfitrion()
  private fun campo(o: Any, n: String): Any? = o.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(o)

  @Test fun parqueLargo() {
    val v = a.host.createView("PetOverlay", a.app, mapOf("cantidad" to 5, "hora" to 18.9, "seguir" to true), "ParqueView")
    v.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY))
    v.layout(0, 0, 64, 64)
    val c = Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
    val w0 = System.nanoTime()
    for (i in 0..9000) {
      a.correr(100); v.draw(c)
      if (i % 600 == 0) {
        val canchas = campo(v, "canchas") as List<*>
        println("L min=${i / 600} " + canchas.map { e -> e!!.javaClass.getDeclaredMethod("getTexto").invoke(e)?.let { t -> campo(t, "puntos").toString() + "/" + campo(t, "juegos") + "/" + campo(t, "nota") } } + " mascotas=" + (campo(v, "mascotas") as List<*>).map { m -> "%.1f,%.1f,%s".format(campo(m!!, "x"), campo(m, "z"), (campo(m, "paseo") as Paseo?)?.nombre) } + " cam=" + campo(v, "camX") + "," + campo(v, "camZ") + " wall=${(System.nanoTime() - w0) / 1e6}")
      }
      if (i == 300) a.host.setProp("PetOverlay", v, "hora", 0.5)
      if (i == 2000) a.host.setProp("PetOverlay", v, "hora", 2.0)
    }
  }
}
