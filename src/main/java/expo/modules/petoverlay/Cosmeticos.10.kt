package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.cos
import kotlin.math.sin

class Cosmeticos {

    // ── Pañuelo (bandana/corbata) atado al cuello ────────────────────────────
    // Triángulo rojo bajo la mandíbula, centrado en el frente, con un nudo y
    // dos puntas. De espaldas sólo se ve el triángulo, sin el nudo.
    private fun panueloAlCuello(canvas: Canvas, a: Anclaje) {
        val anch = a.ancho * 0.86f
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFB0413A.toInt()               // rojo apagado
        camino.reset()
        camino.moveTo(a.cx - anch / 2f, a.cy - a.deAdulta(3.2f))
        // Both edges run between the same two corners. Each edge's middle sits halfway between the
        // corner y and its control y, so the lower control (14) makes a deeper point than the
        // upper one (5).
        camino.quadTo(a.cx, a.cy + a.deAdulta(5f), a.cx + anch / 2f, a.cy - a.deAdulta(3.2f))
        camino.quadTo(a.cx, a.cy + a.deAdulta(14f), a.cx - anch / 2f, a.cy - a.deAdulta(3.2f))
        camino.close()
        canvas.drawPath(camino, pincel)

        if (a.deEspaldas) return

        // nudo al frente, justo bajo la boca
        val nx = a.cx + a.mira * anch * 0.20f
        val ny = a.cy + a.deAdulta(4.2f)
        pincel.color = 0xFF832C27.toInt()               // rojo oscuro
        camino.reset()
        camino.moveTo(nx, ny); camino.lineTo(nx - a.mira * a.deAdulta(2.4f), ny + a.deAdulta(10f)); camino.lineTo(nx + a.mira * a.deAdulta(3.4f), ny + a.deAdulta(7.6f)); camino.close()
        canvas.drawPath(camino, pincel)
        camino.reset()
        camino.moveTo(nx, ny); camino.lineTo(nx + a.mira * a.deAdulta(6.6f), ny + a.deAdulta(6.4f)); camino.lineTo(nx + a.mira * a.deAdulta(5.2f), ny + a.deAdulta(1.4f)); camino.close()
        canvas.drawPath(camino, pincel)
        pincel.color = 0xFFB0413A.toInt()
        // The knot is drawn last so it covers the point where both tails meet at (nx, ny).
        canvas.drawCircle(nx, ny, a.deAdulta(3.4f), pincel)
    }

    // ── Collar con pinchos ───────────────────────────────────────────────────
    // Cinta oscura curvada bajo el cuello con púas apuntando abajo. Las púas
    // son triángulos cortos sobre la curva.
    private fun collarDePuas(canvas: Canvas, a: Anclaje) {
        val anch = a.ancho * 0.86f
        val xa = a.cx - anch / 2f
        val xb = a.cx + anch / 2f
        val ya = a.cy + a.deAdulta(1f)
        val yc = a.cy + a.deAdulta(13f)
        // curva base del collar
        trazo.color = 0xFF2E2A28.toInt(); trazo.strokeWidth = a.deAdulta(5.2f)
        camino.reset(); camino.moveTo(xa, ya); camino.quadTo(a.cx, yc, xb, ya)
        canvas.drawPath(camino, trazo)
        // púas a lo largo de la curva
        pincel.style = Paint.Style.FILL
        val n = 5
        for (i in 0 until n) {
            // Using i + 0.5 keeps spikes off the strap ends. With n = 5, t is 0.1, 0.3, 0.5, 0.7
            // and 0.9.
            val t = (i + 0.5f) / n
            // Evaluates the strap's quadratic Bézier, (1-t)²·P0 + 2(1-t)t·P1 + t²·P2, with the
            // same three points used to draw it, so every spike root sits on the drawn curve. At t
            // = 0.5 this gives py = (ya + yc) / 2: the strap only reaches halfway down to its
            // control point.
            val px = (1 - t) * (1 - t) * xa + 2 * (1 - t) * t * a.cx + t * t * xb
            val py = (1 - t) * (1 - t) * ya + 2 * (1 - t) * t * yc + t * t * ya
            // n / 2 is integer division, so with n = 5 spike 2 is the middle one and the longest.
            // The two end spikes are the shortest.
            val largo = a.deAdulta(if (i == n / 2) 9f else if (i == 0 || i == n - 1) 5.6f else 7.4f)
            camino.reset()
            camino.moveTo(px - a.deAdulta(2.4f), py)
            // The (t - 0.5)·2 factor runs from -0.8 to 0.8, so the outer spike tips lean outward
            // and the middle one points straight down.
            camino.lineTo(px + a.deAdulta(3f) * (t - 0.5f) * 2f, py + largo)
            camino.lineTo(px + a.deAdulta(2.4f), py)
            camino.close()
            pincel.color = 0xFFD2D7DE.toInt()            // acero
            canvas.drawPath(camino, pincel)
            trazo.color = 0xFF6E747E.toInt(); trazo.strokeWidth = a.deAdulta(1.1f)
            canvas.drawPath(camino, trazo)
        }
    }

    // ── Medalla dorada ───────────────────────────────────────────────────────
    // Disco dorado con borde oscuro colgando de un cordón al frente, sobre el
    // pecho, con una estrella en la cara.
    private fun medalla(canvas: Canvas, a: Anclaje) {
        val cy = a.cy + a.deAdulta(11f)
        // cordón desde el cuello
        trazo.color = 0xFF2F5AA8.toInt(); trazo.strokeWidth = a.deAdulta(3f)
        for (sx in intArrayOf(-1, 1)) {
            // The cords are drawn before the disc so their shared end at cy is hidden under it.
            camino.reset(); camino.moveTo(a.cx + sx * a.ancho * 0.36f, a.cy - a.deAdulta(2f)); camino.lineTo(a.cx, cy); canvas.drawPath(camino, trazo)
        }
        // disco
        pincel.style = Paint.Style.FILL
        // A larger dark disc under a smaller light one leaves a rim 1.2 units wide.
        pincel.color = 0xFFB08C22.toInt(); canvas.drawCircle(a.cx, cy + a.deAdulta(4.4f), a.deAdulta(5.4f), pincel)
        pincel.color = 0xFFE8C34A.toInt(); canvas.drawCircle(a.cx, cy + a.deAdulta(4.4f), a.deAdulta(4.2f), pincel)
        // estrella de 5 puntas en la cara
        pincel.color = 0xFFB08C22.toInt()
        val ty = cy + a.deAdulta(4.4f)
        camino.reset()
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) a.deAdulta(2.9f) else a.deAdulta(1.2f)
            // Ten points 36° apart alternate between outer and inner radius. Starting at -90° puts
            // the first tip straight up, since sin(-90°) = -1 and y grows downward.
            val ang = ((i * 36f - 90f) * 3.1415927f / 180f).toDouble()
            val px = a.cx + cos(ang).toFloat() * r
            val py = sin(ang).toFloat() * r + ty
            if (i == 0) camino.moveTo(px, py) else camino.lineTo(px, py)
        }
        camino.close()
        canvas.drawPath(camino, pincel)
    }

    // ── Barba de mago ────────────────────────────────────────────────────────
    // Barba blanca abultada que cuelga bajo el hocico, con dos mechas marcadas
    // y dos bultos arriba a los lados de una línea central.
    private fun barbaDeMago(canvas: Canvas, a: Anclaje) {
        val W = a.ancho * 1.02f            // ancho total de la barba
        val topY = a.cy - a.ancho * 0.06f  // arranca justo bajo el hocico
        val alto = a.ancho * 0.92f         // largo de la barba
        val bot = topY + alto
        // silueta de la barba
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFFE9EDF2.toInt()
        camino.reset(); camino.moveTo(a.cx - W / 2f, topY)
        camino.quadTo(a.cx - W * 0.52f, topY + alto * 0.52f, a.cx - W * 0.13f, bot)
        camino.quadTo(a.cx, bot + alto * 0.10f, a.cx + W * 0.13f, bot)
        camino.quadTo(a.cx + W * 0.52f, topY + alto * 0.52f, a.cx + W / 2f, topY)
        // The top edge sags toward the middle, halfway to its control, which is 0.08·alto below
        // topY.
        camino.quadTo(a.cx, topY + alto * 0.16f, a.cx - W / 2f, topY)
        camino.close()
        canvas.drawPath(camino, pincel)
        // mechas internas
        trazo.color = 0xFFC9D2DC.toInt(); trazo.strokeWidth = a.ancho * 0.045f
        for (sx in intArrayOf(-1, 1)) {
            camino.reset(); camino.moveTo(a.cx + sx * W * 0.22f, topY + alto * 0.24f)
            camino.quadTo(a.cx + sx * W * 0.30f, topY + alto * 0.60f, a.cx + sx * W * 0.09f, topY + alto * 0.88f)
            canvas.drawPath(camino, trazo)
        }
        // bultos arriba, bajo el hocico
        pincel.color = 0xFFE9EDF2.toInt()
        for (sx in intArrayOf(-1, 1)) canvas.drawCircle(a.cx + sx * W * 0.17f, topY + a.ancho * 0.03f, a.ancho * 0.12f, pincel)
        // línea central entre los bultos
        trazo.color = 0xFFC9D2DC.toInt(); trazo.strokeWidth = a.ancho * 0.035f
        // This line is drawn after the bumps so it stays visible between them.
        canvas.drawLine(a.cx, topY + a.ancho * 0.02f, a.cx, topY + a.ancho * 0.13f, trazo)
    }

    // ── Capucha de elfo ──────────────────────────────────────────────────────
    // Capucha verde con una punta que asoma hacia la nuca. Al frente la tela
    // rodea la cara dejando un hueco ovalado; de espaldas se ve la capucha
    // entera con una costura y un ribete.
    private fun capuchaDeElfo(canvas: Canvas, a: Anclaje) {
        // The negated facing direction places the tip on the side opposite to where the head
        // looks.
        val hacia = -a.mira          // hacia la nuca
        // punta asomando por la nuca tras la cabeza
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF2C5A36.toInt()
        camino.reset()
        camino.moveTo(a.cx + a.ancho * hacia * 0.20f, a.cy + a.ancho * 0.02f)
        camino.quadTo(a.cx + a.ancho * hacia * 0.72f, a.cy - a.ancho * 0.14f, a.cx + a.ancho * hacia * 0.86f, a.cy + a.ancho * 0.16f)
        camino.quadTo(a.cx + a.ancho * hacia * 0.54f, a.cy + a.ancho * 0.16f, a.cx + hacia * a.ancho * 0.20f, a.cy + a.ancho * 0.10f)
        camino.close()
        canvas.drawPath(camino, pincel)

        val wC = a.ancho * 1.06f           // capucha amplia
        val top = a.cy - a.ancho * 0.08f
        // The hood's lower edge follows the eyes, ending 2.6 eye radii below their centre.
        val bot = a.ojosY + a.ojosR * 2.6f

        if (a.deEspaldas) {
            // de espaldas: capucha completa y cara oculta
            pincel.color = 0xFF3E7A4A.toInt()
            caja.set(a.cx - wC / 2f, top, a.cx + wC / 2f, bot)
            canvas.drawOval(caja, pincel)
            // costura central y ribete inferior
            trazo.color = 0xFF2C5A36.toInt(); trazo.strokeWidth = a.deAdulta(1.8f)
            canvas.drawLine(a.cx, top + a.ancho * 0.08f, a.cx, bot - a.ancho * 0.06f, trazo)
            caja.set(a.cx - wC * 0.44f, bot - a.ancho * 0.22f, a.cx + wC * 0.44f, bot)
            // A 20°–160° sweep traces the lower part of the oval, which forms the bottom hem.
            canvas.drawArc(caja, 20f, 140f, false, trazo)
            return
        }

        // al frente: el óvalo interior queda vacío (relleno par-impar) y deja ver la cara
        val wF = a.ancho * 0.74f           // ancho del hueco
        val baseJ = a.cy + a.ancho * 0.14f // borde superior del hueco
        // Path.reset() keeps the fill type, so every later path built on camino also fills
        // even-odd. Any outline that overlaps itself will show holes.
        camino.reset(); camino.fillType = Path.FillType.EVEN_ODD
        caja.set(a.cx - wC / 2f, top, a.cx + wC / 2f, bot); camino.addOval(caja, Path.Direction.CW)        // óvalo exterior
        // This oval reaches 0.20·ancho below the outer one. Under even-odd, the part outside the
        // outer oval lies in only one shape and is filled.
        caja.set(a.cx - wF / 2f, baseJ, a.cx + wF / 2f, bot + a.ancho * 0.20f); camino.addOval(caja, Path.Direction.CW) // hueco central
        pincel.color = 0xFF3E7A4A.toInt()
        canvas.drawPath(camino, pincel)
        // ribete del hueco
        trazo.color = 0xFF2C5A36.toInt(); trazo.strokeWidth = a.deAdulta(2.2f)
        caja.set(a.cx - wF / 2f, baseJ, a.cx + wF / 2f, bot + a.ancho * 0.20f)
        // Angles run clockwise from +x with y pointing down, so 180°–360° traces only the upper
        // half of the hole.
        canvas.drawArc(caja, 180f, 180f, false, trazo)
    }

    // ── Pirata (bicornio, eyepatch) ──────────────────────────────────────────
    // Copa semicircular sobre la cabeza y un ala ancha a ambos lados. La
    // calavera va en el medio sobre la frente; de espaldas no se dibuja.
    private fun sombreroPirata(canvas: Canvas, a: Anclaje) {
        val headTop = bordeDeCasquete(a, 0.13f, 0.08f, 0.04f)
        val halfB = a.ancho * 0.62f                      // media longitud del ala
        val wingY = a.cy - a.ancho * 0.10f

        // ── copa: medio óvalo sobre la cabeza ──
        pincel.style = Paint.Style.FILL; pincel.color = 0xFF3C4150.toInt()
        val dCopa = a.ancho * 0.60f
        val copaArriba = a.cy - a.ancho * 0.22f
        val copaAbajo = a.cy + a.ancho * 0.05f
        // The box is twice the crown's height, so the top half-arc ends at copaAbajo. With
        // useCenter the wedge closes along that line as a flat base.
        caja.set(a.cx - dCopa / 2f, copaArriba, a.cx + dCopa / 2f, copaArriba + (copaAbajo - copaArriba) * 2f)
        canvas.drawArc(caja, 180f, 180f, true, pincel)

        // ── ala: picos en wingY a ambos lados, unidos por dos curvas ──
        pincel.color = 0xFF23262E.toInt()
        camino.reset()
        camino.moveTo(a.cx - halfB, wingY)
        // The control point is wingY reflected about headTop. A quadratic whose ends share wingY
        // peaks at (wingY + control) / 2, so the upper brim edge touches exactly headTop at cx.
        camino.quadTo(a.cx, headTop * 2f - wingY, a.cx + halfB, wingY)
        camino.quadTo(a.cx, a.cy - a.ancho * 0.03f, a.cx - halfB, wingY)
        camino.close()
        canvas.drawPath(camino, pincel)
        // filo sobre el borde inferior del ala
        trazo.color = 0xFF3C4150.toInt(); trazo.strokeWidth = a.deAdulta(1.8f)
        camino.reset(); camino.moveTo(a.cx - halfB, wingY); camino.quadTo(a.cx, a.cy - a.ancho * 0.03f, a.cx + halfB, wingY); canvas.drawPath(camino, trazo)

        if (a.deEspaldas) return

        // ── calavera de frente ──
        val s = a.ancho * 0.075f
        val skY = (a.cy - a.ancho * 0.05f + headTop) / 2f
        pincel.color = 0xFFEDEFF3.toInt()
        canvas.drawCircle(a.cx, skY, s, pincel)                   // cráneo
        caja.set(a.cx - s * 0.55f, skY + s * 0.4f, a.cx + s * 0.55f, skY + s * 1.5f)
        canvas.drawRoundRect(caja, s * 0.25f, s * 0.25f, pincel)  // mandíbula
        pincel.color = 0xFF23262E.toInt()
        canvas.drawCircle(a.cx - s * 0.38f, skY - s * 0.1f, s * 0.24f, pincel)   // ojo izquierdo
        canvas.drawCircle(a.cx + s * 0.38f, skY - s * 0.1f, s * 0.24f, pincel)   // ojo derecho
    }

    // ── Parche de pirata sobre un ojo ────────────────────────────────────────
    // Tapa el ojo del lado hacia el que mira: dos cintas hacia el otro lado de
    // la cabeza y un parche ovalado sobre el ojo.
    private fun parchePirata(canvas: Canvas, a: Anclaje) {
        val hacia = a.mira
        // The covered eye is the one on the side given by mira.
        val ex = a.cx + a.ojosDx * hacia                // x del ojo tapado

        // cintas hacia el lado opuesto de la cabeza
        trazo.color = 0xFF1B1E25.toInt(); trazo.strokeWidth = a.deAdulta(1.8f)
        // Both straps start at the patch's top and bottom edges and meet at one point on the
        // opposite side of the head.
        canvas.drawLine(ex, a.ojosY - a.ojosR, a.cx - a.ancho * hacia * 0.34f, a.ojosY - a.ojosR * 1.6f, trazo)
        canvas.drawLine(ex, a.ojosY + a.ojosR, a.cx - hacia * a.ancho * 0.34f, a.ojosY - a.ojosR * 1.6f, trazo)
        // parche negro sobre el ojo tapado
        pincel.color = 0xFF15171D.toInt()
        caja.set(ex - a.ojosR * 1.3f, a.ojosY - a.ojosR * 1.2f, ex + a.ojosR * 1.3f, a.ojosY + a.ojosR * 1.2f)
        canvas.drawOval(caja, pincel)
    }

    // ── Casco vikingo ────────────────────────────────────────────────────────
    // Casquete de metal gris tapando la cima, con banda oscura y remaches. Dos
    // cuernos que salen de cada lado de la cabeza, curvándose hacia arriba y
    // afuera. Un arco claro de brillo sobre el casquete.
    private fun cascoVikingo(canvas: Canvas, a: Anclaje) {
        val oscuro = oscurecer(0xFF9BA3B0.toInt(), 0.34f)        // gris oscuro de la banda
        val wC = a.ancho * 1.04f
        val top = a.cy - a.deAdulta(3.0f)
        val base = bordeDeCasquete(a, 0.30f, 0.19f, 0.03f)
        val gr = a.ancho * 0.075f                        // grosor de los cuernos

        // ── dos cuernos que salen de los lados, curvándose hacia arriba ──
        for (sx in intArrayOf(-1, 1)) {
            val rz = a.cx + sx * wC * 0.44f              // raíz a un lado
            val rzY = base - a.ancho * 0.06f
            val tipX = rz + sx * a.ancho * 0.26f         // punta: hacia fuera y arriba
            val tipY = rzY - a.ancho * 0.30f
            pincel.style = Paint.Style.FILL
            pincel.color = 0xFFEDE3C8.toInt()            // marfil
            camino.reset()
            camino.moveTo(rz, rzY + gr * 0.5f)
            camino.cubicTo(rz + a.ancho * sx * 0.20f, rzY + gr * 0.2f,
                        tipX + gr * 0.4f * sx, rzY - a.ancho * 0.12f,
                        tipX, tipY)                                      // borde exterior hasta la punta
            camino.cubicTo(tipX - gr * 0.9f * sx, rzY - a.ancho * 0.13f,
                        rz + a.ancho * sx * 0.12f, rzY - gr * 0.9f,
                        rz, rzY - gr * 0.7f)                             // vuelta por el borde interior
            camino.close()
            canvas.drawPath(camino, pincel)
            trazo.color = 0xFFC9BC9A.toInt(); trazo.strokeWidth = gr * 0.3f
            camino.reset(); camino.moveTo(rz + a.ancho * sx * 0.04f, rzY + gr * 0.3f)
            camino.cubicTo(rz + sx * a.ancho * 0.20f, rzY, tipX + gr * 0.2f * sx, rzY - a.ancho * 0.13f, tipX - gr * 0.1f * sx, tipY + a.ancho * 0.03f)
            canvas.drawPath(camino, trazo)
        }

        // ── casquete (corona) ──
        pincel.style = Paint.Style.FILL
        pincel.color = 0xFF9BA3B0.toInt()                // metal gris claro
        // The box is doubled so the top half of the oval ends exactly at base, giving the dome a
        // flat bottom on the band.
        caja.set(a.cx - wC / 2f, top, a.cx + wC / 2f, top + (base - top) * 2f)
        canvas.drawArc(caja, 180f, 180f, true, pincel)   // casquete: mitad superior del óvalo
        pincel.color = oscuro; caja.set(a.cx - wC * 0.5f, base - a.ancho * 0.09f, a.cx + wC * 0.5f, base); canvas.drawRect(caja, pincel)
        pincel.color = 0xFFC3CAD6.toInt()                // remaches
        // Three rivets sit at -0.22, 0 and +0.22 of the helmet width.
        for (i in -1..1) canvas.drawCircle(a.cx + i * wC * 0.22f, base - a.ancho * 0.045f, a.ancho * 0.018f, pincel)

        // brillo del metal, del lado hacia el que mira
        trazo.color = 0xFFDDE3EC.toInt(); trazo.strokeWidth = a.deAdulta(2.2f)
        caja.set(a.cx - wC * 0.3f, top + a.deAdulta(3.0f), a.cx + wC * 0.3f, top + (base - top) * 1.5f)
        // A mira above zero puts the highlight at 200°–240°, the upper left of the box. Otherwise
        // it goes to 300°–340°, the upper right. A mira of exactly 0 falls to the right.
        canvas.drawArc(caja, if (a.mira > 0f) 200f else 300f, 40f, false, trazo)
    }

    // ── Peto de armadura ─────────────────────────────────────────────────────
    // Coraza de acero sobre el torso con hombreras a los lados y faldón abajo.
    // De frente lleva línea central, división de pecho y un remache; de
    // espaldas, la costura de la espalda.
    private fun petoDeArmadura(canvas: Canvas, a: Anclaje) {
        val wP = a.ancho * 0.9f
        val top = torsoArriba(a)
        val bot = torsoAbajo(a)
        val h = bot - top

        // coraza
        pincel.color = 0xFFAEB6C2.toInt()                    // acero (armadura pulida)
        caja.set(a.cx - wP / 2f, top, a.cx + wP / 2f, bot); canvas.drawRoundRect(caja, wP * 0.34f, wP * 0.3f, pincel)
        // faldón de armadura a todo lo largo de la parte inferior
        faldonDeArmadura(canvas, a, bot, 0xFF9BA3B0.toInt(), 0xFF7C838F.toInt())

        // hombreras
        pincel.color = 0xFFAEB6C2.toInt()
        canvas.drawCircle(a.cx - wP / 2f, top + a.deAdulta(2.0f), a.deAdulta(4.4f), pincel)
        canvas.drawCircle(a.cx + wP / 2f, top + a.deAdulta(2.0f), a.deAdulta(4.4f), pincel)

        // The back view returns before the chest lines and rivet, and draws only the seam.
        if (a.deEspaldas) {
            costuraDeLaEspalda(canvas, a, 0xFF7C838F.toInt(), top, bot)
            return
        }

        // ── coraza del pecho (visible de frente o de perfil) ──
        trazo.color = 0xFF7C838F.toInt(); trazo.strokeWidth = a.deAdulta(1.6f)
        canvas.drawLine(a.cx, top + a.deAdulta(3.0f), a.cx, bot - a.deAdulta(2.0f), trazo)            // línea central
        caja.set(a.cx - wP * 0.34f, top + a.deAdulta(1.0f), a.cx + wP * 0.34f, top + h * 0.5f)
        canvas.drawArc(caja, 20f, 140f, false, trazo)                                                    // división de pecho
        pincel.color = 0xFFD6DBE3.toInt()                                                                 // remache claro
        canvas.drawCircle(a.cx - wP * 0.22f, top + h * 0.22f, a.deAdulta(1.6f), pincel)
    }

}
