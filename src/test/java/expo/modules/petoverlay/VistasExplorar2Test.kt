package expo.modules.petoverlay

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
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
class VistasExplorar2Test {
  private val a = Anfitrion()
  init { ShadowChoreographer.setPaused(true) }
  @After fun apagar() { a.apagar(); ShadowChoreographer.setPaused(false) }

  private fun poner(v: View, w: Int = 400, h: Int = 500) {
    val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    act.setContentView(FrameLayout(act).apply { addView(v, FrameLayout.LayoutParams(w, h)) })
    cuadros(50)
  }
  private fun cuadros(ms: Long) = repeat((ms / 16).toInt()) { a.correr(16) }
  private fun campo(o: Any, n: String): Any? = o.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(o)
  private fun estado(v: View) = listOf("x","viajando","objetivo","ambiente").map { it + "=" + campo(v, it).let { x -> if (x is Casa.Ambiente) x.nombre else x } }
  private fun ev() = a.host.events.map { it.name + it.body }
  private fun foto(v: View, n: String) {
    val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(b))
    File("/tmp/vistas/$n.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }
  private fun tocar(v: View, fx: Float, fy: Float) {
    val x = 20f + fx * 400f * 0.9f; val y = 167.5f + fy * 266.67f * 0.9f
    val t = SystemClock.uptimeMillis()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    cuadros(50)
    v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
  }
  private fun deslizar(v: View, dx: Float) {
    val t = SystemClock.uptimeMillis()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 300f, 0))
    for (i in 1..5) { cuadros(16); v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 200f + dx * i / 5, 300f, 0)) }
    v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200f + dx, 300f, 0))
  }

  @Test fun actividad() {
    val w0 = System.nanoTime()
    val v = a.host.createView("PetOverlay", a.app, mapOf("mood" to "Sleeping", "modo" to "viva",
      "actividad" to "bath", "actividadHasta" to (System.currentTimeMillis() + 25_000).toDouble()), "PetHouseView")
    poner(v)
    cuadros(22_000)
    println("A1 ${ev()} ${estado(v)} wall=${(System.nanoTime()-w0)/1e6}")
    foto(v, "casa-ducha")
    a.host.events.clear()
    cuadros(12_000)
    println("A2 ${ev()} ${estado(v)} wall=${(System.nanoTime()-w0)/1e6}")
  }

  @Test fun llamadaYToque() {
    val v = a.host.createView("PetOverlay", a.app, mapOf("modo" to "viva", "semillaDeVoz" to 7), "PetHouseView")
    poner(v)
    tocar(v, 0.8f, 0.5f)
    cuadros(3000)
    println("B1 ${ev()} ${estado(v)}")
    a.host.events.clear()
    a.host.setProp("PetOverlay", v, "llamada", "cama#1")
    cuadros(12_000)
    println("B2 ${ev()} ${estado(v)}")
    foto(v, "casa-cama")
    a.host.events.clear()
    deslizar(v, -200f)
    println("B3a " + listOf("imanHacia","imanDesdeMs","dxArrastre","arrastrando","visible","umbralDeArrastre").map { it + "=" + campo(v, it).let { x -> if (x is Casa.Ambiente) x.nombre else x } } + " up=" + SystemClock.uptimeMillis())
    cuadros(500)
    println("B3b " + listOf("imanHacia","imanDesdeMs","dxArrastre","arrastrando","visible").map { it + "=" + campo(v, it).let { x -> if (x is Casa.Ambiente) x.nombre else x } })
    println("B3 ${ev()}")
    foto(v, "casa-deslizada")
  }

  @Test fun casaEntera() {
    val v = a.host.createView("PetOverlay", a.app, mapOf("modo" to "viva", "casaEntera" to true), "PetHouseView")
    poner(v)
    foto(v, "casa-entera")
    tocar(v, 0.75f, 0.75f)
    cuadros(500)
    println("C1 ${ev()}")
    foto(v, "casa-agrandada")
    a.host.events.clear()
    deslizar(v, 150f)
    cuadros(500)
    println("C2 ${ev()}")
    a.host.events.clear()
    tocar(v, 0.3f, 0.5f)
    cuadros(100)
    println("C3 ${ev()}")
  }
}
