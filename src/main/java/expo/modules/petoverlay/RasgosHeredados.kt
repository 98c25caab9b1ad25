package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.sin

/**
 * Dibuja sobre el sprite los rasgos que la mascota hereda de su [Genoma], con la fuerza que marca
 * la intensidad del ADN del cuadro.
 */
object RasgosHeredados {

  /** Dibuja los rasgos heredados de la capa pedida, cada uno en su ancla. */
  fun rasgos(canvas: Canvas, f: SpriteFrame, capa: Genoma.Capa, anclas: Anclas, cuerpo: Int) {
    val h = herencia(f) ?: return
    for (rasgo in h.g.rasgos) {
      if (rasgo.capa != capa) continue
      val punto = anclas.puntos[rasgo.ancla] ?: continue      // la parte no tiene esa ancla
      val a = h.pesos.de(rasgo.desde)
      if (a <= 0f) continue
      // The trait size runs from 25% of the eye radius at zero weight to 100% at full weight. A
      // weight of 0.5 gives 62.5%.
      val tam = anclas.ojosR * (0.25f + 0.75f * a)            // nace chico y crece
      for (fig in rasgo.figuras) {
        val c = Genoma.conAlfa(colorDe(fig, h.g, cuerpo), a)
        Figuras.dibujar(canvas, fig, punto, tam, c, anclas.ojosR, false, anclas.ejeX)
        if (rasgo.espejo) {
          // The mirrored copy is drawn in addition to the original, reflected across ejeX.
          Figuras.dibujar(canvas, fig, punto, tam, c, anclas.ojosR, true, anclas.ejeX)
        }
      }
    }
  }

  /** El color propio de la figura, o el que pide de la paleta. */
  private fun colorDe(fig: Genoma.Figura, g: Genoma, cuerpo: Int): Int {
    fig.color?.let { return it }
    return when (fig.dePaleta) {
      Genoma.DePaleta.Cuerpo -> cuerpo
      Genoma.DePaleta.Panza -> Genoma.mezclar(cuerpo, g.paleta.panza, 0.7f)
      Genoma.DePaleta.Detalle -> g.paleta.detalle
    }
  }

  /**
   * Dónde están las anclas de cada parte, en píxeles de _esta_ silueta.
   *
   * [ojosR] es la unidad con la que escalan los rasgos, y [ejeX] es el eje sobre el que se
   * reflejan.
   */
  class Anclas(val puntos: Map<Genoma.Ancla, Genoma.Punto>, val ejeX: Float, val ojosR: Float) {
    companion object {
      /** Anclas de la cabeza, a partir de la altura de los ojos. */
      fun deLaCabeza(cx: Float, top: Float, bottom: Float, bodyW: Float, u: Float, f: SpriteFrame): Anclas {
        val eyesY = top + (bottom - top) * 0.42f
        val eyesDx = bodyW * 0.20f
        val eyesR = u * 5.2f * f.growthStage.headRatio
        val p = mapOf(
          Genoma.Ancla.Frente to Genoma.Punto(cx, eyesY - eyesR * 1.9f),
          Genoma.Ancla.Coronilla to Genoma.Punto(cx, top + u * 1.5f),
          Genoma.Ancla.Ojo to Genoma.Punto(cx + eyesDx, eyesY),
          Genoma.Ancla.Mejilla to Genoma.Punto(cx + eyesDx * 1.45f, eyesY + eyesR * 1.9f),
          Genoma.Ancla.Boca to Genoma.Punto(cx, eyesY + eyesR * 2.3f),
          Genoma.Ancla.Menton to Genoma.Punto(cx, bottom - eyesR * 0.55f),
        )
        return Anclas(p, cx, eyesR)
      }

      /**
       * Cuello arriba, pecho corrido hacia el frente, panza abajo y lomo hacia atrás. El radio de
       * los ojos se calcula igual que en la cabeza, para que los rasgos tengan una sola escala.
       */
      fun delTronco(cx: Float, top: Float, bottom: Float, torsoW: Float, u: Float, f: SpriteFrame): Anclas {
        val h = bottom - top
        val p = mapOf(
          Genoma.Ancla.Cuello to Genoma.Punto(cx, top + u * 1.0f),
          Genoma.Ancla.Pecho to Genoma.Punto(cx + torsoW * 0.05f, top + h * 0.42f),
          Genoma.Ancla.Panza to Genoma.Punto(cx, top + h * 0.74f),
          Genoma.Ancla.Lomo to Genoma.Punto(cx - torsoW * 0.32f, top + h * 0.22f),
        )
        return Anclas(p, cx, u * 5.2f * f.growthStage.headRatio)
      }

      /** Un solo punto, cerca de donde nace la cola, con la misma escala que la cabeza. */
      fun deLaCola(baseX: Float, cy: Float, u: Float, mov: Float, f: SpriteFrame): Anclas {
        val p = mapOf(Genoma.Ancla.Cola to Genoma.Punto(baseX - u * 10f, cy - u * 5f + mov * 0.6f))
        return Anclas(p, baseX, u * 5.2f * f.growthStage.headRatio)
      }
    }
  }

  class Herencia(val g: Genoma, val pesos: Genoma.Pesos)

  fun herencia(f: SpriteFrame): Herencia? {
    val g = f.genoma ?: return null
    val p = Genoma.pesos(f.intensidadDelAdn)
    /**
     * When all weights are null, every caller falls back to the sprite's own drawing.
     */
    return if (p.nulos) null else Herencia(g, p)
  }

  /** Color de piel resuelto (de la especie o de la hoja del ADN), mezclado según cuánto domine. */
  fun cuerpo(propio: Int?, f: SpriteFrame): Int? {
    val h = herencia(f) ?: return propio
    // Without the sprite's own color, the inherited body color is used as the base.
    val base = propio ?: h.g.paleta.cuerpo
    return Genoma.mezclar(base, h.g.paleta.cuerpo, h.pesos.paleta)
  }

  fun panza(propia: Int, f: SpriteFrame): Int {
    val h = herencia(f) ?: return propia
    return Genoma.mezclar(propia, h.g.paleta.panza, h.pesos.paleta)
  }

  /**
   * Dibuja el patrón heredado recortado CON el contorno redondeado del cuerpo, no con el
   * rectángulo de la caja, para que el dibujo no se salga del borde.
   */
  fun patron(
    canvas: Canvas,
    f: SpriteFrame,
    parte: Parte,
    cajaDelCuerpo: RectF,
    rx: Float,
    ry: Float,
    u: Float,
  ) {
    val h = herencia(f) ?: return
    val pt = h.g.patron
    val a = h.pesos.patron
    // Every early return happens before save(), so each save() always meets the restore() at the
    // end.
    if (pt.tipo == Genoma.TipoDePatron.Liso || a <= 0f || !cubre(pt.zona, parte)) return

    recorte.reset()
    recorte.addRoundRect(cajaDelCuerpo, rx, ry, android.graphics.Path.Direction.CW)
    canvas.save()
    canvas.clipPath(recorte)

    val c = Genoma.conAlfa(pt.color, a * 0.85f)
    val w = cajaDelCuerpo.width()
    val h2 = cajaDelCuerpo.height()
    val x0 = cajaDelCuerpo.centerX()
    val y0: Float
    val y1: Float
    if (parte == Parte.Cabeza && pt.zona == Genoma.Zona.Cara) {
      // En la cara, el patrón ocupa la parte baja de la cabeza.
      y0 = cajaDelCuerpo.top + h2 * 0.30f
      y1 = cajaDelCuerpo.top + h2 * 0.95f
    } else if (parte == Parte.Cabeza) {
      y0 = cajaDelCuerpo.top + h2 * 0.04f
      y1 = cajaDelCuerpo.top + h2 * 0.52f
    } else {
      y0 = cajaDelCuerpo.top + h2 * 0.05f
      y1 = cajaDelCuerpo.top + h2 * 0.95f
    }

    when (pt.tipo) {
      Genoma.TipoDePatron.Atigrado -> {
        // The conversion truncates, so a density of 0.5 gives 3 + 2 = 5 strokes.
        val n = 3 + (pt.densidad * 4f).toInt()
        trazo.color = c
        trazo.strokeWidth = u * (1.9f + pt.densidad * 1.2f)
        for (i in 0 until n) {
          val t = (i + 0.5f) / n
          val x = cajaDelCuerpo.left + w * (0.08f + t * 0.84f)
          // Strokes are tallest near the middle. At t = 0.5, sin(1.55) is about 1, giving the full
          // height, while at t = 0.1 only about 69% of it is used.
          val alto = (y1 - y0) * (0.55f + 0.45f * sin(t * 3.1f))
          camino.reset()
          camino.moveTo(x, y0)
          camino.quadTo(x - w * 0.06f, y0 + alto * 0.55f, x + w * 0.02f, y0 + alto)
          canvas.drawPath(camino, trazo)
        }
      }
      Genoma.TipoDePatron.Rayado -> {
        val n = 4 + (pt.densidad * 5f).toInt()
        trazo.color = c
        trazo.strokeWidth = 1.6f * u
        for (i in 0 until n) {
          val x = cajaDelCuerpo.left + (0.5f + i) / n * w
          canvas.drawLine(x, y0, x - w * 0.04f, y1, trazo)
        }
      }
      Genoma.TipoDePatron.Manchado -> {
        val n = 2 + (pt.densidad * 6f).toInt()
        pincel.color = c
        for (i in 0 until n) {
          // There are only eight positions, so a ninth spot reuses the first spot's place.
          val m = MANCHAS[i % MANCHAS.size]
          // The factor ((i * 7) % 3) / 2 cycles through 0, 0.5 and 1, so spot radii repeat as 7%,
          // 9.5% and 12% of the width.
          val r = w * (0.07f + 0.05f * ((i * 7) % 3) / 2f)
          canvas.drawCircle(cajaDelCuerpo.left + w * m.first, y0 + (y1 - y0) * m.second, r, pincel)
        }
      }
      Genoma.TipoDePatron.Bicolor -> {
        pincel.color = c
        // Óvalo que cubre la mitad trasera y sale del contorno; el recorte lo ajusta al cuerpo.
        caja.set(
          cajaDelCuerpo.left - w * 0.2f, cajaDelCuerpo.top - h2 * 0.1f,
          x0 - w * 0.08f, cajaDelCuerpo.bottom + h2 * 0.1f,
        )
        // The oval runs from 20% left of the box to 8% left of centre, and extends 10% past the
        // top and the bottom.
        canvas.drawOval(caja, pincel)
      }
      Genoma.TipoDePatron.Liso -> Unit
    }

    // Restoring drops the rounded clip so later drawing on the canvas is not trimmed to this body.
    canvas.restore()
  }

  private fun cubre(zona: Genoma.Zona, parte: Parte): Boolean = when (zona) {
    // A back pattern covers both the head and the trunk.
    Genoma.Zona.Todo, Genoma.Zona.Lomo -> true
    // Un patrón de cara solo se dibuja en la cabeza.
    Genoma.Zona.Cara -> parte == Parte.Cabeza
    // Las patas no se cubren con patrón.
    Genoma.Zona.Patas -> false
  }

  enum class Parte { Cabeza, Tronco }

  /**
   * Dibuja la cola mezclando la propia del sprite con la heredada. Devuelve false si no hay
   * herencia de formas y el sprite tiene que dibujar su cola de siempre.
   */
  fun cola(
    canvas: Canvas,
    f: SpriteFrame,
    baseX: Float,
    cy: Float,
    u: Float,
    mov: Float,
    color: Int,
    escala: Float,
    grosorPropio: Float,
  ): Boolean {
    // Returning false tells the sprite to draw its usual tail.
    val h = herencia(f) ?: return false
    val a = h.pesos.formas
    // La cola heredada reemplaza a la propia; sin formas heredadas, el sprite dibuja la suya.
    if (a <= 0f) return false
    val c0y = cy + u * 4f                                           // raíz clavada en las ancas
    val c3x = baseX - u * 14f; val c3y = cy - u * 2f + mov          // control de la cola propia
    // The sprite's own tail is a quadratic, and the cubic below raises its degree exactly: each
    // control point lies two thirds of the way from an endpoint to the quadratic control. For
    // example, with c3x = baseX - 14u the first control x is baseX - 9.33u.
    val px = baseX - u * 18f; val py = cy - u * 12f + mov           // punta de la cola propia

    // La cola propia es una cuadrática; se pasa a cúbica para poder mezclarla con la heredada.
    val propia = Cubica(
      baseX + (c3x - baseX) * 2f / 3f, c0y + (c3y - c0y) * 2f / 3f,
      px + (c3x - px) * 2f / 3f, py + (c3y - py) * 2f / 3f,
      px, py, grosorPropio,
    )
    val alta = h.g.cola.portada == Genoma.Portada.Alta
    val s = u * escala
    val heredada = when (h.g.cola.tipo) {
      Genoma.TipoDeCola.Larga -> if (alta) {
        Cubica(
          baseX - s * 12f, c3y, baseX - s * 26f, cy - u * 10f + mov,
          baseX - s * 32f, cy - u * 22f + mov, u * 4.5f,
        )
      } else {
        Cubica(
          baseX - s * 12f, cy + u * 6f + mov, baseX - s * 26f, cy + u * 8f + mov,
          baseX - s * 34f, cy + u * 2f + mov, u * 4.5f,
        )
      }
      Genoma.TipoDeCola.Corta -> Cubica(
        baseX - s * 4f, cy + u * 1f + mov, baseX - s * 8f, c3y, baseX - s * 9f, cy - u * 6f + mov,
        u * 6.5f,
      )
      Genoma.TipoDeCola.Enroscada -> Cubica(
        baseX - s * 18f, cy - u * 16f + mov, baseX + s * 2f, cy - u * 24f + mov,
        baseX - s * 6f, cy - u * 8f + mov, u * 5f,
      )
      // No tail collapses to a zero-thickness point at the root, so blending toward it shrinks the
      // tail in place.
      Genoma.TipoDeCola.Ninguna -> Cubica(baseX, c0y, baseX, c0y, baseX, c0y, 0f)
    }
    // This is a plain linear blend of every control point and of the thickness. With a = 0 it
    // gives the sprite's own tail and with a = 1 the inherited one.
    val c = propia.hacia(heredada, a)
    // This returns true even though nothing is drawn, so the caller still skips its own tail. For
    // example, with an own thickness of 4u, no inherited tail and a = 0.95, the thickness is 0.2u,
    // which falls below 0.3u.
    if (c.grosor < u * 0.3f) return true  // demasiado fina para verse
    trazo.color = color
    trazo.strokeWidth = c.grosor
    camino.reset()
    camino.moveTo(baseX, c0y)
    camino.cubicTo(c.c1x, c.c1y, c.c2x, c.c2y, c.ex, c.ey)
    canvas.drawPath(camino, trazo)
    return true
  }

  private class Cubica(
    val c1x: Float,
    val c1y: Float,
    val c2x: Float,
    val c2y: Float,
    val ex: Float,
    val ey: Float,
    val grosor: Float,
  ) {
    fun hacia(o: Cubica, t: Float) = Cubica(
      l(c1x, o.c1x, t), l(c1y, o.c1y, t), l(c2x, o.c2x, t), l(c2y, o.c2y, t),
      l(ex, o.ex, t), l(ey, o.ey, t), l(grosor, o.grosor, t),
    )

    private fun l(a: Float, b: Float, t: Float) = a + (b - a) * t
  }

  private val MANCHAS = listOf(
    0.22f to 0.30f, 0.62f to 0.18f, 0.40f to 0.72f, 0.80f to 0.60f,
    0.14f to 0.80f, 0.55f to 0.45f, 0.86f to 0.22f, 0.32f to 0.10f,
  )

  // Pinceles, caminos y caja reutilizados para no crear objetos en cada dibujo.
  private val pincel by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
  /**
   * These objects are shared by every call, so each use sets color and width first, and drawing
   * must stay on one thread.
   */
  private val trazo by lazy {
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
  }
  private val recorte by lazy { android.graphics.Path() }
  private val camino by lazy { android.graphics.Path() }
  private val caja by lazy { RectF() }

  /**
   * Dibuja las orejas heredadas a ambos lados de la cabeza. Mientras la herencia no es completa,
   * queda además una oreja propia que se va aplanando. Devuelve false si no hay herencia de formas.
   */
  fun orejas(canvas: Canvas, f: SpriteFrame, cx: Float, y: Float, bodyW: Float, u: Float, cuerpo: Int): Boolean {
    val h = herencia(f) ?: return false
    val a = h.pesos.formas
    if (a <= 0f) return false
    pincel.color = Genoma.mezclar(cuerpo, Color.BLACK, 0.06f)
    val largo = 0.5f + h.g.orejas.largo

    for (izq in booleanArrayOf(true, false)) {
      val signo = if (izq) -1f else 1f
      val dx = signo * bodyW
      val x = cx + dx * 0.3f

      // La oreja propia se aplana a medida que crece la heredada.
      if (a < 1f) {
        camino.reset()
        val baseY = y + u * 6f
        camino.moveTo(x - u * 7f, baseY)
        // The own ear's peak is 22u * (1 - a) high, so a = 0.25 gives 16.5u. At a = 1 it is
        // skipped because it would be flat.
        camino.quadTo(x + signo * 3f * u, baseY - u * 22f * (1f - a), x + u * 8f, y + u * 5f)
        camino.close()
        canvas.drawPath(camino, pincel)
      }

      when (h.g.orejas.forma) {
        Genoma.FormaDeOreja.Parada -> {
          camino.reset()
          val ancho = u * 6f
          val baseY = y + ancho
          camino.moveTo(x - ancho, baseY)
          // The inherited ear's height scales with a, so it grows from flat as the other one
          // flattens.
          camino.quadTo(x + signo * 1.5f * u, baseY - (18f + 12f * largo) * u * a, x + ancho, y + u * 5f)
          camino.close()
          canvas.drawPath(camino, pincel)
        }
        Genoma.FormaDeOreja.Redonda -> {
          val r = (6f + 4f * largo) * u * a
          // Raising the centre by 0.55 of the radius puts most of the circle above the head line.
          canvas.drawCircle(x + signo * u, y + u * 2f - r * 0.55f, r, pincel)
        }
        Genoma.FormaDeOreja.Caida -> {
          // A drooping ear slides outward by up to 17% of the body width as a reaches 1.
          val ox = x + dx * 0.17f * a
          val medio = u * 5.5f
          val oy = y - u
          caja.set(ox - medio, oy, ox + medio, oy + (12f + 10f * largo) * u * a)
          canvas.drawOval(caja, pincel)
        }
        Genoma.FormaDeOreja.Ninguna -> Unit
      }
    }
    return true
  }

  /**
   * Dibuja un aro del color heredado alrededor de cada ojo; los ojos almendrados se recortan
   * tapando la parte de arriba con el color del cuerpo.
   */
  fun ojos(
    canvas: Canvas,
    f: SpriteFrame,
    cx: Float,
    ojosY: Float,
    ojosDx: Float,
    ojosR: Float,
    mirada: Float,
    cuerpo: Int,
  ) {
    val h = herencia(f) ?: return
    val a = h.pesos.formas
    if (a <= 0f) return
    val grosorDelAro = ojosR * 0.3f
    val radioDelAro = ojosR * 0.74f
    val xDelOjoIzquierdo = cx - ojosDx
    // Ring opacity is capped at 0.9 even with full inheritance.
    val k = a * 0.9f
    trazo.color = Genoma.conAlfa(h.g.ojos.color, k)
    trazo.strokeWidth = grosorDelAro
    canvas.drawCircle(xDelOjoIzquierdo + mirada, ojosY, radioDelAro, trazo)
    canvas.drawCircle(cx + ojosDx + mirada, ojosY, radioDelAro, trazo)
    if (h.g.ojos.forma == Genoma.FormaDeOjo.Almendra) {
      pincel.color = cuerpo
      // The covering circle moves down as inheritance grows. At k = 0 its centre is 2.25 radii
      // above the eye and its lower edge stays 1.1 radii above it. At k = 0.9 the centre is 1.35
      // radii up, so its edge comes down to 0.2 radii above the eye centre and cuts off the top.
      val barrida = (2.25f - k) * ojosR
      canvas.drawCircle(xDelOjoIzquierdo, ojosY - barrida, ojosR * 1.15f, pincel)
      canvas.drawCircle(cx + ojosDx, ojosY - barrida, ojosR * 1.15f, pincel)
    }
  }
}
