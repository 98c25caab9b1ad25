package expo.modules.petoverlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import kotlin.math.sqrt

/**
 * El bocado elegido en el menú, volando de su burbuja a la boca de la mascota por el
 * [ArcoDelBocado]. Al llegar avisa una vez con [alLlegar].
 */
@SuppressLint("ViewConstructor")
class VueloDeLaComidaView(
  context: Context,
  private val item: PetMenuItem,
  private val fromX: Float,
  private val fromY: Float,
  private val toX: Float,
  private val toY: Float,
  private val radiusPx: Float,
) : View(context) {

  /** Se llama una sola vez, cuando el bocado llega a la boca. */
  var alLlegar: (() -> Unit)? = null

  private val pincel = Paint(Paint.ANTI_ALIAS_FLAG)
  private val path = Path()
  private val rect = RectF()

  /** La distancia en línea recta: da la altura del arco. */
  private val distancia = sqrt((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY))

  /** 0 until attached: the flight starts when the view first reaches the screen. */
  private var desdeMs = 0L
  private var llego = false

  /**
   * Repaints every vsync while it flies. On arrival it stops re-posting and calls alLlegar.
   */
  private val frameCallback = object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      if (llego) return
      if (SystemClock.uptimeMillis() - desdeMs >= ArcoDelBocado.DURACION_MS) {
        llego = true
        alLlegar?.invoke()
        return
      }
      invalidate()
      if (isAttachedToWindow) Choreographer.getInstance().postFrameCallback(this)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (desdeMs == 0L) desdeMs = SystemClock.uptimeMillis()
    Choreographer.getInstance().postFrameCallback(frameCallback)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    Choreographer.getInstance().removeFrameCallback(frameCallback)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (desdeMs == 0L || llego) return
    val u = ((SystemClock.uptimeMillis() - desdeMs).toFloat() / ArcoDelBocado.DURACION_MS).coerceIn(0f, 1f)
    val s = ArcoDelBocado.suavizado(u)

    val x = ArcoDelBocado.x(s, fromX, toX)
    val y = ArcoDelBocado.y(s, fromY, toY, distancia)
    // Starts the size the icon had in its menu bubble (0.62 of the bubble) and shrinks.
    val r = radiusPx * 0.62f * ArcoDelBocado.escala(s)
    val alfa = (255 * ArcoDelBocado.opacidad(s)).toInt().coerceIn(0, 255)

    // drawIcon sets its own colours, so the fade goes through a layer.
    val capa = canvas.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), alfa)
    pincel.style = Paint.Style.FILL
    PetMenu.drawIcon(canvas, item, x, y, r, pincel, path, rect)
    canvas.restoreToCount(capa)
  }
}
