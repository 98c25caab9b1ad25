package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class Cosmeticos {

  private enum class Elemento { FUEGO, HIELO, RAYO, CURA }

  // Antorcha: mango de madera con nudo y una llama naranja con corazón amarillo
  // que oscila con el tiempo.
  private fun antorcha(c: Canvas, a: Anclaje) {
    val oscilar = sin(a.elapsed * 9f) * a.deAdulta(1.6f)

    // ---- Mango y nudo ----
    val mx1 = a.cx + a.ancho * a.mira * 0.52f
    val my1 = a.cy + a.deAdulta(16f)
    val mx2 = a.cx + a.ancho * a.mira * 0.9f
    val my2 = a.cy - a.deAdulta(38f)
    trazo.color = 0xFF4A3C34.toInt()
    trazo.strokeWidth = a.deAdulta(3.4f)
    c.drawLine(mx1, my1, mx2, my2, trazo)
    pincel.color = 0xFF8A5A2B.toInt() // nudo
    c.drawCircle(mx2, my2, a.deAdulta(3.4f), pincel)

    // ---- Llama: cuerpo naranja con punta hacia arriba, corazón amarillo ----
    val lx = mx2
    val ly = my2 - a.deAdulta(6f) + oscilar
    pincel.color = 0xFFF0742E.toInt()
    c.drawCircle(lx, ly, a.deAdulta(6.2f), pincel)
    camino.reset()
    camino.moveTo(lx - a.deAdulta(5.4f), ly - a.deAdulta(2f))
    // Subtracting oscilar here cancels the offset added to ly. The flame tip stays fixed at
    // deAdulta(19) above the knot while the body bobs.
    camino.lineTo(lx, ly - a.deAdulta(13f) - oscilar)
    camino.lineTo(lx + a.deAdulta(5.4f), ly - a.deAdulta(2f))
    camino.close()
    c.drawPath(camino, pincel)
    pincel.color = 0xFFFFD24A.toInt()
    c.drawCircle(lx, ly + a.deAdulta(0.5f), a.deAdulta(3.4f), pincel)
  }

  // Llamarada que sale de la antorcha hacia donde mira mientras dura la magia:
  // cinco bolas de fuego que se achican hacia la punta.
  private fun fuegoDeAntorcha(c: Canvas, a: Anclaje) {
    val p = avanceDeMagia(a.elapsed) ?: return
    // The envelope is 0 at p = 0, peaks at 1 when p = 0.5 and returns to 0 at p = 1. Size and
    // alpha both scale with it.
    val f = sin(p * PI).toFloat()
    // Near the start and end of the spell nothing is drawn rather than nearly invisible shapes.
    if (f < 0.05f) return
    val ox = a.cx + a.mira * a.ancho * 0.38f
    val oy = a.cy - a.deAdulta(6f)
    // The flame's length grows from deAdulta(14) to deAdulta(48) as p goes from 0 to 1.
    val largo = a.deAdulta(14f + p * 34f)
    for (i in 0 until 5) {
      // t runs 0, 0.25 … 1, so radii shrink from deAdulta(8) to deAdulta(4) toward the tip before
      // scaling by f.
      val t = i / 4f
      val bx = ox + a.mira * largo * t
      val by = oy + sin(a.elapsed * 11f + i) * a.deAdulta(3f)
      val r = a.deAdulta(8f - t * 4f) * f
      // Kotlin infix calls share one precedence and run left to right, so this is (alpha shl 24)
      // or rgb. Alphas above 127 make the Int negative, which is still the ARGB colour intended.
      pincel.color = (204 * f).toInt().coerceIn(0, 204) shl 24 or 0xF0742E
      c.drawCircle(bx, by, r, pincel)
      pincel.color = (255 * f).toInt().coerceIn(0, 255) shl 24 or 0xFFD24A
      c.drawCircle(bx, by, r * 0.55f, pincel)
    }
  }

  /**
   * El color del palo de la varita: una madera clara teñida un 35 % con el color
   * de la magia, siempre opaco.
   */
  internal fun paloDeVarita(rgb: Int): Int {
    // Mezcla un canal (desplazado en hombro bits) de haz hacia palo en la fracción f.
    fun canal(haz: Int, palo: Int, f: Float, hombro: Int): Int {
      val h = (haz shr hombro) and 0xFF
      val p = (palo shr hombro) and 0xFF
      // Worked example: wood red 0xE3 = 227 blended toward a red channel of 255 gives 227 + 28 ×
      // 0.35 = 236.8, truncated to 236. The mask keeps only bits of the shifted channel, so rgb's
      // alpha never leaks in.
      return (h + (p - h) * f).toInt().coerceIn(0, 255)
    }

    // The result is always opaque, whatever alpha rgb carries.
    val a = 0xFF
    val r = canal(0xE3D2B2, rgb, 0.35f, 16)
    val g = canal(0xE3D2B2, rgb, 0.35f, 8)
    val b = canal(0xE3D2B2, rgb, 0.35f, 0)
    return (a shl 24) or (r shl 16) or (g shl 8) or b
  }

  /**
   * La VARITA: un palo que sale de la mano y apunta hacia donde mira, con un anillo
   * y una punta del color de la magia (color) y el símbolo de su elemento.
   */
  private fun varita(c: Canvas, a: Anclaje, color: Int, elem: Elemento) {
    // Apunta hacia donde mira la criatura.
    val f = a.mira
    // Extremo de la mano.
    val mx = a.cx + a.ancho * f * 0.5f
    val my = a.cy + a.deAdulta(14f)
    // La punta.
    val tx = a.cx + a.ancho * f * 0.98f
    val ty = a.cy - a.deAdulta(44f)
    trazo.color = paloDeVarita(color)
    trazo.strokeWidth = a.deAdulta(2.4f)
    c.drawLine(mx, my, tx, ty, trazo)
    // Anillo del color de la magia, cerca de la punta...
    val dx = tx - mx
    val dy = ty - my
    // The ring is forced opaque regardless of the alpha in color.
    trazo.color = color or (0xFF shl 24)
    trazo.strokeWidth = a.deAdulta(5.2f)
    c.drawLine(mx + dx * 0.80f, my + dy * 0.80f, mx + dx * 0.90f, my + dy * 0.90f, trazo)
    // ...y la punta de la magia.
    pincel.style = Paint.Style.FILL
    // The glow keeps color's RGB and replaces its alpha with 0x66, about 40 %.
    pincel.color = (color and 0xFFFFFF) or (0x66 shl 24)
    c.drawCircle(tx, ty, a.deAdulta(7f), pincel)
    pincel.color = color or (0xFF shl 24)
    when (elem) {
      // Gota de fuego con su centro claro.
      Elemento.FUEGO -> {
        camino.reset()
        camino.moveTo(tx, ty - a.deAdulta(6.8f))
        camino.quadTo(tx + a.deAdulta(4.4f), ty - a.deAdulta(1f), tx + a.deAdulta(1.7f), ty + a.deAdulta(3.6f))
        camino.quadTo(tx, ty + a.deAdulta(5.4f), tx - a.deAdulta(1.7f), ty + a.deAdulta(3.6f))
        camino.quadTo(tx - a.deAdulta(4.4f), ty - a.deAdulta(1f), tx, ty - a.deAdulta(6.8f))
        camino.close()
        c.drawPath(camino, pincel)
        pincel.color = 0xFFDCEBFF.toInt()
        camino.reset()
        camino.moveTo(tx, ty - a.deAdulta(2.6f))
        camino.quadTo(tx + a.deAdulta(2f), ty + a.deAdulta(0.4f), tx, ty + a.deAdulta(3.2f))
        camino.quadTo(tx - a.deAdulta(2f), ty + a.deAdulta(0.4f), tx, ty - a.deAdulta(2.6f))
        camino.close()
        c.drawPath(camino, pincel)
      }
      // Rombo de hielo.
      Elemento.HIELO -> {
        camino.reset()
        camino.moveTo(tx, ty - a.deAdulta(6.6f)) // arriba
        camino.lineTo(tx + a.deAdulta(3.2f), ty) // derecha
        camino.lineTo(tx, ty + a.deAdulta(6.6f)) // abajo
        camino.lineTo(tx - a.deAdulta(3.2f), ty) // izquierda
        camino.close()
        c.drawPath(camino, pincel)
      }
      Elemento.RAYO -> {
        camino.reset()
        camino.moveTo(tx + a.deAdulta(1.4f), ty - a.deAdulta(6.4f))
        camino.lineTo(tx - a.deAdulta(3.4f), ty + a.deAdulta(0.6f))
        camino.lineTo(tx - a.deAdulta(0.4f), ty + a.deAdulta(0.6f))
        camino.lineTo(tx - a.deAdulta(1.4f), ty + a.deAdulta(6.4f))
        camino.lineTo(tx + a.deAdulta(3.4f), ty - a.deAdulta(0.8f))
        camino.lineTo(tx + a.deAdulta(0.4f), ty - a.deAdulta(0.8f))
        camino.close()
        c.drawPath(camino, pincel)
      }
      Elemento.CURA -> {
        // Two crossed bars form the plus sign for CURA.
        c.drawRect(tx - a.deAdulta(1.6f), ty - a.deAdulta(6f), tx + a.deAdulta(1.6f), ty + a.deAdulta(6f), pincel)
        c.drawRect(tx - a.deAdulta(6f), ty - a.deAdulta(1.6f), tx + a.deAdulta(6f), ty + a.deAdulta(1.6f), pincel)
      }
    }
  }

  /** Y del piso bajo la criatura: el borde inferior de su sprite si se conoce;
   * si no, un poco por debajo del centro. */
  private fun pisoDe(a: Anclaje): Float =
    if (a.pisoY > 0f) a.pisoY else a.cy + a.u * 34f

  /**
   * Fuego en el piso: lenguas de fuego que se encienden delante de la criatura
   * mientras dura la magia, con chispas.
   */
  private fun fuegoEnElPiso(c: Canvas, a: Anclaje) {
    val u = a.u
    val p = avanceDeMagia(a.elapsed) ?: return
    val f = sin(p * PI).toFloat()
    if (f < 0.05f) return
    val gy = pisoDe(a)
    // Se enciende DELANTE de la criatura (en la dirección que mira).
    val fx = a.cx + a.ancho * a.mira * 0.95f
    // crecer runs from 0.9 at the edges of the spell to 1.8 at its peak.
    val crecer = 0.9f + f * 0.9f
    // Resplandor del rescoldo en el piso...
    pincel.color = (85 * f).toInt().coerceIn(0, 85) shl 24 or 0xF0742E
    caja.set(fx - a.deAdulta(30f) * crecer, gy - a.deAdulta(9f), fx + a.deAdulta(30f) * crecer, gy + a.deAdulta(7f))
    c.drawOval(caja, pincel)
    // Cinco lenguas de fuego; las de los extremos, más bajas y angostas.
    for (j in -2..2) {
      val t = j / 2f
      val ondula = sin(a.elapsed * 12f + j * 1.7f)
      val bx = fx + t * a.deAdulta(11f) * crecer
      // Before scaling, the centre tongue is 58 tall and the outer two are 42, each ±7 with the
      // wobble.
      val alto = (26f + (2f - abs(t)) * 16f + ondula * 7f) * u * crecer
      val ancho = (10f - abs(t) * 2f) * u * crecer
      // Borde: naranja brasa...
      pincel.color = (230 * f).toInt().coerceIn(0, 230) shl 24 or 0xF0742E
      camino.reset()
      camino.moveTo(bx - ancho, gy)
      camino.quadTo(bx - ancho * 0.4f, gy - alto * 0.60f, bx, gy - alto)
      camino.quadTo(bx + ancho * 0.4f, gy - alto * 0.60f, bx + ancho, gy)
      camino.close()
      c.drawPath(camino, pincel)
      // ...y el centro ámbar, más angosto y más bajo.
      pincel.color = (255 * f).toInt().coerceIn(0, 255) shl 24 or 0xFFD24A
      camino.reset()
      camino.moveTo(bx - ancho * 0.5f, gy)
      camino.quadTo(bx, gy - alto * 0.55f, bx, gy - alto * 0.65f)
      camino.quadTo(bx, gy - alto * 0.55f, bx + ancho * 0.5f, gy)
      camino.close()
      c.drawPath(camino, pincel)
    }
    // Chispas que saltan.
    pincel.color = (204 * f).toInt().coerceIn(0, 204) shl 24 or 0xFFE08A
    for (i in 0 until 3) {
      val ang = a.elapsed * 6f + i * 2.1f
      val ex = fx + cos(ang) * a.deAdulta(14f) * crecer
      val ey = gy - a.deAdulta(12f) - abs(sin(ang)) * a.deAdulta(16f) * crecer
      c.drawCircle(ex, ey, a.deAdulta(1.4f) * f, pincel)
    }
  }

  /**
   * Hielo en el piso: agujas de hielo que crecen delante de la criatura
   * mientras dura la magia.
   */
  private fun hieloEnElPiso(c: Canvas, a: Anclaje) {
    val u = a.u
    val p = avanceDeMagia(a.elapsed) ?: return
    val f = sin(p * PI).toFloat()
    if (f < 0.05f) return
    val gy = pisoDe(a)
    val fx = a.cx + a.ancho * a.mira * 0.95f
    // Needle height depends on p, not f, so the needles keep growing to 1.7× until the end and
    // only fade through alpha.
    val bruma = p * 1.7f
    // Bruma fría.
    pincel.color = (68 * f).toInt().coerceIn(0, 68) shl 24 or 0xCFF2FB
    caja.set(fx - a.deAdulta(20f), gy - a.deAdulta(4f), fx + a.deAdulta(20f), gy + a.deAdulta(4f))
    c.drawOval(caja, pincel)
    // Cinco agujas, más altas al centro, cada una con un brillo en el filo.
    for (i in -2..2) {
      val cx = fx + i * a.deAdulta(11f)
      // Unscaled heights are 29 at the centre, 20 next to it and 11 at the ends.
      val alto = (11f + (2 - abs(i)) * 9f) * u * bruma
      pincel.color = (221 * f).toInt().coerceIn(0, 221) shl 24 or 0x6FD0F0
      camino.reset()
      camino.moveTo(cx - a.deAdulta(6.5f), gy)
      camino.lineTo(cx, gy - alto)
      camino.lineTo(cx + a.deAdulta(6.5f), gy)
      camino.close()
      c.drawPath(camino, pincel)
      trazo.color = 0xEAFBFF or (((255 * f).toInt().coerceIn(0, 255)) shl 24)
      trazo.strokeWidth = a.deAdulta(1.2f)
      c.drawLine(cx, gy - alto, cx - a.deAdulta(6.5f) * 0.4f, gy - alto * 0.35f, trazo)
    }
  }

  /**
   * El TAJO: un arco cortante que barre al frente mientras dura la magia.
   * Capas: dos ondas tenues detrás, el halo, el núcleo del golpe y un destello
   * en la punta.
   */
  private fun arcoDeTajo(
    c: Canvas,
    a: Anclaje,
    halo: Int,
    nucleo: Int,
    grHalo: Float,
    grNucleo: Float,
    radioPct: Float,
    arte: String? = null,
  ) {
    val p = avanceDeMagia(a.elapsed) ?: return
    val f = sin(p * PI).toFloat()
    if (f < 0.05f) return
    // Con ancla de mano el tajo sale DESDE LA MANO; sin ella, frente al pecho.
    val conMano = a.manoX != 0f || a.manoY != 0f
    val cx = if (conMano) a.manoX else a.cx + a.ancho * a.mira * 0.15f
    val cy = if (conMano) a.manoY else a.cy - a.deAdulta(4f)
    // El radio crece con el avance; con ancla, según el alcance del filo del arte.
    val alcance = alcanceDelFilo(arte, a, a.ancho * radioPct)
    // With a hand anchor the radius grows from 92 % to 108 % of the blade's reach as p goes from 0
    // to 1.
    val r = if (conMano) alcance * (0.92f + p * 0.16f) else a.ancho * (radioPct + p * 0.22f)
    caja.set(cx - r, cy - r, cx + r, cy + r)
    // Ángulo barrido: más cerrado con ancla.
    val barrido = if (conMano) 32f else 55f
    // Con ancla y filo conocido, el arco parte del ángulo de la hoja; si no,
    // gira con el avance según hacia dónde mira.
    val hoja = filoDesdeLaMano(arte, a)
    // Without the blade angle, facing right the 55° arc starts at -80° at p = 0 and at 20° at p =
    // 1. Facing left, 205° and 105° mirror those arcs across the vertical.
    val inicioBase = run {
      if (hoja != null && conMano) {
        // The angle comes from atan2(y, x) of the blade offset. With y pointing down, degrees grow
        // clockwise from +x, the same convention drawArc uses.
        val anguloHoja = Math.toDegrees(atan2(hoja.second.toDouble(), hoja.first.toDouble())).toFloat()
        // drawArc sweeps clockwise from the start angle. Facing right, the arc starts barrido
        // before the blade so it ends on the blade. Facing left, it starts on the blade. Either
        // way the tip at finAng lands on anguloHoja.
        if (a.mira > 0f) anguloHoja - barrido else anguloHoja
      } else if (a.mira > 0f) -80f + p * 100f else 205f - p * 100f
    }
    // Dos ondas más tenues detrás del trazo principal, con el avance atrasado.
    val ondas = 3
    for (o in 1 until ondas) {
        // Each wave lags 0.09 of progress per step back and is clamped at 0, so early in the spell
        // the waves share the starting radius.
        val dep = (p - 0.09f * o).coerceAtLeast(0f)
        val rO = if (conMano) alcance * (0.92f + dep * 0.16f) else a.ancho * (radioPct + dep * 0.22f)
        // Con hoja, cada onda se corre respecto del ángulo de la hoja.
        val atraso = 7f * o * a.mira
        // The lag's sign follows mira, so the waves always trail behind the direction of the
        // sweep.
        val inicioOnda = if (hoja != null && conMano) inicioBase - atraso
          else if (a.mira > 0f) -80f + dep * 100f else 205f - dep * 100f
        caja.set(cx - rO, cy - rO, cx + rO, cy + rO)
        // Cada onda más tenue y más fina cuanto más atrás.
        trazo.color = (halo and 0xFFFFFF) or (((56 / o) * f).toInt().coerceIn(0, 56) shl 24)
        // Width factor is 0.6 for the first wave and 0.4 for the second.
        trazo.strokeWidth = a.deAdulta(grHalo) * f * (0.8f - 0.2f * o)
        c.drawArc(caja, inicioOnda, barrido, false, trazo)
    }
    // The wave loop overwrote caja, so it is reset to the main radius r before the halo and core
    // arcs.
    caja.set(cx - r, cy - r, cx + r, cy + r)
    // El halo...
    trazo.color = (halo and 0xFFFFFF) or (((119 * f).toInt().coerceIn(0, 119)) shl 24)
    trazo.strokeWidth = a.deAdulta(grHalo) * f
    c.drawArc(caja, inicioBase, barrido, false, trazo)
    // ...y el núcleo (color del golpe) por encima.
    trazo.color = (nucleo and 0xFFFFFF) or (((255 * f).toInt().coerceIn(0, 255)) shl 24)
    trazo.strokeWidth = a.deAdulta(grNucleo) * f
    c.drawArc(caja, inicioBase, barrido, false, trazo)
    // La PUNTA del tajo, al final del barrido: un brillo del halo y una estrella
    // del color del núcleo.
    val finAng = if (a.mira > 0f) inicioBase + barrido else inicioBase
    val radF = Math.toRadians(finAng.toDouble())
    val tx = cx + cos(radF).toFloat() * r
    val ty = cy + sin(radF).toFloat() * r
    pincel.color = (halo and 0xFFFFFF) or (((153 * f).toInt().coerceIn(0, 153)) shl 24)
    c.drawCircle(tx, ty, a.deAdulta(0.75f) * grHalo * f, pincel)
    pincel.color = (nucleo and 0xFFFFFF) or (((255 * f).toInt().coerceIn(0, 255)) shl 24)
    estrella(c, tx, ty, a.deAdulta(1.1f) * grNucleo * f)
  }

  /**
   * El rayo de la varita: un zigzag desde la punta hacia adelante, en tres capas:
   * resplandor ámbar, trazo amarillo y centro blanco.
   */
  private fun rayoDeVarita(c: Canvas, a: Anclaje) {
    val p = avanceDeMagia(a.elapsed) ?: return
    val f = sin(p * PI).toFloat()
    if (f < 0.05f) return
    val x1 = a.cx + a.ancho * a.mira * 0.98f
    val y1 = a.cy - a.deAdulta(44f)
    val x2 = a.cx + a.ancho * a.mira * 1.5f
    val y2 = a.cy - a.deAdulta(20f)
    // Zigzag desde la punta de la varita.
    camino.reset()
    camino.moveTo(x1, y1)
    val zz = 4
    for (i in 1..zz) {
      val t = i / zz.toFloat()
      val bx = x1 + (x2 - x1) * t
      val by = y1 + (y2 - y1) * t
      // Offsets alternate up and down. The last point, i = 4, also gets the downward offset, so
      // the bolt ends deAdulta(17) below (x2, y2).
      val medio = if (i % 2 == 0) a.deAdulta(17f) else -a.deAdulta(17f)
      camino.lineTo(bx, by + medio)
    }
    // Resplandor ámbar, trazo amarillo y centro blanco.
    trazo.color = 0xFFE24A or (((85 * f).toInt().coerceIn(0, 85)) shl 24)
    trazo.strokeWidth = a.deAdulta(20f) * f
    c.drawPath(camino, trazo)
    trazo.color = 0xFFE24A or (((204 * f).toInt().coerceIn(0, 204)) shl 24)
    trazo.strokeWidth = a.deAdulta(11f) * f
    c.drawPath(camino, trazo)
    trazo.color = (((255 * f).toInt().coerceIn(0, 255)) shl 24) or 0x00FFFFFF
    trazo.strokeWidth = a.deAdulta(4.5f) * f
    c.drawPath(camino, trazo)
  }
}
