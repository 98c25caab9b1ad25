package expo.modules.petoverlay

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioTrack
import android.view.View
import android.widget.FrameLayout
import java.io.File
import java.util.TimeZone
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer

@Implements(AudioTrack::class)
class PistaX : ShadowAudioTrack() {
  @Implementation protected fun native_write_short(d: ShortArray, desde: Int, n: Int, f: Int, b: Boolean): Int { escritas += n; return n }
  companion object { val escritas = java.util.concurrent.CopyOnWriteArrayList<Int>() }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PistaX::class])
class VistasExplorar4Test {
  private val a = Anfitrion()
  private val zona = TimeZone.getDefault()
  init { ShadowChoreographer.setPaused(true) }
  @After fun apagar() { a.apagar(); ShadowChoreographer.setPaused(false); TimeZone.setDefault(zona) }
  private fun poner(v: View, w: Int = 400, h: Int = 500) {
    val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    act.setContentView(FrameLayout(act).apply { addView(v, FrameLayout.LayoutParams(w, h)) })
    cuadros(50)
  }
  private fun cuadros(ms: Long) = repeat((ms / 16).toInt()) { a.correr(16) }
  private fun dibujo(v: View): Bitmap { val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(b)); return b }
  private fun guardar(b: Bitmap, n: String) = File("/tmp/vistas/$n.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
  private fun hora(h: Int) {
    val utc = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(java.util.Calendar.HOUR_OF_DAY)
    var off = (h - utc + 24) % 24; if (off > 14) off -= 24
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off)))
    println("H utc=$utc off=$off local=${Cielo.horaLocal()}")
  }
  private fun hex(b: Bitmap, fx: Float, fy: Float) = Integer.toHexString(b.getPixel((20f + fx * 360f).toInt(), (167.5f + fy * 240f).toInt()))

  @Test fun bocadoYReaccion() {
    val v = a.host.createView("PetOverlay", a.app, mapOf("modo" to "viva", "semillaDeVoz" to 7), "PetHouseView")
    poner(v)
    a.host.setProp("PetOverlay", v, "llamada", "sillon#1")
    cuadros(3000)
    println("E ${a.host.events.map { it.name + it.body }}")
    a.host.setProp("PetOverlay", v, "bocado", "apple#1")
    cuadros(32)
    cuadros(200); guardar(dibujo(v), "casa-bocado")
    cuadros(600); guardar(dibujo(v), "casa-sin-bocado")
    a.host.setProp("PetOverlay", v, "reaccion", "BeingPetted#1")
    println("E pcm=${PistaX.escritas}")
    cuadros(300); guardar(dibujo(v), "casa-reaccion")
  }

  @Test fun cielo() {
    val v = a.host.createView("PetOverlay", a.app, mapOf("modo" to "viva", "ambientePedido" to "cocina"), "PetHouseView")
    poner(v)
    a.host.setProp("PetOverlay", v, "ambientePedido", "cocina")
    hora(12); val dia = dibujo(v); guardar(dia, "casa-dia")
    hora(1); val noche = dibujo(v); guardar(noche, "casa-noche")
    println("H ventana dia=${hex(dia, 0.5f, 0.2f)} noche=${hex(noche, 0.5f, 0.2f)} lampara dia=${hex(dia, 0.8f, 0.3f)} noche=${hex(noche, 0.8f, 0.3f)} fondo=${hex(dia, 0.3f, 0.6f)}")
  }
}
