package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class Cosmeticos {

    private fun curacionDeVarita(c: Canvas, a: Anclaje) {
        val t = avanceDeMagia(a.elapsed) ?: return  // no aparece fuera de su turno
        // s goes 0 → 1 → 0 as t goes 0 → 1, peaking at t = 0.5. Every fade and size below scales
        // with it.
        val s = sin(PI * t).toFloat()
        if (s < 0.05f) return                       // punto de inicio y final, invisible
        val y = a.cy - a.deAdulta(6f)               // altura del pecho de la mascota
        // This ranges from 0.7 to 1.0 and completes three half-waves per cycle, so the halo throbs
        // faster than it fades in.
        val pulso = 0.85f + 0.15f * sin(PI * t * 3).toFloat()

        // 1. Halo verde que crece detrás de la mascota y palpita con el brillo.
        pincel.color = (48 * s).toInt().coerceIn(0, 48) shl 24 or 0x88E58A
        c.drawCircle(a.cx, y, a.ancho * 0.92f * pulso, pincel)
        pincel.color = (34 * s).toInt().coerceIn(0, 34) shl 24 or 0x88E58A
        c.drawCircle(a.cx, y, a.ancho * 1.25f * pulso, pincel)

        // 2. Anillos sobre el piso que se expanden y se desvanecen, en dos tandas
        //    desfasadas medio ciclo, como ondas de agua.
        val suelo = if (a.pisoY > 0f) a.pisoY else a.cy + a.deAdulta(34f)
        for (k in 0..1) {
            // The two rings run half a cycle apart. At t = 0.7 they sit at f = 0.7 and f = 0.2
            // (1.2 % 1). Each ring rises 62 units from the floor and fades as (1 − f).
            val f = (t + k * 0.5f) % 1f
            val anillo = suelo - a.deAdulta(62f) * f
            val etemA = a.ancho * (0.35f + 0.75f * f)
            val etemB = etemA * 0.26f
            caja.set(a.cx - etemA, anillo - etemB, a.cx + etemA, anillo + etemB)
            trazo.color = (s * 170 * (1f - f)).toInt().coerceIn(0, 170) shl 24 or 0x88E58A
            trazo.strokeWidth = a.deAdulta(2.6f)
            c.drawOval(caja, trazo)
        }

        // 3. Estrellitas que ascienden en espiral alrededor de la mascota.
        val vuelta = 0.52f
        for (i in 0 until 12) {
            // An offset of i/12 spaces the twelve stars evenly along the climb. Each one rises 26
            // units, and its alpha and size shrink toward the top.
            val f = (i / 12f + t) % 1f
            // The radius peaks at f = 0.5 (0.84·ancho), so the spiral widens mid-climb and narrows
            // at both ends.
            val r = a.ancho * (0.50f + 0.34f * sin(PI * f).toFloat())
            val px = a.cx + r * cos(vuelta * i + 2.4f * t).toFloat()
            val py = y + r * sin(vuelta * i + 2.4f * t).toFloat() * 0.42f -
                a.deAdulta(26f) * f
            pincel.color = (238 * s * (1f - f)).toInt().coerceIn(0, 238) shl 24 or 0x88E58A
            estrella(c, px, py, a.deAdulta(3.4f) * s * (1f - 0.6f * f))
        }

        // 4. Cruz de luz que flota sobre la cabeza y se desvanece al subir.
        val cruzY = a.cy - a.deAdulta(52f) - t * a.deAdulta(16f)
        val brazo = a.deAdulta(7.5f) * s
        val grueso = a.deAdulta(2.8f)
        pincel.color = (s * 255).toInt().coerceIn(0, 255) shl 24 or 0xC8FFC8
        c.drawRect(a.cx - grueso, cruzY - brazo, a.cx + grueso, cruzY + brazo, pincel)
        c.drawRect(a.cx - brazo, cruzY - grueso, a.cx + brazo, cruzY + grueso, pincel)
    }

    private fun hacha(c: Canvas, a: Anclaje) {
        val d = a.mira
        // Every horizontal offset is multiplied by a.mira, so the weapon follows the side a.mira
        // selects.
        val px = a.cx + a.ancho * 0.50f * d
        val py = a.cy + a.deAdulta(16f)
        val cx = a.cx + a.ancho * 0.84f * d
        val cy = a.cy - a.deAdulta(42f)
        // Mango.
        trazo.color = 0xFF6B7280.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        val mangoX = (cx - px) / Math.hypot((cx - px).toDouble(), (cy - py).toDouble()).toFloat()
            .coerceAtLeast(0.001f)
        val mangoY = (cy - py) / Math.hypot((cx - px).toDouble(), (cy - py).toDouble()).toFloat()
            .coerceAtLeast(0.001f)
        c.drawLine(px, py, cx + mangoX * a.deAdulta(6f), cy + mangoY * a.deAdulta(6f), trazo)
        // Hoja: arco de metal amarrado al mango, con filo cóncavo mirando hacia afuera.
        val ext = a.deAdulta(12f) * d
        val top = cy - a.deAdulta(12f)
        val barbX = cx + a.deAdulta(30f) * d
        val barbY = cy + a.deAdulta(2f)
        val bot = cy + a.deAdulta(15f)
        camino.reset()
        camino.moveTo(cx, cy - a.deAdulta(8f))
        camino.lineTo(cx + ext, top)
        camino.quadTo(barbX, barbY, cx + ext, bot)
        camino.lineTo(cx, cy + a.deAdulta(11f))
        camino.quadTo(cx + d * a.deAdulta(7f), cy + a.deAdulta(1.5f), cx, cy - a.deAdulta(8f))
        camino.close()
        pincel.color = 0xFFB9C0CC.toInt()
        c.drawPath(camino, pincel)
        // Reflejo martillado sobre el acero.
        camino.reset()
        camino.moveTo(cx + ext, top)
        camino.quadTo(barbX, barbY, cx + ext, bot)
        trazo.color = 0xFFE6EAF0.toInt()
        trazo.strokeWidth = a.deAdulta(2.4f)
        c.drawPath(camino, trazo)
    }

    private fun lanza(c: Canvas, a: Anclaje) {
        val d = a.mira
        val px = a.cx + a.ancho * 0.42f * d
        val py = a.cy + a.deAdulta(20f)
        val cx = a.cx + a.ancho * 1.0f * d
        val cy = a.cy - a.deAdulta(56f)
        trazo.color = 0xFFA8763C.toInt()
        trazo.strokeWidth = a.deAdulta(2.8f)
        c.drawLine(px, py, cx, cy, trazo)
        val largo = Math.hypot((cx - px).toDouble(), (cy - py).toDouble()).toFloat().coerceAtLeast(0.001f)
        val ejeX = (cx - px) / largo
        val ejeY = (cy - py) / largo
        val perpX = -ejeY
        val ancho = a.deAdulta(4.5f)
        pincel.color = 0xFFC9D0DC.toInt()
        camino.reset()
        camino.moveTo(cx + ejeX * a.deAdulta(10f), cy + ejeY * a.deAdulta(10f))
        // The perpendicular of the shaft axis is (perpX, ejeX), that is (−ejeY, ejeX). The base
        // corners sit ±ancho along it, and the tip sits 10 units ahead along the axis.
        camino.lineTo(cx - perpX * ancho, cy - ejeX * ancho)
        camino.lineTo(cx + perpX * ancho, cy + ejeX * ancho)
        camino.close()
        c.drawPath(camino, pincel)
    }

    private fun estocada(c: Canvas, a: Anclaje) {
        val t = avanceDeMagia(a.elapsed) ?: return
        val s = sin(PI * t).toFloat()
        if (s < 0.05f) return
        val y = a.cy - a.deAdulta(8f)
        val inicio = a.cx + a.mira * a.ancho * 0.30f
        // With s = 1 the thrust reaches 1.5·ancho ahead, and it retracts to 0.4·ancho as s falls.
        val fin = a.cx + a.mira * a.ancho * (0.40f + 1.10f * s)   // se extiende hacia adelante
        // Estela de energía: halo ancho + núcleo blanco, ambos crecen con el brillo.
        trazo.color = (s * 119).toInt().coerceIn(0, 119) shl 24 or 0x99E6FF
        trazo.strokeWidth = a.deAdulta(7f) * s
        c.drawLine(inicio, y, fin, y, trazo)
        trazo.color = (s * 255).toInt().coerceIn(0, 255) shl 24 or 0xFFFFFF
        trazo.strokeWidth = a.deAdulta(2.6f) * s
        c.drawLine(inicio, y, fin, y, trazo)
        // Punta de energía al frente.
        pincel.color = (102 * s).toInt().coerceIn(0, 102) shl 24 or 0x99E6FF
        c.drawCircle(fin, y, a.deAdulta(9f) * s, pincel)
        pincel.color = (s * 255).toInt().coerceIn(0, 255) shl 24 or 0xD8FBFF
        c.drawCircle(fin, y, a.deAdulta(3.6f) * s, pincel)
        // Destello cruzado que se abre al llegar al objetivo.
        trazo.color = (s * 204).toInt().coerceIn(0, 204) shl 24 or 0xFFFFFF
        trazo.strokeWidth = a.deAdulta(1.8f)
        for (k in 0 until 4) {
            // The four rays sit 90° apart, starting 0.5 rad off the axes, so they form a tilted X.
            // The inner 6 units stay empty around the tip.
            val ang = k * (PI / 2).toFloat() + 0.5f
            val r0 = a.deAdulta(6f)
            val r1 = a.deAdulta(11f + 7f * s)
            c.drawLine(fin + cos(ang) * r0, y + sin(ang) * r0, fin + cos(ang) * r1, y + sin(ang) * r1, trazo)
        }
    }

    private fun katana(c: Canvas, a: Anclaje) {
        val d = a.mira
        val px = a.cx + a.ancho * 0.50f * d
        val py = a.cy + a.deAdulta(16f)
        val cx = a.cx + a.ancho * 0.94f * d
        val cy = a.cy - a.deAdulta(54f)
        val largo = Math.hypot((cx - px).toDouble(), (cy - py).toDouble()).toFloat().coerceAtLeast(0.001f)
        val perpX = -(cy - py) / largo                    // normal perpendicular al filo
        val perpY = (cx - px) / largo
        // The guard sits 20% of the way from the grip end to the tip. The blade runs from there to
        // (cx, cy).
        val guardaX = px + (cx - px) * 0.20f
        val guardaY = py + (cy - py) * 0.20f
        val midX = (guardaX + cx) / 2f
        val midY = (guardaY + cy) / 2f
        val anchoHoja = a.deAdulta(2.8f)
        val espalda = a.deAdulta(5f)
        // Cuerpo de la hoja: espalda gruesa de un solo lado, filo afilado del otro.
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFD3D9E4.toInt()
        camino.reset()
        camino.moveTo(guardaX + perpX * anchoHoja, guardaY + perpY * anchoHoja)
        // Both control points lean toward +perp by espalda, which curves the whole blade to one
        // side. The back runs at espalda + anchoHoja and the edge at espalda − 1.1·anchoHoja, so
        // the blade tapers to a point at the tip.
        camino.quadTo(midX + perpX * (espalda + anchoHoja), midY + perpY * (espalda + anchoHoja), cx, cy)
        camino.quadTo(midX + perpX * (espalda - anchoHoja * 1.1f), midY + perpY * (espalda - anchoHoja * 1.1f),
            guardaX - perpX * anchoHoja, guardaY - perpY * anchoHoja)
        camino.close()
        c.drawPath(camino, pincel)
        // Línea del temple (hamon), más clara, hasta la punta.
        trazo.color = 0xFFF3F6FB.toInt()
        trazo.strokeWidth = a.deAdulta(1.1f)
        camino.reset()
        camino.moveTo(guardaX - perpX * anchoHoja * 0.4f, guardaY - perpY * anchoHoja * 0.4f)
        camino.quadTo(midX + perpX * (espalda - anchoHoja * 0.5f), midY + perpY * (espalda - anchoHoja * 0.5f), cx, cy)
        c.drawPath(camino, trazo)
        // Guarda (tsuba): pieza oscura que separa hoja de empuñadura.
        pincel.color = 0xFF3A3A44.toInt()
        caja.set(guardaX - a.deAdulta(4.6f), guardaY - a.deAdulta(4.6f),
            guardaX + a.deAdulta(4.6f), guardaY + a.deAdulta(4.6f))
        c.drawRoundRect(caja, a.deAdulta(1.6f), a.deAdulta(1.6f), pincel)
        pincel.color = 0xFF6E6E7C.toInt()
        caja.set(guardaX - a.deAdulta(2.6f), guardaY - a.deAdulta(2.6f),
            guardaX + a.deAdulta(2.6f), guardaY + a.deAdulta(2.6f))
        c.drawRoundRect(caja, a.deAdulta(1.2f), a.deAdulta(1.2f), pincel)
        // Empuñadura y sus amarres.
        trazo.color = 0xFF8E2C34.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        c.drawLine(px, py, guardaX, guardaY, trazo)
        trazo.color = 0xFFE6DCC8.toInt()
        trazo.strokeWidth = a.deAdulta(1.1f)
        // f = 0.25, 0.5 and 0.75 place three wraps evenly between the grip end and the guard, each
        // drawn across the perpendicular.
        for (k in 1..3) {
            val f = k / 4f
            val mx = px + (guardaX - px) * f
            val my = py + (guardaY - py) * f
            c.drawLine(mx - perpX * a.deAdulta(2f), my - perpY * a.deAdulta(2f),
                mx + perpX * a.deAdulta(2f), my + perpY * a.deAdulta(2f), trazo)
        }
    }

    private fun arco(c: Canvas, a: Anclaje) {
        val d = a.mira
        val base = a.cx + a.ancho * 0.82f * d
        val cy = a.cy - a.deAdulta(10f)
        val alto = a.ancho * 0.80f
        val curva = a.ancho * 0.46f
        trazo.color = 0xFF7A5230.toInt()
        trazo.strokeWidth = a.deAdulta(3f)
        camino.reset()
        camino.moveTo(base, cy - alto)
        // A quadratic curve passes halfway to its control point. This control sits 2·curva out, so
        // the bow bulges exactly curva at its middle. The string is the straight chord at x =
        // base.
        camino.quadTo(base + d * curva * 2f, cy, base, cy + alto)
        c.drawPath(camino, trazo)
        // Puños y cuerda fina.
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF5E3D22.toInt()
        c.drawCircle(base, cy - alto, a.deAdulta(2.2f), pincel)
        c.drawCircle(base, cy + alto, a.deAdulta(2.2f), pincel)
        trazo.color = 0xFFE9E4D6.toInt()
        trazo.strokeWidth = a.deAdulta(1.2f)
        c.drawLine(base, cy - alto, base, cy + alto, trazo)
    }

    private fun flechaDisparada(c: Canvas, a: Anclaje) {
        val t = avanceDeMagia(a.elapsed) ?: return
        val inicio = a.cx + a.mira * a.ancho * 0.86f
        val fin = a.cx + a.mira * a.ancho * 1.55f
        // The arrow travels from 0.86·ancho to 1.55·ancho in front of the pet over one cycle.
        val px = inicio + (fin - inicio) * t
        val py = a.cy - a.deAdulta(10f)
        // There is no brightness gate here. At t = 0 the arrow is fully opaque, at t = 0.5 its
        // alpha factor is 0.75, and at t = 1 it is gone.
        val a1 = (1f - t * t).coerceIn(0f, 1f)             // se desvanece al avanzar
        // Estela de viento.
        trazo.color = (a1 * 85).toInt().coerceIn(0, 85) shl 24 or 0xEDE6D0
        trazo.strokeWidth = a.deAdulta(1.4f)
        for (k in 1..3) {
            // Three streaks trail the arrow at 27, 40 and 53 units behind, each raised 1.2 units
            // more than the last.
            val cx = px - a.deAdulta(14f + 13f * k) * a.mira
            c.drawLine(cx, py - a.deAdulta(1.2f) * k, cx + a.deAdulta(9f) * a.mira, py - a.deAdulta(1.2f) * k, trazo)
        }
        // Asta y punta.
        trazo.color = (a1 * 255).toInt().coerceIn(0, 255) shl 24 or 0x8A5A2B
        trazo.strokeWidth = a.deAdulta(2f)
        c.drawLine(px - a.deAdulta(12f) * a.mira, py, px, py, trazo)
        pincel.color = (a1 * 255).toInt().coerceIn(0, 255) shl 24 or 0xC9D0DC
        camino.reset()
        camino.moveTo(px + a.deAdulta(5f) * a.mira, py)
        camino.lineTo(px, py - a.deAdulta(3f))
        camino.lineTo(px, py + a.deAdulta(3f))
        camino.close()
        c.drawPath(camino, pincel)
        // Plumas en el extremo.
        trazo.color = (a1 * 204).toInt().coerceIn(0, 204) shl 24 or 0xE86A7C
        trazo.strokeWidth = a.deAdulta(1.6f)
        c.drawLine(px - a.deAdulta(12f) * a.mira, py - a.deAdulta(3f), px - a.deAdulta(8f) * a.mira, py, trazo)
        c.drawLine(px - a.deAdulta(12f) * a.mira, py + a.deAdulta(3f), px - a.deAdulta(8f) * a.mira, py, trazo)
    }

    private fun estrellaCuatro(c: Canvas, cx: Float, cy: Float, r: Float, color: Int) {
        pincel.color = color
        camino.reset()
        camino.moveTo(cx, cy - r)
        // The inner vertices lie at 0.28·r on the diagonals, giving a four-point star with eight
        // vertices.
        val h = r * 0.28f
        camino.lineTo(cx + h, cy - h)
        camino.lineTo(cx + r, cy)
        camino.lineTo(cx + h, cy + h)
        camino.lineTo(cx, cy + r)
        camino.lineTo(cx - h, cy + h)
        camino.lineTo(cx - r, cy)
        camino.lineTo(cx - h, cy - h)
        camino.close()
        c.drawPath(camino, pincel)
    }

    private fun guadana(c: Canvas, a: Anclaje) {
        val d = a.mira
        val px = a.cx + a.ancho * 0.44f * d
        val py = a.cy + a.deAdulta(20f)
        val cx = a.cx + a.ancho * 0.96f * d
        val cy = a.cy - a.deAdulta(56f)
        trazo.color = 0xFF5B2A7A.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        c.drawLine(px, py, cx, cy, trazo)
        // Hoja curva grande saliendo de la punta.
        val dir = a.mira
        pincel.color = 0xFFC9D0DC.toInt()
        camino.reset()
        camino.moveTo(cx, cy)
        // The blade curls out 32 units toward a.mira and slightly upward. The light line traces
        // its top edge.
        camino.quadTo(cx + dir * a.deAdulta(12f), cy - a.deAdulta(16f), cx + dir * a.deAdulta(32f), cy - a.deAdulta(8f))
        camino.quadTo(cx + dir * a.deAdulta(18f), cy + a.deAdulta(2f), cx, cy + a.deAdulta(6f))
        camino.close()
        c.drawPath(camino, pincel)
        trazo.color = 0xFFEDF0F5.toInt()
        trazo.strokeWidth = a.deAdulta(1.6f)
        c.drawLine(cx, cy, cx + dir * a.deAdulta(32f), cy - a.deAdulta(8f), trazo)
    }

    private fun daga(c: Canvas, a: Anclaje) {
        val d = a.mira
        val px = a.cx + a.ancho * 0.52f * d
        val py = a.cy + a.deAdulta(12f)
        val cx = a.cx + a.ancho * 0.82f * d
        val cy = a.cy - a.deAdulta(20f)
        val largo = Math.hypot((cx - px).toDouble(), (cy - py).toDouble()).toFloat().coerceAtLeast(0.001f)
        val perpX = -(cy - py) / largo
        val perpY = (cx - px) / largo
        // As on the katana, the guard sits 20% up from the grip, and the blade is a plain triangle
        // from there to the tip.
        val guardaX = px + (cx - px) * 0.20f
        val guardaY = py + (cy - py) * 0.20f
        val anchoHoja = a.deAdulta(2.2f)
        pincel.color = 0xFFD3D9E4.toInt()
        camino.reset()
        camino.moveTo(guardaX + perpX * anchoHoja, guardaY + perpY * anchoHoja)
        camino.lineTo(cx, cy)
        camino.lineTo(guardaX - perpX * anchoHoja, guardaY - perpY * anchoHoja)
        camino.close()
        c.drawPath(camino, pincel)
        trazo.color = 0xFF6E4A24.toInt()
        trazo.strokeWidth = a.deAdulta(3f)
        c.drawLine(guardaX, guardaY, px, py, trazo)
        // Filete metálico.
        trazo.color = 0xFFB0873A.toInt()
        trazo.strokeWidth = a.deAdulta(2.6f)
        // The guard is drawn across the blade, 3.4 units to each side along the perpendicular.
        c.drawLine(guardaX + perpX * a.deAdulta(3.4f), guardaY + perpY * a.deAdulta(3.4f),
            guardaX - perpX * a.deAdulta(3.4f), guardaY - perpY * a.deAdulta(3.4f), trazo)
    }
}
