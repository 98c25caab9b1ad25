/*
 * Builds a two-level radial pet menu: a root with two group entries, each opening a list of food
 * or interaction items. A caller picks a level, gets its list from itemsFor, places icons with
 * positionOf, and maps a touch to an index with hitTest. Both positionOf and hitTest center item i
 * at 360/n·i degrees clockwise from the top, so an icon drawn at positionOf(i) is hit as i.
 * levelFor turns a chosen group into the next level. corazonMasLleno returns updated Corazones for
 * a chosen item, and drawIcon paints each glyph by id.
 */
package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object PetMenu {
  /**
   * List order sets hitTest indices: with two items, index 0 covers the upper half and index 1 the
   * lower half.
   */
  val root = listOf(
    PetMenuItem("group-food", "Comida", PetMenuItem.Kind.Group),
    PetMenuItem("group-action", "Interactuar", PetMenuItem.Kind.Group)
  )

  /**
   * Five items give 72-degree sectors, taken clockwise from the top in this order.
   */
  val foods = listOf(
    PetMenuItem("meat", "Carne", PetMenuItem.Kind.Food),
    PetMenuItem("fish", "Pescado", PetMenuItem.Kind.Food),
    PetMenuItem("vegetables", "Verduras", PetMenuItem.Kind.Food),
    PetMenuItem("apple", "Manzana", PetMenuItem.Kind.Food),
    PetMenuItem("cookie", "Galletita", PetMenuItem.Kind.Food)
  )

  /**
   * Four items give 90-degree sectors, so "pet" is at the top, "play" right, "praise" bottom and
   * "correct" left.
   */
  val actions = listOf(
    PetMenuItem("pet", "Acariciar", PetMenuItem.Kind.Action),
    PetMenuItem("play", "Jugar", PetMenuItem.Kind.Action),
    PetMenuItem("praise", "Premiar", PetMenuItem.Kind.Action),
    PetMenuItem("correct", "Retar", PetMenuItem.Kind.Action)
  )

  fun itemsFor(level: PetMenuLevel): List<PetMenuItem> =
    when (level) {
      PetMenuLevel.Root -> root
      PetMenuLevel.Food -> foods
      PetMenuLevel.Action -> actions
    }

  /**
   * Only the two group ids lead to a submenu; any other id returns null.
   */
  fun levelFor(item: PetMenuItem): PetMenuLevel? =
    when (item.id) {
      "group-food" -> PetMenuLevel.Food
      "group-action" -> PetMenuLevel.Action
      else -> null
    }

  /** El estado solo se muestra en el menú raíz. */
  fun muestraElEstado(level: PetMenuLevel): Boolean =
    level == PetMenuLevel.Root

  /**
   * Pet, play and praise raise animo by one, capped at 3; correct returns c unchanged; any other
   * id falls to the else branch and raises hambre by one, capped at 3. For example, animo 3 plus
   * "play" stays 3.
   */
  fun corazonMasLleno(c: Corazones, item: PetMenuItem): Corazones =
    when (item.id) {
      "pet", "play", "praise" -> c.copy(animo = (c.animo + 1).coerceAtMost(3))
      "correct" -> c
      else -> c.copy(hambre = (c.hambre + 1).coerceAtMost(3)) // todas las comidas
    }

  // Devuelve el índice del ítem bajo el dedo, o NONE.
  // Centro muerto = no ejecuta (cancela); fuera del 2.1*radioPx = cancela.
  // Ángulo 0 = arriba, sentido horario.
  const val NONE = -1
  /**
   * dx and dy are the finger's offset from the menu center in screen pixels, with y growing
   * downward. With radioPx 100, distances under 42 or over 210 return NONE.
   */
  fun hitTest(dx: Float, dy: Float, radioPx: Float, level: PetMenuLevel = PetMenuLevel.Root): Int {
    val items = itemsFor(level)
    val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
    if (dist < radioPx * 0.42f) return NONE
    if (dist > radioPx * 2.1f) return NONE
    // Passing dx as the y argument and -dy as the x argument measures the angle from the upward
    // axis, turning toward +x.
    val ang = Math.toDegrees(atan2(dx.toDouble(), (-dy).toDouble())).toFloat() // 0 arriba, horario
    // atan2 yields -180..180, so negative angles are shifted into 0..360.
    val a = if (ang < 0) ang + 360f else ang
    val step = 360f / items.size
    // Adding half a step centers each sector on its item, and the modulo folds the last
    // half-sector back to 0. With five foods (step 72), a = 350 gives 386 / 72 = 5.36, which
    // truncates to 5, and 5 % 5 = 0.
    return (((a + step / 2f) / step)).toInt() % items.size
  }

  /**
   * Returns the icon's offset from the menu center, using the same angles as hitTest.
   */
  fun positionOf(indice: Int, radioPx: Float, level: PetMenuLevel = PetMenuLevel.Root): Pair<Float, Float> {
    val items = itemsFor(level)
    // Because screen y grows downward, -90 degrees gives (0, -radioPx), which is straight up. For
    // foods, index 1 is at -18 degrees, giving about (0.95, -0.31) times radioPx.
    val ang = Math.toRadians(360.0 / items.size * indice - 90.0) // -90 = arriba
    return Pair((cos(ang) * radioPx).toFloat(), (sin(ang) * radioPx).toFloat())
  }

  /**
   * Dibuja el glifo vectorial del ítem centrado en (cx, cy), acotado a un radio `r`.
   */
  fun drawIcon(
    canvas: Canvas,
    item: PetMenuItem,
    cx: Float,
    cy: Float,
    r: Float,
    paint: Paint,
    path: Path,
    rect: RectF
  ) {
    // The shared paint, path and rect are overwritten. After each branch, paint keeps the last
    // color set, and every stroke branch resets the style to FILL.
    when (item.id) {
      // ── Comidas ───────────────────
      "meat" -> {
        paint.color = 0xFFB4614A.toInt()                 // carne roja-rosada
        rect.set(cx - 0.62f * r, cy - 0.52f * r, cx + 0.30f * r, cy + 0.58f * r)
        // The canvas stays rotated by -20 degrees about the center through the bone drawing, until
        // restore.
        canvas.save(); canvas.rotate(-20f, cx, cy); canvas.drawOval(rect, paint)
        paint.color = 0xFFF0E2D0.toInt()                 // hueso
        path.reset()
        path.moveTo(cx + 0.18f * r, cy + 0.18f * r); path.lineTo(cx + 0.62f * r, cy + 0.60f * r)
        // The knob is drawn before the shaft, so the stroked shaft overlaps it.
        canvas.drawCircle(cx + 0.66f * r, cy + 0.62f * r, 0.17f * r, paint)
        // The stroke width is saved before drawing the stroked shaft and put back afterwards.
        val sw = paint.strokeWidth; paint.style = Paint.Style.STROKE; paint.strokeWidth = r * 0.20f
        canvas.drawPath(path, paint); paint.style = Paint.Style.FILL; paint.strokeWidth = sw
        canvas.restore()
      }
      "fish" -> {
        paint.color = 0xFF7FB6D9.toInt()                 // pescado
        path.reset()
        // The body runs from the left tip to the tail joint along an upper curve and back along a
        // lower curve.
        path.moveTo(cx - 0.70f * r, cy)                  // morro (izquierda)
        path.quadTo(cx - 0.10f * r, cy - 0.62f * r, cx + 0.36f * r, cy)
        path.quadTo(cx - 0.10f * r, cy + 0.62f * r, cx - 0.70f * r, cy)
        path.close(); canvas.drawPath(path, paint)
        path.reset()
        path.moveTo(cx + 0.34f * r, cy)
        // The tail is a triangle starting just inside the body's right end.
        path.lineTo(cx + 0.74f * r, cy - 0.36f * r); path.lineTo(cx + 0.74f * r, cy + 0.36f * r); path.close()
        canvas.drawPath(path, paint)
        paint.color = 0xFF23303B.toInt()
        canvas.drawCircle(cx - 0.40f * r, cy - 0.08f * r, r * 0.09f, paint) // ojo
      }
      "apple" -> {
        paint.color = 0xFFD7594F.toInt()                 // manzana
        // Two overlapping circles form the top lobes, and the oval below fills out the lower body.
        canvas.drawCircle(cx - 0.24f * r, cy + 0.10f * r, 0.46f * r, paint) // dos lóbulos
        canvas.drawCircle(cx + 0.24f * r, cy + 0.10f * r, 0.46f * r, paint)
        rect.set(cx - 0.62f * r, cy - 0.16f * r, cx + 0.62f * r, cy + 0.66f * r)
        canvas.drawOval(rect, paint)
        paint.color = 0xFF6B4A32.toInt()                 // tallo
        val sw = paint.strokeWidth; paint.style = Paint.Style.STROKE; paint.strokeWidth = r * 0.12f
        // The stem is a stroked curve that rises from the top of the apple.
        path.reset(); path.moveTo(cx, cy - 0.30f * r); path.quadTo(cx + 0.06f * r, cy - 0.62f * r, cx + 0.02f * r, cy - 0.76f * r)
        canvas.drawPath(path, paint); paint.style = Paint.Style.FILL; paint.strokeWidth = sw
        paint.color = 0xFF6FBF73.toInt()                 // hojita
        rect.set(cx + 0.02f * r, cy - 0.80f * r, cx + 0.56f * r, cy - 0.44f * r)
        canvas.drawOval(rect, paint)
      }
      "vegetables" -> {
        paint.color = 0xFF5FA86B.toInt()                 // brócoli
        // Three circles form the crown, and the rounded stem rect below overlaps them.
        canvas.drawCircle(cx - 0.34f * r, cy - 0.18f * r, 0.34f * r, paint)
        canvas.drawCircle(cx + 0.34f * r, cy - 0.18f * r, 0.34f * r, paint)
        canvas.drawCircle(cx, cy - 0.44f * r, 0.36f * r, paint)
        paint.color = 0xFF8FCF88.toInt()                 // tallo
        rect.set(cx - 0.20f * r, cy + 0.04f * r, cx + 0.20f * r, cy + 0.72f * r)
        canvas.drawRoundRect(rect, r * 0.16f, r * 0.16f, paint)
      }
      "cookie" -> {
        paint.color = 0xFFD9A85F.toInt()                 // galletita
        canvas.drawCircle(cx, cy, 0.66f * r, paint)
        paint.color = 0xFF4A3222.toInt()                 // chips
        // Each pair is an offset in units of r from the cookie center.
        val chips = arrayOf(-0.30f to -0.22f, 0.26f to -0.30f, 0.06f to 0.10f, -0.24f to 0.30f, 0.34f to 0.22f)
        for ((ax, ay) in chips) canvas.drawCircle(cx + ax * r, cy + ay * r, 0.11f * r, paint)
      }
      // ── Acciones ─────────────────
      "pet" -> {
        paint.color = 0xFFE8C49A.toInt()                 // palma
        rect.set(cx - 0.44f * r, cy - 0.10f * r, cx + 0.44f * r, cy + 0.66f * r)
        canvas.drawRoundRect(rect, 0.26f * r, 0.26f * r, paint)
        for (i in 0 until 4) {                           // 4 dedos
          // Finger centers fall at -0.33r, -0.11r, 0.11r and 0.33r from cx.
          val fx = cx - 0.33f * r + i * 0.22f * r
          // The top edge drops by 0.06r·|i-1.5|: 0.09r for the outer fingers and 0.03r for the
          // middle two, so the middle fingers are tallest.
          rect.set(fx - 0.09f * r, cy - 0.62f * r + 0.06f * r * Math.abs(i - 1.5f), fx + 0.09f * r, cy + 0.10f * r)
          canvas.drawRoundRect(rect, 0.09f * r, 0.09f * r, paint)
        }
      }
      "play" -> {
        paint.color = 0xFFE2705F.toInt()                 // pelota
        canvas.drawCircle(cx, cy, 0.62f * r, paint)
        paint.color = 0xFFF6E6D8.toInt()                 // costura
        val sw = paint.strokeWidth; paint.style = Paint.Style.STROKE; paint.strokeWidth = 0.14f * r
        path.reset(); path.moveTo(cx - 0.58f * r, cy - 0.20f * r); path.quadTo(cx, cy + 0.28f * r, cx + 0.58f * r, cy - 0.20f * r)
        canvas.drawPath(path, paint); paint.style = Paint.Style.FILL; paint.strokeWidth = sw
      }
      "praise" -> {
        paint.color = 0xFFFFD86B.toInt()                 // premiar: estrella
        path.reset()
        // The ten vertices sit 36 degrees apart, starting at the top and alternating between outer
        // radius 0.72r and inner radius 0.30r, which gives a five-point star.
        for (i in 0 until 10) {
          val rr = if (i % 2 == 0) 0.72f * r else 0.30f * r
          val ang = Math.toRadians((i * 36.0) - 90.0)
          val px = cx + (cos(ang) * rr).toFloat(); val py = cy + (Math.sin(ang) * rr).toFloat()
          if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close(); canvas.drawPath(path, paint)
      }
      "correct" -> {
        paint.color = 0xFFE8C49A.toInt()                 // mano con el índice levantado
        rect.set(cx - 0.34f * r, cy + 0.02f * r, cx + 0.34f * r, cy + 0.62f * r)
        canvas.drawRoundRect(rect, 0.20f * r, 0.20f * r, paint)
        // The tall narrow rect over the palm stands for the raised index finger.
        rect.set(cx - 0.15f * r, cy - 0.70f * r, cx + 0.15f * r, cy + 0.14f * r)
        canvas.drawRoundRect(rect, 0.15f * r, 0.15f * r, paint)
      }
      // ítems-grupo del menú raíz
      "group-food" -> {
        paint.color = 0xFFD9A85F.toInt()                 // cuenco
        // The kibble is drawn first, so the bowl body (top edge at cy - 0.06r) and the rim then
        // cover its lower part.
        canvas.drawCircle(cx - 0.26f * r, cy - 0.10f * r, 0.26f * r, paint) // kibble
        canvas.drawCircle(cx + 0.24f * r, cy - 0.14f * r, 0.22f * r, paint)
        paint.color = 0xFF8FA6C4.toInt()
        path.reset()
        path.moveTo(cx - 0.78f * r, cy - 0.06f * r); path.lineTo(cx + 0.78f * r, cy - 0.06f * r)
        path.lineTo(cx + 0.52f * r, cy + 0.66f * r); path.lineTo(cx - 0.52f * r, cy + 0.66f * r); path.close()
        canvas.drawPath(path, paint)
        paint.color = 0xFFB9CBE2.toInt()
        rect.set(cx - 0.86f * r, cy - 0.22f * r, cx + 0.86f * r, cy + 0.06f * r)
        canvas.drawRoundRect(rect, 0.14f * r, 0.14f * r, paint)
      }
      "group-action" -> {
        paint.color = 0xFFE8C49A.toInt()                 // pata + corazón
        canvas.drawCircle(cx, cy + 0.24f * r, 0.42f * r, paint)
        // The toes sit at x offsets -0.38r, 0 and 0.38r. The outer toes are 0.12r lower than the
        // middle one.
        for (i in 0 until 3) canvas.drawCircle(cx + (i - 1) * r * 0.38f, cy - 0.34f * r + Math.abs(i - 1) * r * 0.12f, 0.19f * r, paint)
        paint.color = 0xFFE86A7C.toInt()
        // Two circles of radius about 0.149r, 0.24r apart, form the top of the heart.
        canvas.drawCircle(cx + 0.44f * r - 0.12f * r, cy - 0.40f * r, 0.24f * r * 0.62f, paint)
        canvas.drawCircle(cx + 0.44f * r + 0.12f * r, cy - 0.40f * r, 0.24f * r * 0.62f, paint)
      }
      else -> { paint.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(cx, cy, 0.5f * r, paint) }
    }
  }
}
