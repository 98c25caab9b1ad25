package expo.modules.petoverlay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Base64
import android.view.View
import expo.modules.kotlin.HostPromise
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VistasExplorarTest {
  private val a = Anfitrion()
  @After fun apagar() = a.apagar()

  private fun foto(v: View, nombre: String, w: Int = 400, h: Int = 400): Bitmap {
    v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
    v.layout(0, 0, w, h)
    val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(b))
    File("/tmp/vistas/$nombre.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return b
  }

  @Test fun preview() {
    val v = a.host.createView("PetOverlay", a.app, mapOf("species" to "Original", "stage" to "Adult", "mood" to "Happy",
      "color" to 0xFFFF8A65.toInt(), "equipment" to "lomo:espada", "siemprePeleando" to true), "PetPreviewView")
    val b1 = foto(v, "preview-pelea")
    a.host.setProp("PetOverlay", v, "siemprePeleando", false)
    val b2 = foto(v, "preview-quieta")
    println("iguales=${b1.sameAs(b2)}")
  }

  @Test fun render() {
    val p = a.call("renderGenoma", mapOf("species" to "Original", "size" to 128, "genoma" to "{}")) as HostPromise
    println("settled=${p.settled} rej=${p.code} ${p.message} v=${(p.value as? String)?.take(60)}")
    val s = p.value as String
    val bytes = Base64.decode(s.substringAfter(","), Base64.DEFAULT)
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    println("bmp=${bmp?.width}x${bmp?.height}")
    File("/tmp/vistas/genoma.png").writeBytes(bytes)
    val q = a.call("renderObjeto", """{"figuras":[{"tipo":"circulo","x":0,"y":0,"r":1}]}""", mapOf("size" to 64)) as HostPromise
    println("obj settled=${q.settled} rej=${q.code} ${q.message} v=${(q.value as? String)?.take(60)}")
    val r = a.call("renderObjeto", "nada", mapOf("size" to 64)) as HostPromise
    println("objmal settled=${r.settled} rej=${r.code} v=${r.value}")
    val g = a.call("renderGenoma", mapOf("genoma" to "no es json")) as HostPromise
    println("genmal settled=${g.settled} rej=${g.code} v=${(g.value as? String)?.take(40)}")
  }
}
