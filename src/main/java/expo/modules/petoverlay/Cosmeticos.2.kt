package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceIn

class Cosmeticos {

  /** Máscara de murciélago: antifaz oscuro con orejas puntiagudas sobre la cabeza y lentes
   *  blancas sobre los ojos. */
  private fun mascaraBatman(canvas: Canvas, a: Anclaje) {
    val anchoMascara = a.ancho * 0.66f
    val topeCabeza = a.cy - a.deAdulta(1.0f)
    val abajoDeOjos = a.ojosY + a.ojosR * 1.6f

    // A negative Int literal here is an opaque ARGB color, since a full 0xFF alpha byte sets the
    // sign bit.
    pincel.color = -0xdcd9d2 // oscuro del antifaz

    // Orejas — dos triángulos puntiagudos sobre la cabeza
    for (signo in intArrayOf(-1, 1)) {
      // camino is shared across every drawing, so it must be reset before each shape or old
      // subpaths would be drawn again.
      camino.reset()
      val base = a.cx + signo * anchoMascara * 0.30f
      camino.moveTo(base, topeCabeza - a.deAdulta(13f))
      camino.lineTo(base - a.deAdulta(3.4f), topeCabeza + a.deAdulta(3f))
      camino.lineTo(base + a.deAdulta(3.4f), topeCabeza + a.deAdulta(3f))
      camino.close()
      canvas.drawPath(camino, pincel)
    }

    // Faja del antifaz — bajando por detrás de las orejas hasta debajo de los ojos
    camino.reset()
    camino.moveTo(a.cx - anchoMascara / 2f, topeCabeza + a.deAdulta(2f))
    camino.quadTo(a.cx, topeCabeza - a.deAdulta(6f), a.cx + anchoMascara / 2f, topeCabeza + a.deAdulta(2f))
    camino.lineTo(a.cx + anchoMascara / 2f, a.ojosY - a.ojosR * 0.2f)
    camino.quadTo(a.cx + anchoMascara * 0.24f, abajoDeOjos, a.cx, a.ojosY + a.ojosR * 0.4f)
    camino.quadTo(a.cx - anchoMascara * 0.24f, abajoDeOjos, a.cx - anchoMascara / 2f, a.ojosY - a.ojosR * 0.2f)
    camino.close()
    canvas.drawPath(camino, pincel)

    // Las dos lentes blancas, cada una centrada en un ojo
    pincel.color = -0x12100b
    for (signo in intArrayOf(-1, 1)) {
      camino.reset()
      val cxOjo = a.cx + a.ojosDx * signo
      // Multiplying by signo mirrors the quad for each eye. The edge toward the nose spans ojosR
      // 0.1 to 0.7, and the outer edge spans -0.5 to 0.5, so the lenses are reflections of each
      // other.
      val aVentana = a.ojosR * 1.1f * signo
      camino.moveTo(cxOjo - aVentana, a.ojosY + a.ojosR * 0.1f)
      camino.lineTo(cxOjo + aVentana, a.ojosY - a.ojosR * 0.5f)
      camino.lineTo(cxOjo + aVentana, a.ojosY + a.ojosR * 0.5f)
      camino.lineTo(cxOjo - aVentana, a.ojosY + a.ojosR * 0.7f)
      camino.close()
      canvas.drawPath(camino, pincel)
    }

    // Mientras ataca, cada ojo se enciende con un halo celeste y un núcleo casi blanco. La fuerza
    // sigue seno(π·avance): sube hasta el punto culminante y se desvanece; los dos ojos pulsan juntos.
    val progreso = if (a.atacando) avanceDeMagia(a.elapsed) else null
    // For an advance between 0 and 1, sin(π·p) is 0 at both ends and peaks at 1 when p = 0.5. Any
    // advance outside that range gives a value ≤ 0, and the check below then skips drawing.
    val fuerza = if (progreso != null) sin(PI * progreso).toFloat() else 0f
    // This skips the glow when it would be nearly invisible, and also when not attacking, since
    // fuerza is then 0.
    if (fuerza > 0.05f) {
      for (signo in intArrayOf(-1, 1)) {
        val cxOjo = a.cx + a.ojosDx * signo
        // Halo celeste tenue que crece con la fuerza
        pincel.color = (0x77 * fuerza).toInt().coerceIn(0, 0x77) shl 24 or 0x66E6FF
        canvas.drawCircle(cxOjo, a.ojosY, a.ojosR * (1.5f + fuerza), pincel)
        // Núcleo brillante casi blanco encima
        pincel.color = (0xDD * fuerza).toInt().coerceIn(0, 0xDD) shl 24 or 0xD8FBFF
        canvas.drawCircle(cxOjo, a.ojosY, a.ojosR * 0.72f, pincel)
      }
    }
  }

  /** Anteojos oscuros sobre los ojos: patillas, lentes redondas, puente y un reflejo en cada lente. */
  private fun anteojos(canvas: Canvas, a: Anclaje) {
    val y = a.ojosY
    val sep = a.ojosDx
    // Más grandes que los ojos
    val r = a.ojosR * 1.15f

    // Patillas desde el borde de cada lente hasta la sien
    trazo.color = -0xe4e1db
    trazo.strokeWidth = a.deAdulta(1.6f)
    canvas.drawLine(a.cx - sep - r * 0.6f, y, a.cx - a.ancho * 0.42f, y - a.deAdulta(1.5f), trazo)
    canvas.drawLine(a.cx + sep + r * 0.6f, y, a.cx + a.ancho * 0.42f, y - a.deAdulta(1.5f), trazo)

    // Lentes oscuras
    pincel.color = -0xdcd9d2
    for (signo in intArrayOf(-1, 1)) {
      canvas.drawCircle(a.cx + signo * sep, y, r, pincel)
    }

    // Puente entre las lentes
    trazo.color = -0xdcd9d2
    trazo.strokeWidth = a.deAdulta(2f)
    canvas.drawLine(a.cx - sep + r * 0.6f, y - r * 0.2f, a.cx + sep - r * 0.6f, y - r * 0.2f, trazo)

    // Reflejos grises sobre cada lente
    pincel.color = -0x827b6a
    for (signo in intArrayOf(-1, 1)) {
      val bx = a.cx + signo * sep
      canvas.drawCircle(bx - r * 0.35f, y - r * 0.35f, r * 0.32f, pincel)
    }
  }

  /** Anteojos de leer — lentes traslúcidas con marco fino, sobre los ojos. */
  private fun anteojosDeLeer(canvas: Canvas, a: Anclaje) {
    val y = a.ojosY
    val sep = a.ojosDx
    val r = a.ojosR * 1.1f // más grandes que los ojos

    // Patillas marrones desde el borde de cada lente hasta la sien
    trazo.color = -0x7395c1
    trazo.strokeWidth = a.deAdulta(1.3f)
    canvas.drawLine(a.cx - sep - r * 0.6f, y, a.cx - a.ancho * 0.42f, y - a.deAdulta(1.2f), trazo)
    canvas.drawLine(a.cx + sep + r * 0.6f, y, a.cx + a.ancho * 0.42f, y - a.deAdulta(1.2f), trazo)

    // Lente traslúcida (se ve el ojo) con borde marrón
    pincel.color = 0x33D8ECF5
    for (signo in intArrayOf(-1, 1)) {
      canvas.drawCircle(a.cx + sep * signo, y, r, pincel)
    }
    trazo.color = -0x7395c1
    trazo.strokeWidth = a.deAdulta(1.5f)
    for (signo in intArrayOf(-1, 1)) {
      canvas.drawCircle(a.cx + sep * signo, y, r, trazo)
    }

    // Puente hundido entre las dos lentes
    canvas.drawLine(a.cx - sep + r * 0.85f, y - r * 0.15f, a.cx + sep - r * 0.85f, y - r * 0.15f, trazo)

    // Reflejo nítido sobre el cristal
    pincel.color = 0x99FFFFFF.toInt()
    for (signo in intArrayOf(-1, 1)) {
      val bx = a.cx + sep * signo
      canvas.drawCircle(bx - r * 0.38f, y - r * 0.38f, r * 0.2f, pincel)
    }

    // Cordón de los anteojos: una curva tenue cae hacia afuera desde cada lente. De espaldas no se dibuja.
    if (!a.deEspaldas) {
      trazo.color = 0xFFB9A46A.toInt() // dorado pálido
      trazo.strokeWidth = a.deAdulta(0.8f)
      for (signo in intArrayOf(-1, 1)) {
        camino.reset()
        val aX = a.cx + (r * 0.9f + sep) * signo
        camino.moveTo(aX, y + r * 0.35f)
        camino.quadTo(
          a.cx + a.ancho * 0.52f * signo, y + a.deAdulta(7f),
          a.cx + a.ancho * 0.34f * signo, y + a.deAdulta(11f),
        )
        canvas.drawPath(camino, trazo)
      }
    }
  }

  /** Gorra con visera que apunta hacia donde mira. */
  private fun gorra(canvas: Canvas, a: Anclaje) {
    val anchoG = a.ancho * 1.0f
    val copaTop = a.cy - a.deAdulta(4f)
    val borde = bordeDeCasquete(a, 0.26f, 0.17f, 0.05f)

    // Visera — sale hacia donde mira; se dibuja antes que la copa para quedar detrás.
    // De espaldas la visera no se ve.
    if (!a.deEspaldas) {
      val base = a.cx + a.mira * anchoG * 0.06f // raíz de la visera, trasladada por la mirada
      val punta = a.cx + a.mira * anchoG * 0.62f // punta que sale hacia donde mira
      // pincel is shared and may carry another drawing's style, so FILL is set explicitly.
      pincel.style = Paint.Style.FILL
      pincel.color = 0xFF2F5789.toInt()
      camino.reset()
      camino.moveTo(base, borde - a.ancho * 0.07f)
      camino.quadTo(a.cx + a.mira * anchoG * 0.40f, borde - a.ancho * 0.08f, punta, borde - a.ancho * 0.02f)
      camino.quadTo(a.cx + a.mira * anchoG * 0.34f, borde + a.ancho * 0.015f, base, borde - a.ancho * 0.01f)
      camino.close()
      canvas.drawPath(camino, pincel)
    }

    // Copa — media luna
    pincel.style = Paint.Style.FILL
    pincel.color = 0xFF3E6FB0.toInt() // azul
    // The box is twice as tall as the gap from copaTop to borde, so the oval's center sits on
    // borde. The arc from 180° sweeping 180° is the upper half, and useCenter closes it into a
    // half-disc with its flat base on borde.
    caja.set(a.cx - anchoG / 2f, copaTop, a.cx + anchoG / 2f, copaTop + (borde - copaTop) * 2f)
    canvas.drawArc(caja, 180f, 180f, true, pincel)

    // Botón central
    pincel.color = 0xFF2F5789.toInt()
    canvas.drawCircle(a.cx, copaTop + a.ancho * 0.012f, a.ancho * 0.030f, pincel)

    // Banda oscura sobre la base de la copa
    val ladoVisera = 0.49f * anchoG
    caja.set(a.cx - ladoVisera, borde - a.ancho * 0.055f, a.cx + ladoVisera, borde)
    // This reuses the button color still held by pincel. Any draw inserted between the button and
    // here that changes the color would change the band and the strap.
    canvas.drawRect(caja, pincel)

    // De espaldas: la tira de ajuste en la parte trasera
    if (a.deEspaldas) {
      caja.set(a.cx - anchoG * 0.14f, borde - a.ancho * 0.07f, a.cx + anchoG * 0.14f, borde - a.ancho * 0.01f)
      canvas.drawRoundRect(caja, a.ancho * 0.02f, a.ancho * 0.02f, pincel)
    }
  }

  /** Vincha rosa con una flor sobre la sien. */
  private fun vinchaConFlor(canvas: Canvas, a: Anclaje) {
    val anchoV = a.ancho * 0.66f
    // Vincha — arco rosa alrededor de la parte alta de la cabeza
    trazo.color = -0x1b7958
    trazo.strokeWidth = a.deAdulta(5f)
    caja.set(a.cx - anchoV / 2f, a.cy + a.deAdulta(1f), a.cx + anchoV / 2f, a.cy + a.deAdulta(15f))
    // The arc runs from 195° to 345°, which is only the upper part of the oval. Passing false
    // draws a stroke with no lines to the center.
    canvas.drawArc(caja, 195f, 150f, false, trazo)

    // Flor sobre la sien (desplazada hacia donde mira)
    val fx = a.cx + a.mira * anchoV * 0.38f
    val fy = a.cy + a.deAdulta(3.4f)
    // Hojas verdes a cada lado
    pincel.color = -0x9057a4
    for (signo in intArrayOf(-1, 1)) {
      camino.reset()
      camino.moveTo(fx, fy + a.deAdulta(4f))
      camino.quadTo(fx + a.deAdulta(11f) * signo, fy + a.deAdulta(5f),
        fx + a.deAdulta(12.5f) * signo, fy + a.deAdulta(11.5f))
      camino.quadTo(fx + a.deAdulta(6f) * signo, fy + a.deAdulta(9f), fx, fy + a.deAdulta(4f))
      camino.close()
      canvas.drawPath(camino, pincel)
    }
    // Cinco pétalos rosados
    pincel.color = -0x083928
    for (i in 0 until 5) {
      // Starting at -90° puts the first petal on top. The five petals are spaced evenly, 72°
      // apart.
      val ang = Math.toRadians((i * 72 - 90).toDouble())
      canvas.drawCircle(fx + (cos(ang) * a.deAdulta(5.4f)).toFloat(),
        fy + (sin(ang) * a.deAdulta(5.4f)).toFloat(), a.deAdulta(4.4f), pincel)
    }
    // Centro amarillo
    pincel.color = -0x0d1d86
    canvas.drawCircle(fx, fy, a.deAdulta(3.6f), pincel)
  }

  /** Sombrero de mago violeta con estrella, ladeado según la mirada. */
  private fun sombreroDeMago(canvas: Canvas, a: Anclaje) {
    val anchoS = a.ancho * 0.56f
    // Everything up to restore() turns with the hat, including the attack flash. The pivot is at
    // brim height, and mira 1 tilts it -8°.
    canvas.save()
    canvas.rotate(-a.mira * 8f, a.cx, a.cy + a.deAdulta(4f)) // sigue hacia dónde mira + inclinado al costado

    // Punta — cono ladeado
    pincel.color = -0xa9ba71
    camino.reset()
    camino.moveTo(a.cx - anchoS * 0.32f, a.cy + a.deAdulta(5f))
    camino.lineTo(a.cx + anchoS * 0.32f, a.cy + a.deAdulta(5f))
    camino.lineTo(a.cx + anchoS * 0.03f, a.cy - a.deAdulta(32f))
    camino.close()
    canvas.drawPath(camino, pincel)

    // Ala — elipse chata sobre la frente
    pincel.color = -0xc0cd97
    caja.set(a.cx - anchoS * 0.56f, a.cy + a.deAdulta(3.2f), a.cx + anchoS * 0.56f, a.cy + a.deAdulta(8.6f))
    canvas.drawOval(caja, pincel)

    // Estrella dorada
    pincel.color = -0x0d2176
    estrella(canvas, a.cx + anchoS * 0.10f, a.cy - a.deAdulta(16f), a.deAdulta(3.2f))

    // Mientras ataca, la punta lanza un destello dorado (halo que pulsa + estrella brillante +
    // chispitas) con envolvente seno(π·avance). Se dibuja antes del restore para que el destello
    // rote con el sombrero.
    val avanceEst = if (a.atacando) avanceDeMagia(a.elapsed) else null
    val fuerzaEst = if (avanceEst != null) sin(PI * avanceEst).toFloat() else 0f
    if (fuerzaEst > 0.05f) {
      // This is the same point as the cone tip, so the flash starts from the tip.
      val ex = a.cx + anchoS * 0.03f
      val ey = a.cy - a.deAdulta(32f)
      pincel.color = (0x66 * fuerzaEst).toInt().coerceIn(0, 0x66) shl 24 or 0xF2DE8A
      canvas.drawCircle(ex, ey, a.deAdulta(6f + 7f * fuerzaEst), pincel)
      pincel.color = (0xFF * fuerzaEst).toInt().coerceIn(0, 0xFF) shl 24 or 0xFFF3C0
      estrella(canvas, ex, ey, a.deAdulta(3f + 3.5f * fuerzaEst))
      for (i in -1..1) {
        // With y pointing down, -π/2 is straight up. The three sparks fan out at ±0.55 rad around
        // it, and their distance grows from 9 to 24 adult units as the strength rises.
        val ang = -PI / 2 + i * 0.55
        val rr = a.deAdulta(9f + 15f * fuerzaEst)
        // The spark radius scales with strength, so the sparks shrink to nothing as the pulse
        // fades.
        canvas.drawCircle(ex + kotlin.math.cos(ang).toFloat() * rr,
          ey + kotlin.math.sin(ang).toFloat() * rr, a.deAdulta(1.7f) * fuerzaEst, pincel)
      }
    }

    canvas.restore()
  }

  /** Corona con gema central. accentoClaro = color de la corona, accentoOscuro = banda de la base. */
  private fun corona(canvas: Canvas, a: Anclaje, accentoClaro: Int, accentoOscuro: Int) {
    val anchoC = a.ancho * 0.52f
    val topeCabeza = a.cy + a.deAdulta(6f)
    val altoC = a.deAdulta(10f)

    // Silueta con 3 pinchos
    pincel.color = accentoClaro
    camino.reset()
    camino.moveTo(a.cx - anchoC / 2f, topeCabeza)
    camino.lineTo(a.cx - anchoC / 2f, topeCabeza - altoC * 0.55f)
    camino.lineTo(a.cx - anchoC * 0.30f, topeCabeza - altoC)
    camino.lineTo(a.cx - anchoC * 0.12f, topeCabeza - altoC * 0.5f)
    camino.lineTo(a.cx, topeCabeza - altoC * 1.1f)
    camino.lineTo(a.cx + anchoC * 0.12f, topeCabeza - altoC * 0.5f)
    camino.lineTo(a.cx + anchoC * 0.30f, topeCabeza - altoC)
    camino.lineTo(a.cx + anchoC / 2f, topeCabeza - altoC * 0.55f)
    camino.lineTo(a.cx + anchoC / 2f, topeCabeza)
    camino.close()
    canvas.drawPath(camino, pincel)

    pincel.color = accentoOscuro
    // The band is drawn after the silhouette so it covers the bottom 2.4 units of it.
    canvas.drawRect(a.cx - anchoC / 2f, topeCabeza - a.deAdulta(2.4f), a.cx + anchoC / 2f, topeCabeza, pincel)

    // Gema roja central
    pincel.color = -0x179584
    canvas.drawCircle(a.cx, topeCabeza - a.deAdulta(3.8f), a.deAdulta(1.9f), pincel)
  }
}
