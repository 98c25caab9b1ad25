package expo.modules.petoverlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

/**
 * El agarrable: un cuadrito invisible que sigue al dedo.
 *
 * Mientras se arrastra avisa dónde está el dedo; al soltar avisa la velocidad
 * del gesto, y un toque sin arrastre avisa el toque.
 *
 * La velocidad sale del velocímetro (VelocityTracker) en píxeles por segundo y
 * se divide por el tamaño de la célula ([tamPx]), así queda la misma sensación
 * a toda resolución.
 */
@SuppressLint("ViewConstructor")
internal class AgarreDeVisitante(
  context: Context,
  private val nombre: String,
  private val tamPx: Float,
  private val onAgarrar: (nombre: String, xEnCasa: Float, yEnCasa: Float) -> Unit,
  private val onSoltar: (nombre: String, vxCeldas: Float, vyCeldas: Float) -> Unit,
  // El toque sin arrastre.
  private val onToque: (nombre: String) -> Unit = {},
) : View(context) {

  /** Dónde está esta ventana en la casa, para pasar coordenadas de casa. */
  var ventanaX = 0f
  var ventanaY = 0f

  private val toque = ViewConfiguration.get(context).scaledTouchSlop
  private var arrancoEn = 0f to 0f
  private var arrastrando = false
  private var tracker: VelocityTracker? = null

  init {
    setBackgroundColor(Color.TRANSPARENT)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Touch points are shifted by the window offset, so every callback gets house coordinates.
    val xCasa = ventanaX + event.x
    val yCasa = ventanaY + event.y
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        arrancoEn = xCasa to yCasa
        arrastrando = false
        // Each gesture gets a fresh tracker, which is recycled on UP or CANCEL.
        tracker = VelocityTracker.obtain()
        tracker?.addMovement(event)
      }
      MotionEvent.ACTION_MOVE -> {
        tracker?.addMovement(event)
        if (!arrastrando) {
          val dx = xCasa - arrancoEn.first
          val dy = yCasa - arrancoEn.second
          // Moves inside the slop radius are consumed without starting a drag. Comparing squares
          // avoids a square root. Once crossed, the drag lasts until the finger lifts.
          if (dx * dx + dy * dy < toque * toque) return true
          arrastrando = true
        }
        onAgarrar(nombre, xCasa, yCasa)
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        var vxCeldas = 0f
        var vyCeldas = 0f
        val vt = tracker
        if (vt != null && arrastrando) {
          vt.addMovement(event)
          // 1000 gives pixels per second. With tamPx 48, a fling of 480 px/s becomes 10 cells per
          // second.
          vt.computeCurrentVelocity(1000)
          vxCeldas = vt.xVelocity / tamPx
          vyCeldas = vt.yVelocity / tamPx
        }
        tracker?.recycle()
        tracker = null
        // A cancel that arrives before any drag is reported as a tap as well.
        if (arrastrando) onSoltar(nombre, vxCeldas, vyCeldas) else onToque(nombre)
        arrastrando = false
      }
      else -> return super.onTouchEvent(event)
    }
    // Returning true keeps the gesture, so the later MOVE and UP events arrive here.
    return true
  }
}
