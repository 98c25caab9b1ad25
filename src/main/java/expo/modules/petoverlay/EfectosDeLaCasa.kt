/*
 * Draws animated overlay effects for a house scene onto an Android Canvas: falling drops and
 * steam, rising bubbles, a fridge glow, a window sky, lamp glow, glass, a blanket, hearts, z's and
 * a swirl. Every method draws with a small set of Paint and Path objects held by this singleton,
 * changing alpha, color or stroke width before each draw and usually setting alpha back to 255
 * afterwards. Because that state is shared, a method can leave a color or stroke width changed for
 * the next caller, and concurrent calls would interfere. Animated items take a phase from (t *
 * speed + offset) % 1f, so each one loops over [0, 1) as t grows.
 */
package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.min
import kotlin.math.sin

/**
 * Efectos que se dibujan sobre la casa: la ducha con sus gotas, las burbujas,
 * las luces, la ventana, el vidrio, la manta, corazones, zetas y remolino.
 * Las medidas escalan con u.
 */
object EfectosDeLaCasa {
  /**
   * Drop color; ducha overwrites its alpha for every drop.
   */
  private val gota = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFAF_D8F0.toInt() }
  private val vapor = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF_FFFF.toInt() }
  private val burbuja = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF_FFFF.toInt() }
  private val brilloDeBurbuja = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF_FFFF.toInt() }
  private val contornoDeBurbuja = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; color = 0xFF8C_D3E8.toInt()
  }
  private val luz = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF_C23D.toInt() }
  private val pantalla = Paint(Paint.ANTI_ALIAS_FLAG)
  private val figura = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Glow color for lampara, whose alpha pulses per call.
   */
  private val lampara = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF_D86B.toInt() }

  private val sombra = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(120, 20, 20, 40) }
  /**
   * Bold text paint for zetas; its text size is set per letter.
   */
  private val z = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2B_2B3A.toInt(); isFakeBoldText = true }
  /**
   * Reused window outline: ventana resets it on each call, and both the sky and the crossbars clip
   * to it.
   */
  private val formaDeVentana = Path()
  /**
   * Stroke paint whose color, alpha and width are set by whichever method uses it.
   */
  private val trazoFino = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  /**
   * Reused blanket outline, rebuilt on every manta call.
   */
  private val perfilDeLaManta = Path()

  /** Ducha: gotas cayendo y un poco de vapor. */
  fun ducha(canvas: Canvas, florX: Float, florY: Float, pisoY: Float, u: Float, t: Float) {
    // Fall height from the shower head to the floor; a zero or negative height draws nothing.
    val alto = pisoY - florY
    if (alto <= 0f) return
    // Gotas que caen en loop, escalonadas (14 hileras de 3 caídas cada una).
    repeat(14) { i ->
      val xGota = florX + (i - 6.5f) * 1.7f * u
      // The 14 columns sit at offsets (i - 6.5) * 1.7u, from -11.05u to +11.05u around florX. Each
      // column has three drops whose phases differ by 0.33, so they stay about a third of the fall
      // apart.
      repeat(3) { r ->
        val fase = (t * 1.35f + i * 0.13f + r * 0.33f) % 1f
        // Drops fade as they fall: alpha 200 at the head, 150 halfway, and close to 100 at the
        // floor.
        gota.alpha = (200 * (1f - fase * 0.5f)).toInt()
        canvas.drawCircle(xGota, florY + fase * alto, 1.1f * u, gota)
      }
    }
    gota.alpha = 255
    // Vapor que sube desde el piso y se desvanece.
    repeat(6) { i ->
      val fase = (t * 0.35f + i * 0.17f) % 1f
      // Six puffs are spaced 5u apart, from -12.5u to +12.5u, plus a 2u sine sway.
      val x = florX + (i - 2.5f) * 5f * u + sin(t * 1.3f + i) * 2f * u
      // Steam rises only 55% of the fall height before its phase wraps.
      val y = pisoY - fase * alto * 0.55f
      // Each puff grows from 5u to 13u while its alpha drops from 70 to 0; the oval is squashed to
      // 0.6 of its width.
      val radio = (5f + fase * 8f) * u
      vapor.alpha = ((1f - fase) * 70).toInt()
      canvas.drawOval(
        RectF(x - radio, y - radio * 0.6f, x + radio, y + radio * 0.6f),
        vapor,
      )
    }
    vapor.alpha = 255
  }

  /** Burbujas: suben alrededor de (cx, cy) y se desvanecen. */
  fun burbujas(canvas: Canvas, cx: Float, cy: Float, radio: Float, u: Float, t: Float) {
    // Nine bubbles, each 0.11 of a cycle behind the previous one.
    repeat(9) { i ->
      val fase = (t * 0.5f + i * 0.11f) % 1f
      // Sway amplitude factor is 0.5 + (i*7 % 5) * 0.1, which cycles through 0.5, 0.7, 0.9, 0.6,
      // 0.8; for example, i = 2 gives 14 % 5 = 4, so 0.9.
      val x = cx + sin(i * 0.7f + t * 0.4f) * radio * (0.5f + (i * 7 % 5) * 0.1f)
      // A bubble starts 0.6 radio below cy and ends 1.0 radio above it.
      val y = cy + radio * 0.6f - fase * radio * 1.6f
      // Three base sizes by i % 3 (2.2u, 3.6u, 5.0u), shrinking to 70% by the end of the rise.
      val r = (2.2f + (i % 3) * 1.4f) * u * (1f - fase * 0.3f)
      // At most 0.9, so the fill peaks at alpha 99, the outline at 144 and the highlight at 180.
      val alpha = (1f - fase) * 0.9f
      burbuja.alpha = (alpha * 110).toInt()
      contornoDeBurbuja.alpha = (alpha * 160).toInt()
      contornoDeBurbuja.strokeWidth = 0.6f * u
      brilloDeBurbuja.alpha = (alpha * 200).toInt()
      canvas.drawCircle(x, y, r, burbuja)
      canvas.drawCircle(x, y, r, contornoDeBurbuja)
      // A small highlight a quarter of the radius wide, offset up and to the left.
      canvas.drawCircle(x - r * 0.35f, y - r * 0.35f, r * 0.25f, brilloDeBurbuja)
    }
    burbuja.alpha = 255
    contornoDeBurbuja.alpha = 255
    brilloDeBurbuja.alpha = 255
  }

  /** Heladera prendida: una luz cálida que late, con un haz hacia afuera. */
  fun luzDeHeladera(canvas: Canvas, caja: RectF, t: Float) {
    // Pulses between 100 and 160 at sin(3t); the clamp keeps it a valid alpha.
    val alpha = (130 + sin(t * 3f) * 30).toInt().coerceIn(0, 255)
    luz.alpha = alpha
    canvas.drawRoundRect(caja, caja.width() * 0.08f, caja.width() * 0.08f, luz)
    // Haz de luz: un triángulo que se abre hacia la derecha.
    luz.alpha = (alpha * 0.45f).toInt()
    // Beam triangle: from the right edge 18% down, to the bottom-right corner, then out 1.15 box
    // widths along the bottom line.
    val panel = Path().apply {
      moveTo(caja.right, caja.top + caja.height() * 0.18f)
      lineTo(caja.right, caja.bottom)
      lineTo(caja.right + caja.width() * 1.15f, caja.bottom)
      close()
    }
    canvas.drawPath(panel, luz)
    luz.alpha = 255
  }

  /** La tele: la dibuja Dibujitos. */
  fun pantalla(canvas: Canvas, caja: RectF, t: Float) {
    Dibujitos.dibujar(canvas, caja, t)
  }

  /** Ventana: muestra el cielo según el tono. */
  fun ventana(canvas: Canvas, v: Casa.Ventana, caja: RectF, tono: Cielo.Tono) {
    // Frame inset is 1.5% of the shorter side; a 200×100 box loses 1.5 on each edge.
    val marco = min(caja.width(), caja.height()) * 0.015f
    val interior = RectF(
      caja.left + marco,
      caja.top + marco,
      caja.right - marco,
      caja.bottom - marco,
    )
    formaDeVentana.reset()
    when (v.forma) {
      Casa.Ventana.Forma.Rect -> {
        // The corner factor is clamped to [0, 0.5] of the shorter inner side, so 0.5 gives fully
        // round ends.
        val r = min(interior.width(), interior.height()) *
          v.radio.coerceIn(0f, 0.5f)
        formaDeVentana.addRoundRect(interior, r, r, Path.Direction.CW)
      }
      Casa.Ventana.Forma.Arco -> {
        // Arch: straight sides rise to one half-width below the top, then a half circle starting
        // at 180° sweeps 180° across the top.
        val r = interior.width() / 2f
        val cima = interior.top + r
        formaDeVentana.apply {
          moveTo(interior.left, interior.bottom)
          lineTo(interior.left, cima)
          arcTo(RectF(interior.left, interior.top, interior.right, interior.top + r * 2f), 180f, 180f, false)
          lineTo(interior.right, interior.bottom)
          close()
        }
      }
    }
    canvas.save()
    // Everything drawn until restore is clipped to the window outline.
    canvas.clipPath(formaDeVentana)
    figura.color = when (tono) {
      Cielo.Tono.Dia -> 0xFFBF_E3F5.toInt()
      Cielo.Tono.Amanecer -> 0xFFF3_C9B8.toInt()
      Cielo.Tono.Atardecer -> 0xFFE9_A86A.toInt()
      Cielo.Tono.Noche -> 0xFF1C_2440.toInt()
    }
    figura.alpha = 235
    canvas.drawRect(interior, figura)
    figura.alpha = 255
    // The horizon sits a third of the way down, so yCentro is one sixth down; the sun, cloud and
    // moon are centered on it.
    val yHorizonte = interior.top + interior.height() * 0.33f
    val yCentro = (interior.top + yHorizonte) * 0.5f
    when (tono) {
      Cielo.Tono.Dia -> {
        // The sun borrows the warm fridge-light paint.
        luz.alpha = 240
        canvas.drawCircle(interior.left + interior.width() * 0.28f, yCentro, interior.width() * 0.11f, luz)
        luz.alpha = 255
        vapor.alpha = 190
        val xNube = interior.left + interior.width() * 0.66f
        canvas.drawOval(
          RectF(
            xNube - interior.width() * 0.16f,
            yCentro - interior.height() * 0.05f,
            xNube + interior.width() * 0.16f,
            yCentro + interior.height() * 0.05f,
          ),
          vapor,
        )
        vapor.alpha = 255
      }
      Cielo.Tono.Noche -> {
        // Star positions come from (i*37 % 100) and (i*53 % 100) as fractions; for example, i = 3
        // gives 0.11 of the width and 0.59 of the height. Stars 0, 3 and 6 also get cross rays 2.2
        // radii long.
        brilloDeBurbuja.alpha = 225
        trazoFino.color = 0xFFFF_FFFF.toInt()
        trazoFino.alpha = 200
        trazoFino.strokeWidth = interior.width() * 0.008f
        repeat(9) { i ->
          val estrella = interior.left + interior.width() * ((i * 37 % 100) / 100f)
          val yEstrella = interior.top + interior.height() * ((i * 53 % 100) / 100f)
          val rEstrella = interior.width() * 0.024f
          canvas.drawCircle(estrella, yEstrella, rEstrella, brilloDeBurbuja)
          if (i % 3 == 0) {
            val brazo = rEstrella * 2.2f
            canvas.drawLine(estrella - brazo, yEstrella, estrella + brazo, yEstrella, trazoFino)
            canvas.drawLine(estrella, yEstrella - brazo, estrella, yEstrella + brazo, trazoFino)
          }
        }
        brilloDeBurbuja.alpha = 255
        trazoFino.alpha = 255
        // Moon: a pale disc, then a disc in the night sky color shifted up and right covers most
        // of it to leave a crescent.
        figura.color = 0xFFED_F1FF.toInt()
        figura.alpha = 235
        val xLuna = interior.right - interior.width() * 0.25f
        val rLuna = interior.width() * 0.105f
        canvas.drawCircle(xLuna, yCentro, rLuna, figura)
        figura.color = 0xFF1C_2440.toInt()
        canvas.drawCircle(xLuna + rLuna * 0.55f, yCentro - rLuna * 0.3f, rLuna * 0.92f, figura)
        figura.alpha = 255
      }
      Cielo.Tono.Amanecer, Cielo.Tono.Atardecer -> {
        luz.alpha = 230
        canvas.drawCircle(interior.left + interior.width() * 0.28f, yCentro, interior.width() * 0.11f, luz)
        luz.alpha = 255
      }
    }
    canvas.restore()
    // The early return comes after restore, so the clip is already popped.
    if (v.travesanos == Casa.Ventana.Travesanos.Ninguno) return
    trazoFino.apply {
      // Bars use the window's marco color and a width of 7.5% of the shorter inner side.
      color = v.marco
      alpha = 255
      strokeWidth = min(interior.width(), interior.height()) * 0.075f
    }
    // Los travesaños no se salen de la silueta: los traza el mismo clip del cielo.
    canvas.save()
    canvas.clipPath(formaDeVentana)
    // Flags choose a horizontal bar, a vertical bar or both, each through the middle of the
    // interior.
    if (v.travesanos.hayHorizontal) {
      val y = interior.top + interior.height() * 0.5f
      canvas.drawLine(interior.left, y, interior.right, y, trazoFino)
    }
    if (v.travesanos.hayVertical) {
      val x = interior.left + interior.width() * 0.5f
      canvas.drawLine(x, interior.top, x, interior.bottom, trazoFino)
    }
    canvas.restore()
  }

  /**
   * Draws nothing when off. When on, draws a wide glow (radius 14u) whose alpha pulses between 45
   * and 75, then a brighter core (radius 7u, alpha 130).
   */
  fun lampara(canvas: Canvas, x: Float, y: Float, u: Float, prendida: Boolean, t: Float) {
    if (!prendida) return
    lampara.alpha = (60 + sin(t * 2f) * 15).toInt()
    canvas.drawCircle(x, y, 14f * u, lampara)
    lampara.alpha = 130
    canvas.drawCircle(x, y, 7f * u, lampara)
    lampara.alpha = 255
  }

  /** Vidrio de mentira: cielo leve, marco y reflejito. */
  fun vidrio(canvas: Canvas, caja: RectF, u: Float) {
    // Faint blue fill at alpha 60 with corners of 3u.
    figura.color = 0xFF8C_D3E8.toInt()
    figura.alpha = 60
    canvas.drawRoundRect(caja, 3f * u, 3f * u, figura)
    figura.alpha = 255
    // Outline borrows the bubble stroke paint; its default color is put back at the end.
    contornoDeBurbuja.color = 0xFF8F_DCC4.toInt()
    contornoDeBurbuja.strokeWidth = 1.4f * u
    contornoDeBurbuja.alpha = 230
    canvas.drawRoundRect(caja, 3f * u, 3f * u, contornoDeBurbuja)
    brilloDeBurbuja.alpha = 120
    // Two white diagonal streaks slant down and to the left from near the top as a reflection.
    contornoDeBurbuja.color = 0xFFFF_FFFF.toInt()
    contornoDeBurbuja.alpha = 110
    contornoDeBurbuja.strokeWidth = 2.2f * u
    canvas.drawLine(
      caja.left + caja.width() * 0.55f, caja.top + 4f * u,
      caja.left + caja.width() * 0.30f, caja.top + caja.height() * 0.35f,
      contornoDeBurbuja,
    )
    canvas.drawLine(
      caja.left + caja.width() * 0.72f, caja.top + 4f * u,
      caja.left + caja.width() * 0.50f, caja.top + caja.height() * 0.30f,
      contornoDeBurbuja,
    )
    contornoDeBurbuja.color = 0xFF8C_D3E8.toInt()
    contornoDeBurbuja.alpha = 255
    brilloDeBurbuja.alpha = 255
  }

  /** Manta: un perfil de tela con sombra abajo, brillo en el borde y contorno;
   *  se espeja según haciaLaDerecha. */
  fun manta(
    canvas: Canvas,
    caja: RectF,
    color: Int,
    u: Float,
    cxMascota: Float,
    haciaLaDerecha: Boolean,
  ) {
    val borde = caja.top
    val abismo = caja.bottom
    val alto = caja.height()
    val ancho = caja.width()
    // Maps a fraction of the width to x, mirrored when not facing right; with left 0 and width
    // 100, x(0.22) is 22 facing right and 78 otherwise.
    fun x(fraccion: Float) = if (haciaLaDerecha) caja.left + ancho * fraccion else caja.right - ancho * fraccion
    // Perfil: sube desde un lado, hace una loma y baja hacia el otro.
    perfilDeLaManta.apply {
      reset()
      // The profile starts 70% down, peaks near the top around 0.22 of the width, descends to 66%
      // down at the far side, then closes along the bottom.
      moveTo(x(0.00f), borde + alto * 0.70f)
      quadTo(x(0.22f), borde + alto * 0.00f, x(0.46f), borde + alto * 0.06f)
      quadTo(x(0.62f), borde + alto * 0.14f, x(0.78f), borde + alto * 0.40f)
      quadTo(x(0.92f), borde + alto * 0.58f, x(1.00f), borde + alto * 0.66f)
      lineTo(x(1.00f), abismo)
      lineTo(x(0.00f), abismo)
      close()
    }
    figura.apply { this.color = color; alpha = 0xFF }
    canvas.drawPath(perfilDeLaManta, figura)
    // Sombra en la parte de abajo de la tela.
    canvas.save()
    canvas.clipPath(perfilDeLaManta)
    // Black at alpha 34 over the lowest 20% of the box, kept inside the cloth by the clip.
    figura.apply { this.color = Color.BLACK; alpha = 34 }
    canvas.drawRect(caja.left, borde + alto * 0.80f, caja.right, abismo, figura)
    figura.alpha = 255
    canvas.restore()
    // Brillo blanco a lo largo del borde, recortado a la tela.
    canvas.save()
    // The stroke is centered on the path, so the clip keeps only its inner half: a band about 11%
    // of the height inside every edge of the outline.
    canvas.clipPath(perfilDeLaManta)
    contornoDeBurbuja.apply {
      this.color = 0xFFFF_FFFF.toInt()
      alpha = 86
      strokeWidth = alto * 0.22f
    }
    canvas.drawPath(perfilDeLaManta, contornoDeBurbuja)
    contornoDeBurbuja.alpha = 255
    canvas.restore()
    // Final dark outline 1.2u wide; afterwards only the color is restored, and the width stays
    // 1.2u.
    contornoDeBurbuja.apply {
      this.color = 0xFF2B_2B3A.toInt()
      strokeWidth = 1.2f * u
    }
    canvas.drawPath(perfilDeLaManta, contornoDeBurbuja)
    contornoDeBurbuja.color = 0xFF8C_D3E8.toInt()
  }

  /** Tres corazones que suben y se abren desde (x, y) mientras se desvanecen. */
  fun corazones(canvas: Canvas, x: Float, y: Float, radio: Float, avance: Float) {
    // A fresh Paint per call.
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    for (i in 0 until 3) {
      // Each heart starts 0.16 later, and the 1.35 speed-up lets all three finish. Heart 0 shows
      // for avance in (0, 0.741), and heart 2 for (0.237, 0.978).
      val t = (avance * 1.35f - i * 0.16f).coerceIn(0f, 1f)
      // Hearts that have not started or have finished (t clamped to 0 or 1) are skipped.
      if (t <= 0f || t >= 1f) continue
      // Side hearts spread by ±1.5 radio*t while the middle one stays centered; all rise 4.2
      // radio.
      val dx = (i - 1) * radio * 1.5f * t
      val dy = -radio * 4.2f * t
      val fade = 1f - t
      // Shrinks from radio to 0.55 radio as it fades; the middle heart is 1.15× and the side
      // hearts 0.9×.
      val escala = radio * (0.55f + 0.45f * fade) * (if (i == 1) 1.15f else 0.9f)
      // Kotlin infix calls share one precedence and run left to right, so this keeps RGB 0xFF5A7A
      // and puts 255*fade in the alpha byte. With fade 0.5 the alpha is 127, giving 0x7FFF5A7A.
      p.color = (0xFF shl 24) or 0xFF5A7A and 0x00FFFFFF or
        (((255 * fade).toInt()).coerceIn(0, 255) shl 24)
      corazon(canvas, x + dx, y + dy, escala, p)
    }
  }

  /**
   * Two circles make the lobes, and a triangle closes down to the point at y + r; a new Path is
   * built for each heart.
   */
  private fun corazon(canvas: Canvas, x: Float, y: Float, r: Float, p: Paint) {
    canvas.drawCircle(x - r * 0.45f, y - r * 0.25f, r * 0.55f, p)
    canvas.drawCircle(x + r * 0.45f, y - r * 0.25f, r * 0.55f, p)
    canvas.drawPath(Path().apply {
      moveTo(x - r, y - r * 0.05f)
      lineTo(x, y + r)
      lineTo(x + r, y - r * 0.05f)
      close()
    }, p)
  }

  fun zetas(canvas: Canvas, x: Float, y: Float, u: Float, t: Float) {
    // Three letters, 0.33 of a cycle apart. Each drifts 10u right and 26u up while its alpha falls
    // from 200 to 0, and later letters are larger (8u, 10.5u, 13u).
    repeat(3) { i ->
      val fase = (t * 0.45f + i * 0.33f) % 1f
      z.alpha = ((1f - fase) * 200).toInt().coerceIn(0, 255)
      z.textSize = (8f + i * 2.5f) * u
      canvas.drawText("z", x + fase * 10f * u, y - fase * 26f * u, z)
    }
    z.alpha = 255
  }

  /**
   * Leaves the bubble stroke width at 1.2u.
   */
  fun remolino(canvas: Canvas, cx: Float, cy: Float, radio: Float, u: Float, t: Float) {
    contornoDeBurbuja.strokeWidth = 1.2f * u
    repeat(3) { i ->
      val fase = ((t * 0.8f + i * 0.33f) % 1f)
      // Each ring shrinks from radio to 0 as it fades, flattened to 0.45 of its width.
      val ri = radio * (1f - fase)
      contornoDeBurbuja.alpha = (200 * (1f - fase)).toInt()
      // The start angle turns 360° per unit of t, the rings are offset by 120°, and each arc
      // sweeps 200°.
      canvas.drawArc(
        RectF(cx - ri, cy - ri * 0.45f, cx + ri, cy + ri * 0.45f),
        (t * 360f + i * 120f) % 360f, 200f, false, contornoDeBurbuja
      )
    }
    contornoDeBurbuja.alpha = 255
  }

  private fun mezclar(colorA: Int, colorB: Int, fraccion: Float): Int {
    val t = fraccion.coerceIn(0f, 1f)
    val r = (Color.red(colorA) * (1 - t) + Color.red(colorB) * t).toInt()
    val g = (Color.green(colorA) * (1 - t) + Color.green(colorB) * t).toInt()
    val b = (Color.blue(colorA) * (1 - t) + Color.blue(colorB) * t).toInt()
    return Color.rgb(r, g, b)
  }
}
