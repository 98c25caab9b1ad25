package expo.modules.petoverlay

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.cos
import kotlin.math.sin

/**
 * Cosméticos dibujados alrededor de la mascota: capas, alas, bastones y armas con sus golpes.
 *
 * Las medidas se dan en unidades del sprite adulto y `Anclaje.deAdulta` las convierte a las
 * del ancla actual.
 */
class Cosmeticos {

    private enum class CuelloDeCapa { NINGUNO, PIEL, ALTO }

    private enum class RuedoDeCapa { RECTO, ONDAS, PICOS, HOJAS }

    // ---------------- VARIANTES (capa) ----------------

    /** Capa corta: paño de cuello a ruedo + cierre sobre el pecho. */
    private fun capa(canvas: Canvas, a: Anclaje) {
        mantoDeCapa(canvas, a, 0xFF8A3550.toInt())
        // Cierre sobre el esternón.
        pincel.color = 0xFFB04766.toInt()
        caja.set(a.cx - a.ancho * 0.20f, a.cy - a.deAdulta(20f), a.cx + a.ancho * 0.20f, a.cy - a.deAdulta(14f))
        canvas.drawRoundRect(caja, a.deAdulta(2.5f), a.deAdulta(2.5f), pincel)
    }

    /**
     * Manto de la capa: forro opcional detrás, paño con el ruedo elegido, bandas oscuras y la
     * pieza del cuello. El camino baja por un lado, recorre el ruedo y se cierra arriba, para
     * que el color llene toda la forma.
     */
    private fun mantoDeCapa(
        canvas: Canvas,
        a: Anclaje,
        tela: Int,
        forro: Int = 0,
        ruedoDe: RuedoDeCapa = RuedoDeCapa.RECTO,
        cuello: CuelloDeCapa = CuelloDeCapa.NINGUNO,
    ) {
        val altoCabeza = a.cy - a.ojosY
        val cuelloY = a.cy - altoCabeza * 0.95f
        // The hem sits 4 adult units above the floor, but never higher than 22 units below the
        // centre, so the cape stays visible when the floor is close.
        val ruedo = pisoDe(a).let { piso -> (piso - a.deAdulta(4f)).coerceAtLeast(a.cy + a.deAdulta(22f)) }

        // The cape tilts against the facing direction, so the hem trails behind the pet.
        val inclinada = -a.mira
        // Sway of ±3 adult units, minus the drag term.
        val vaivén = sin(a.elapsed * 2f) * a.deAdulta(3f) - a.arrastre * 3f
        val lado = a.ancho * 0.38f
        val anchoRuedo = a.ancho * 1.20f
        val caida = inclinada * a.deAdulta(4f) + vaivén

        // El forro (si lo hay) va detrás, algo más ancho y más largo que el paño.
        if (forro != 0) {
            pincel.color = forro
            camino.reset()
            camino.moveTo(a.cx - lado * 1.10f, cuelloY)
            camino.lineTo(a.cx + lado * 1.10f, cuelloY)
            camino.lineTo(a.cx + anchoRuedo * 1.05f + caida, ruedo + a.deAdulta(2f))
            camino.quadTo(a.cx + caida * 0.4f, ruedo + a.deAdulta(7f), a.cx - anchoRuedo * 1.05f + caida, ruedo + a.deAdulta(2f))
            camino.close()
            canvas.drawPath(camino, pincel)
        }

        pincel.color = tela
        camino.reset()
        camino.moveTo(a.cx - lado, cuelloY)
        camino.lineTo(a.cx + lado, cuelloY)
        camino.lineTo(a.cx + anchoRuedo + caida, ruedo)
        // Must follow the lineTo to the right hem corner. dibujarRuedo continues from the current
        // point, right to left, and ends at the left corner, so close() then returns to the left
        // side of the neck.
        dibujarRuedo(ruedoDe, a, anchoRuedo, caida, ruedo)
        camino.close()
        canvas.drawPath(camino, pincel)

        // Bandas oscuras de la tela doblada en el cuello.
        trazo.color = oscurecer(tela, 0.22f)
        trazo.strokeWidth = a.deAdulta(1.8f)
        canvas.drawLine(a.cx - lado * 0.5f, cuelloY + a.deAdulta(6f), a.cx - anchoRuedo * 0.55f + caida, ruedo - a.deAdulta(2f), trazo)
        canvas.drawLine(a.cx + lado * 0.5f, cuelloY + a.deAdulta(6f), a.cx + anchoRuedo * 0.55f + caida, ruedo - a.deAdulta(2f), trazo)

        // La pieza donde se abrocha la capa, en la altura donde está la cara.
        val yCara = a.cy - altoCabeza * 0.16f
        // Fraction of the way from neck to hem at face height, clamped to 0..1, so the clasp width
        // follows the cape's slope. With cuelloY 100, ruedo 200 and yCara 150, t is 0.5 and
        // anchoNeura sits halfway between lado and anchoRuedo.
        val tNeura = ((yCara - cuelloY) / (ruedo - cuelloY)).coerceIn(0f, 1f)
        val anchoNeura = lado + (anchoRuedo - lado) * tNeura
        dibujarCuelloDeCapa(canvas, cuello, a, lado, cuelloY, tela, yCara, anchoNeura)
    }

    /** Recorre el ruedo de derecha a izquierda (la caída lo desplaza de lado). */
    private fun dibujarRuedo(cual: RuedoDeCapa, a: Anclaje, ruedo: Float, caida: Float, abajo: Float) {
        val derecha = a.cx + ruedo + caida
        val izquierda = a.cx - ruedo + caida
        when (cual) {
            RuedoDeCapa.RECTO -> camino.quadTo(a.cx + caida * 0.4f, abajo + a.deAdulta(5f), izquierda, abajo)
            RuedoDeCapa.ONDAS -> {
                // Three equal scallops. Each control point dips 9 units below the hem, midway
                // along its segment.
                val medio = (derecha - izquierda) / 3f
                for (k in 1..3) {
                    val extremo = derecha - medio * k
                    camino.quadTo(extremo + medio * 0.5f, abajo + a.deAdulta(9f), extremo, abajo + a.deAdulta(1f))
                }
            }
            RuedoDeCapa.PICOS -> {
                // Four peaks: each goes down 7 units at its midpoint, then back to 1 unit above
                // the hem.
                val medio = (derecha - izquierda) / 4f
                for (k in 1..4) {
                    val extremo = derecha - medio * k
                    camino.lineTo(extremo + medio * 0.5f, abajo + a.deAdulta(7f))
                    camino.lineTo(extremo, abajo - a.deAdulta(1f))
                }
            }
            RuedoDeCapa.HOJAS -> {
                val medio = (derecha - izquierda) / 5f
                for (k in 1..5) {
                    val extremo = derecha - medio * k
                    camino.quadTo(extremo + medio * 0.5f, abajo + a.deAdulta(11f), extremo, abajo)
                }
            }
        }
    }

    /** Lo que el manto trae en el cuello: una franja de piel con botones, un cuello alto de dos solapas o nada. */
    private fun dibujarCuelloDeCapa(
        canvas: Canvas,
        cual: CuelloDeCapa,
        a: Anclaje,
        neura: Float,
        cuelloY: Float,
        tela: Int,
        yCara: Float,
        anchoNeura: Float,
    ) {
        when (cual) {
            CuelloDeCapa.NINGUNO -> Unit

            CuelloDeCapa.PIEL -> {
                // Sets fill explicitly, since pincel is shared between pieces.
                pincel.style = Paint.Style.FILL
                pincel.color = 0xFFF4F1E8.toInt()
                // The fur band takes 94 % of the cape width at face height. The buttons sit at the
                // centre and at ±62 % of that half-width.
                val rx = anchoNeura * 0.94f
                caja.set(a.cx - rx, yCara - a.deAdulta(6f), a.cx + rx, yCara + a.deAdulta(6f))
                canvas.drawRoundRect(caja, a.deAdulta(5f), a.deAdulta(5f), pincel)
                pincel.color = 0xFF2E2B26.toInt()
                for (k in -1..1) canvas.drawCircle(a.cx + rx * 0.62f * k, yCara, a.deAdulta(1.8f), pincel)
            }

            CuelloDeCapa.ALTO -> {
                pincel.style = Paint.Style.FILL
                pincel.color = oscurecer(tela, 0.12f)
                val fuera = a.ancho * 0.95f
                // The same lapel is mirrored to each side with the sign of lado.
                for (lado in intArrayOf(-1, 1)) {
                    camino.reset()
                    camino.moveTo(a.cx + lado * fuera * 0.24f, cuelloY + a.deAdulta(6f))
                    camino.quadTo(a.cx + lado * fuera * 1.00f, cuelloY + a.deAdulta(1f), a.cx + lado * fuera * 1.06f, cuelloY - a.deAdulta(8f))
                    camino.quadTo(a.cx + lado * fuera * 0.62f, cuelloY - a.deAdulta(2f), a.cx + lado * fuera * 0.24f, cuelloY + a.deAdulta(6f))
                    camino.close()
                    canvas.drawPath(camino, pincel)
                }
            }
        }
    }

    private fun alas(canvas: Canvas, a: Anclaje) {
        val envergadura = a.ancho * 1.22f
        // Flap of ±7 adult units, shared by both wings and their veins.
        val aleteo = sin(a.elapsed * 2.6f) * a.deAdulta(7f)
        pincel.color = 0xFFEDE6F7.toInt()
        for (signo in intArrayOf(-1, 1)) {
            camino.reset()
            // Both cubics start and end at the same back point, so each wing is a closed shape.
            camino.moveTo(a.cx, a.cy - a.deAdulta(8f))
            camino.cubicTo(
                a.cx + signo * envergadura * 0.45f, a.cy - a.deAdulta(42f) - aleteo,
                a.cx + signo * envergadura * 1.02f, a.cy - a.deAdulta(26f) - aleteo,
                a.cx + signo * envergadura * 0.92f, a.cy + a.deAdulta(4f),
            )
            camino.cubicTo(
                a.cx + signo * envergadura * 0.58f, a.cy + a.deAdulta(11f),
                a.cx + signo * envergadura * 0.26f, a.cy + a.deAdulta(3f),
                a.cx, a.cy - a.deAdulta(8f),
            )
            canvas.drawPath(camino, pincel)
        }
        // Nervaduras.
        trazo.color = 0xFFCFC2E6.toInt()
        trazo.strokeWidth = a.deAdulta(1.8f)
        for (signo in intArrayOf(-1, 1)) {
            canvas.drawLine(a.cx + signo * envergadura * 0.3f, a.cy - a.deAdulta(14f) - aleteo * 0.5f, a.cx + signo * envergadura * 0.8f, a.cy - a.deAdulta(6f) - aleteo * 0.5f, trazo)
            canvas.drawLine(a.cx + signo * envergadura * 0.26f, a.cy - a.deAdulta(4f), a.cx + signo * envergadura * 0.72f, a.cy + a.deAdulta(2f), trazo)
        }
        // Broche en el lomo, donde nacen las alas.
        pincel.color = 0xFFCFC2E6.toInt()
        canvas.drawCircle(a.cx, a.cy - a.deAdulta(8f), a.deAdulta(2.4f), pincel)
    }

    // ---------------- UTILERÍA ----------------

    /** Bastón de paseo: caña con puño curvo, veta clara y contera. */
    private fun bastonDePaseo(canvas: Canvas, a: Anclaje) {
        val front = a.mira
        val baseX = a.cx + front * a.ancho * 0.62f
        val topY = a.cy - a.deAdulta(6f)
        val botY = a.cy + a.deAdulta(30f)
        trazo.color = 0xFF7A4E28.toInt()
        trazo.strokeWidth = a.deAdulta(3f)
        canvas.drawLine(baseX, topY, baseX, botY, trazo)
        // Puño: gallito curvo.
        camino.reset()
        camino.moveTo(baseX, topY)
        // The handle curves back toward the body, against the facing direction.
        camino.quadTo(baseX, topY - a.deAdulta(7f), baseX - front * a.deAdulta(5.5f), topY - a.deAdulta(6.2f))
        camino.quadTo(baseX - front * a.deAdulta(8.5f), topY - a.deAdulta(5.6f), baseX - front * a.deAdulta(7f), topY - a.deAdulta(1.2f))
        canvas.drawPath(camino, trazo)

        // Veta clara de la caña y contera.
        trazo.color = 0xFFA9743F.toInt()
        trazo.strokeWidth = a.deAdulta(1f)
        canvas.drawLine(baseX - a.deAdulta(0.7f), topY + a.deAdulta(3f), baseX - a.deAdulta(0.7f), botY - a.deAdulta(4f), trazo)
        pincel.color = 0xFF2E2A26.toInt()
        caja.set(baseX - a.deAdulta(2.2f), botY - a.deAdulta(1.6f), baseX + a.deAdulta(2.2f), botY + a.deAdulta(1.6f))
        canvas.drawRoundRect(caja, a.deAdulta(1.2f), a.deAdulta(1.2f), pincel)
    }

    /** Báculo: asta larga con cristal arcano en la punta, junto al torso. */
    private fun baculo(canvas: Canvas, a: Anclaje) {
        val front = a.mira
        val baseX = a.cx + front * a.ancho * 0.55f
        val baseY = a.cy + a.deAdulta(18f)
        val topX = a.cx + front * a.ancho * 0.98f
        val topY = a.cy - a.deAdulta(62f)
        trazo.color = 0xFFD9B87A.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        canvas.drawLine(baseX, baseY, topX, topY, trazo)
        // Cristal arcano.
        pincel.color = 0x59B07CE8
        canvas.drawCircle(topX, topY, a.deAdulta(8.5f), pincel)
        pincel.color = 0xFFB07CE8.toInt()
        canvas.drawCircle(topX, topY, a.deAdulta(5f), pincel)
        pincel.color = 0xFFE9DCFB.toInt()
        canvas.drawCircle(topX - a.deAdulta(1.4f), topY - a.deAdulta(1.4f), a.deAdulta(1.8f), pincel)
    }

    /** Espada: hoja clara con filo, guarda dorada y empuñadura. */
    private fun espada(canvas: Canvas, a: Anclaje) {
        val front = a.mira
        val rootX = a.cx + front * a.ancho * 0.52f
        val rootY = a.cy + a.deAdulta(16f)
        val tipX = a.cx + front * a.ancho * 0.92f
        val tipY = a.cy - a.deAdulta(52f)
        val dx = tipX - rootX
        val dy = tipY - rootY
        // The lower bound prevents division by zero if tip and root coincide.
        val largo = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
        // Unit perpendicular (-dy, dx)/largo. Offsetting by grosor to each side gives a blade base
        // 2 × grosor wide.
        val nx = -dy / largo // normal para dar grosor a la hoja
        val ny = dx / largo
        // Arranque de la hoja a un 16 % del largo, sobre la empuñadura.
        val guardaX = rootX + dx * 0.16f
        val guardaY = rootY + dy * 0.16f
        val grosor = a.deAdulta(2.6f)

        pincel.color = 0xFFD3D9E4.toInt()
        camino.reset()
        camino.moveTo(guardaX + nx * grosor, guardaY + ny * grosor)
        camino.lineTo(tipX, tipY)
        camino.lineTo(guardaX - nx * grosor, guardaY - ny * grosor)
        camino.close()
        canvas.drawPath(camino, pincel)
        trazo.color = 0xFFF0F3F8.toInt()
        trazo.strokeWidth = a.deAdulta(1.2f)
        canvas.drawLine(guardaX, guardaY, tipX, tipY, trazo)
        // Guarda dorada.
        trazo.color = 0xFFC79A2B.toInt()
        trazo.strokeWidth = a.deAdulta(3.2f)
        canvas.drawLine(guardaX + nx * a.deAdulta(5f), guardaY + ny * a.deAdulta(5f), guardaX - nx * a.deAdulta(5f), guardaY - ny * a.deAdulta(5f), trazo)
        // Empuñadura.
        trazo.color = 0xFF6E4A24.toInt()
        trazo.strokeWidth = a.deAdulta(3.4f)
        canvas.drawLine(guardaX, guardaY, rootX, rootY, trazo)
        pincel.color = 0xFFC79A2B.toInt()
        canvas.drawCircle(rootX, rootY, a.deAdulta(2.6f), pincel)
    }

    /** Tajo de espada al atacar: arco de corte alrededor de la mano (o delante del torso si no
     *  hay mano medida), con halo celeste y núcleo blanco. */
    private fun tajoDeEspada(canvas: Canvas, a: Anclaje) {
        val vuelo = avanceDeMagia(a.elapsed) ?: return
        // For vuelo between 0 and 1, this rises from 0 to 1 at the midpoint and falls back to 0.
        val golpe = sin(vuelo * Math.PI).toFloat()
        // Nearly invisible frames at the start and end of the strike draw nothing.
        if (golpe < 0.05f) return

        // Una mano en (0, 0) cuenta como ausente.
        val allaMano = !(a.manoX == 0f && a.manoY == 0f)
        val impX = if (allaMano) a.manoX else a.cx + a.mira * a.ancho * 0.15f
        val impY = if (allaMano) a.manoY else a.cy - a.deAdulta(4f)
        // El radio sigue al alcance medido del arma cuando hay mano.
        val alcance = alcanceDelFilo("espada", a, a.ancho * 0.6f)
        // With a hand, the radius grows from 92 % to 108 % of the measured reach as the strike
        // advances.
        val radio = if (allaMano) alcance * (0.92f + 0.16f * vuelo)
        else a.ancho * (0.6f + 0.22f * vuelo)
        caja.set(impX - radio, impY - radio, impX + radio, impY + radio)

        // Con mano, el arco arranca en la dirección del filo; sin ella, barre delante del torso.
        val barrido = if (allaMano) 32f else 55f
        val filo = filoDesdeLaMano("espada", a)
        val angulo = if (filo != null && allaMano) {
            // atan2(y, x) of the blade vector, converted to degrees for drawArc.
            val haciaLaPunta = Math.toDegrees(Math.atan2(filo.second.toDouble(), filo.first.toDouble())).toFloat()
            // Android arcs sweep clockwise from the start angle. Facing right, the arc starts
            // barrido degrees before the blade direction so it ends on it. Facing left, it starts
            // on the blade.
            if (a.mira > 0f) haciaLaPunta - barrido else haciaLaPunta
        } else if (a.mira > 0f) {
            // Without a hand, facing right starts the arc at -80° at vuelo 0 and at 20° at vuelo
            // 1. Facing left mirrors this, from 205° down to 105°.
            vuelo * 100f - 80f
        } else {
            205f - vuelo * 100f
        }

        // Arco celeste con núcleo blanco (más fino) encima.
        trazo.color = ((119 * golpe).toInt().coerceIn(0, 119) shl 24) or 0x99e6ff
        trazo.strokeWidth = a.deAdulta(9f) * golpe
        canvas.drawArc(caja, angulo, barrido, false, trazo)
        trazo.color = ((255 * golpe).toInt().coerceIn(0, 255) shl 24) or 0xffffff
        trazo.strokeWidth = a.deAdulta(3.5f) * golpe
        canvas.drawArc(caja, angulo, barrido, false, trazo)
    }

    /** Martillo: mango de madera y cabeza maciza en la punta. */
    private fun martillo(canvas: Canvas, a: Anclaje) {
        val front = a.mira
        val rootX = a.cx + front * a.ancho * 0.52f
        val rootY = a.cy + a.deAdulta(16f)
        val headX = a.cx + front * a.ancho * 0.9f
        val headY = a.cy - a.deAdulta(46f)
        val dx = headX - rootX
        val dy = headY - rootY
        // The lower bound prevents division by zero when head and root coincide.
        val largo = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
        val ux = dx / largo // eje mango→cabeza
        val uy = dy / largo
        // (ux, uy) points along the handle. (nx, ny) is its rotation by 90°, across the head.
        val nx = -uy; val ny = ux // perpendicular

        // Mango.
        trazo.color = 0xFF7A5230.toInt()
        trazo.strokeWidth = a.deAdulta(3.6f)
        canvas.drawLine(rootX, rootY, headX, headY, trazo)

        // Cabeza: rectángulo orientado a lo largo del eje.
        val mitadCabeza = a.deAdulta(11f)
        val grosor = a.deAdulta(6.5f)
        camino.reset()
        // Corners of a rectangle 2 × mitadCabeza wide across the handle and 2 × grosor along it,
        // centred on the tip.
        camino.moveTo(headX + nx * mitadCabeza + ux * grosor, headY + ny * mitadCabeza + uy * grosor)
        camino.lineTo(headX - nx * mitadCabeza + ux * grosor, headY - ny * mitadCabeza + uy * grosor)
        camino.lineTo(headX - nx * mitadCabeza - ux * grosor, headY - ny * mitadCabeza - uy * grosor)
        camino.lineTo(headX + nx * mitadCabeza - ux * grosor, headY + ny * mitadCabeza - uy * grosor)
        camino.close()
        pincel.color = 0xFF9AA3B2.toInt()
        canvas.drawPath(camino, pincel)
        // Canto claro de la cabeza, del lado del mango.
        trazo.color = 0xFFC3CAD6.toInt()
        trazo.strokeWidth = a.deAdulta(2.2f)
        // The side at -ux faces the handle.
        canvas.drawLine(headX + nx * mitadCabeza - ux * grosor, headY + ny * mitadCabeza - uy * grosor, headX - nx * mitadCabeza - ux * grosor, headY - ny * mitadCabeza - uy * grosor, trazo)
    }

    /** Impacto de martillo: resplandor, núcleo y seis rayos que se abren con el avance del golpe. */
    private fun golpeDeMartillo(canvas: Canvas, a: Anclaje) {
        val vuelo = avanceDeMagia(a.elapsed) ?: return
        val golpe = sin(vuelo * Math.PI).toFloat()
        if (golpe < 0.05f) return

        val impX = a.cx + a.mira * a.ancho * 0.52f
        val impY = a.cy - a.deAdulta(2f)
        pincel.color = ((102 * golpe).toInt().coerceIn(0, 102) shl 24) or 0xffe08a
        // The glow radius goes from 10 to 20 adult units as golpe rises.
        canvas.drawCircle(impX, impY, a.deAdulta(golpe * 10f + 10f), pincel)
        pincel.color = ((255 * golpe).toInt().coerceIn(0, 255) shl 24) or 0xfff3c0
        canvas.drawCircle(impX, impY, a.deAdulta(5.5f) * golpe, pincel)
        trazo.color = ((204 * golpe).toInt().coerceIn(0, 204) shl 24) or 0xfff3c0
        trazo.strokeWidth = a.deAdulta(2f)
        // Seis rayos repartidos cada 60°.
        for (i in 0 until 6) {
            // Angle i·π/3 puts the rays 60° apart.
            val angulo = i * (Math.PI / 3.0)
            // As vuelo goes from 0 to 1, the ray's inner end moves from 7 to 13 adult units and
            // the outer end from 13 to 29.
            val dentro = a.deAdulta(6f * vuelo + 7f)
            val fuera = a.deAdulta(16f * vuelo + 13f)
            canvas.drawLine(
                cos(angulo).toFloat() * dentro + impX, sin(angulo).toFloat() * dentro + impY,
                cos(angulo).toFloat() * fuera + impX, impY + sin(angulo).toFloat() * fuera,
                trazo,
            )
        }
    }
}
