/*
 * Draws a radial action wheel around a bubble centre on one Canvas: a dimmed backdrop, a ring of
 * item bubbles, optional status hearts and a label pill for the highlighted item. Callers set
 * openness, level, the centre, corazones and highlight, and onDraw repaints from these fields. The
 * openness setter always calls invalidate, while level, corazones and highlight call it only when
 * the value changes. Item lists, positions, icons and whether hearts appear all come from PetMenu.
 * The paints, path and rect are reused on every draw, and caminoDelCorazon rebuilds the shared
 * path before dibujarUnCorazon fills, clips and strokes it.
 */
package expo.modules.petoverlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * The whole action wheel, drawn in one Canvas.
 */
@SuppressLint("ViewConstructor")
class PetMenuView(context: Context) : View(context) {

  private val density = resources.displayMetrics.density

  /** 0 = fully collapsed inside the bubble, 1 = fully fanned. */
  var openness = 0f
    set(value) {
      // Out-of-range values are clamped, so 1.3 is stored as 1 and -0.2 as 0.
      field = value.coerceIn(0f, 1f)
      invalidate()
    }

  var level: PetMenuLevel = PetMenuLevel.Root
    set(value) {
      if (field != value) {
        field = value
        invalidate()
      }
    }

  /** The centre of the bubble, in this view's coordinates. */
  var centerX = 0f
  var centerY = 0f

  /** Hunger, energy and mood levels, drawn as hearts. */
  var corazones = Corazones()
    set(value) {
      if (field != value) {
        field = value
        // New status values clear any selected item.
        highlight = PetMenu.NONE
        invalidate()
      }
    }

  var highlight = PetMenu.NONE
    set(value) {
      if (field != value) {
        field = value
        invalidate()
      }
    }

  private val fondo = Paint(Paint.ANTI_ALIAS_FLAG)
  private val burbuja = Paint(Paint.ANTI_ALIAS_FLAG)
  private val icono = Paint(Paint.ANTI_ALIAS_FLAG)
  private val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textAlign = Paint.Align.CENTER
    textSize = 13f * density
    isFakeBoldText = true
  }
  private val path = Path()
  private val rect = RectF()

  val radiusPx: Float
    get() = RADIO_DP * density

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // A fully closed wheel draws nothing, not even the dimmed backdrop.
    if (openness <= 0f) return

    // Dim whatever is behind the wheel.
    fondo.color = Color.argb((110 * openness).toInt(), 8, 10, 16)
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fondo)

    // The ring grows from 55% to 100% of radiusPx as the wheel opens. At openness 0.5 it is 0.775
    // × 92 dp, about 71.3 dp.
    val ring = radiusPx * (0.55f + 0.45f * openness)
    val bubble = BURBUJA_DP * density
    val items = PetMenu.itemsFor(level)

    items.forEachIndexed { index, item ->
      val (dx, dy) = PetMenu.positionOf(index, ring, level)
      val cx = centerX + dx
      val cy = centerY + dy
      // Here highlight is read as an index into the current level's items.
      val lit = index == highlight
      val r = bubble * if (lit) 1.28f else 1f

      // Highlighted, group and plain items each get their own tint.
      val tinted = item.kind == PetMenuItem.Kind.Group
      burbuja.color = when {
        lit -> 0xFF7EC88C.toInt()
        tinted -> 0xE63A4256.toInt()
        else -> 0xE6242938.toInt()
      }
      canvas.drawCircle(cx, cy, r * openness, burbuja)
      if (lit) {
        // This translucent halo is 1.35 times the enlarged bubble and is drawn over it.
        burbuja.color = 0x33FFFFFF
        canvas.drawCircle(cx, cy, r * 1.35f * openness, burbuja)
      }
      icono.color = Color.WHITE
      icono.style = Paint.Style.FILL
      // The icon is drawn at 62% of the bubble radius as currently scaled.
      PetMenu.drawIcon(canvas, item, cx, cy, r * openness * 0.62f, icono, path, rect)
    }

    // Status hearts, only on levels that show them.
    if (PetMenu.muestraElEstado(level)) dibujarLosCorazones(canvas, bubble)

    val sel = highlight
    // This bounds check skips the label when highlight indexes past the current level's item
    // count.
    if (sel != PetMenu.NONE && sel < items.size) {
      val item = items[sel]
      val label = if (item.kind == PetMenuItem.Kind.Group) "${item.label} ▸" else item.label
      // The label sits just below the ring's centre.
      val y = centerY + radiusPx * 0.06f
      burbuja.color = 0xE6121620.toInt()
      // The pill is as wide as the text plus 12 dp on each side. It spans from 15 dp above the
      // text baseline to 7 dp below it.
      val half = texto.measureText(label) / 2f + 12f * density
      rect.set(centerX - half, y - 15f * density, centerX + half, y + 7f * density)
      canvas.drawRoundRect(rect, 10f * density, 10f * density, burbuja)
      canvas.drawText(label, centerX, y, texto)
    }
  }

  /**
   * Three hearts side by side: hunger, energy, mood.
   */
  private fun dibujarLosCorazones(canvas: Canvas, burbuja: Float) {
    val lado = burbuja * 0.52f
    val separacion = lado * 1.72f
    // Heart alpha follows openness, from 0 when closed to 255 when fully open.
    val alfa = (255 * openness).toInt().coerceIn(0, 255)
    val cy = centerY + radiusPx * 0.72f
    val barras = intArrayOf(corazones.hambre, corazones.energia, corazones.animo)
    for (posicion in 0 until 3) {
      // Here posicion - 1 yields offsets -1, 0 and 1, so the middle heart sits under the centre
      // and the other two sit one separacion to each side.
      val cx = centerX + (posicion - 1) * separacion
      dibujarUnCorazon(canvas, cx, cy, lado, barras[posicion], alfa)
    }
  }

  private fun dibujarUnCorazon(
    canvas: Canvas,
    cx: Float,
    cy: Float,
    lado: Float,
    nivel: Int,
    alfa: Int,
  ) {
    caminoDelCorazon(cx, cy, lado)
    icono.style = Paint.Style.FILL
    icono.color = Color.argb((alfa * 0.92f).toInt(), 36, 41, 56)
    canvas.drawPath(path, icono)
    icono.color = Color.argb((alfa * 0.22f).toInt(), 255, 255, 255)
    canvas.drawPath(path, icono)

    // Level fill: clip to the heart, rise a surface from the bottom edge.
    if (nivel > 0) {
      // This height must match alto in caminoDelCorazon, so the fill starts at the heart's bottom
      // point.
      val altura = lado * 1.08f
      val fondoY = cy + altura / 2f
      // The fill rises nivel thirds of the height. For nivel 2 and an altura of 30, the surface
      // sits 20 above fondoY.
      val superficieY = fondoY - altura * (nivel / 3f)
      // Save and restore keep the heart clip from affecting the outline and later drawing.
      canvas.save()
      canvas.clipPath(path)
      icono.color = Color.argb(alfa, 0xFF, 0x6B, 0x81)
      canvas.drawRect(cx - lado, superficieY, cx + lado, fondoY, icono)
      canvas.restore()
    }

    icono.style = Paint.Style.STROKE
    icono.strokeWidth = 1.4f * density
    icono.color = Color.argb((alfa * 0.85f).toInt(), 255, 255, 255)
    canvas.drawPath(path, icono)
    // The style is set back to FILL after the outline stroke.
    icono.style = Paint.Style.FILL
  }

  /** One cubic silhouette; drawn, clipped and stroked with the same path. */
  private fun caminoDelCorazon(centroX: Float, centroY: Float, lado: Float) {
    val alto = lado * 1.08f
    val fondoY = centroY + alto / 2f
    val ancho = lado * 0.62f
    val techo = centroY - alto / 2f
    val muesca = alto * 0.22f
    // Control points above the top edge bulge the curves into two lobes. Both curves meet at the
    // notch, muesca below techo.
    val control = techo - muesca
    path.reset()
    path.moveTo(centroX, fondoY)
    path.cubicTo(centroX - ancho * 2.1f, centroY, centroX - ancho * 1.15f, control, centroX, muesca + techo)
    path.cubicTo(centroX + ancho * 1.15f, control, centroX + ancho * 2.1f, centroY, centroX, fondoY)
    path.close()
  }

  private companion object {
    /** Bubble radius in dp. */
    const val BURBUJA_DP = 25f

    /** Ring radius in dp. */
    const val RADIO_DP = 92f
  }
}
