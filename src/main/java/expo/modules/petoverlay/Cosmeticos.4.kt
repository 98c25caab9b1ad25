package expo.modules.petoverlay

import android.graphics.Canvas
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws back cosmetics, attack effects and auras onto a Canvas. Every drawing step sets the pincel
 * or trazo colour itself, because the same paints and the caja rect are reused by every cosmetic.
 */
class Cosmeticos {

    private enum class CuelloDeCapa {
        NINGUNO, PIEL, ALTO
    }

    private enum class Elemento {
        FUEGO, HIELO, RAYO, CURA
    }

    private enum class RuedoDeCapa {
        RECTO, ONDAS, PICOS, HOJAS
    }

    /** Cosméticos que van en la espalda. */
    fun lomo(canvas: Canvas, arte: String?, a: Anclaje, dibujo: DibujoDeObjeto? = null) {
        // Si el objeto trae su propio dibujo, se pinta ese.
        if (ObjetosPreciados.dibujar(canvas, dibujo, a)) return
        // The order sets priority. A custom drawing wins first, then the exclusive cosmetics, then
        // the built-in list below. A null or unknown arte with no override draws nothing.
        if (CosmeticosExclusivos.lomo(canvas, arte, a)) return
        when (arte ?: return) {
            "mochila" -> mochila(canvas, a)
            "alas" -> alas(canvas, a)
            "alas_demonio" -> alasDemonio(canvas, a)
            "capa" -> capa(canvas, a)
            "capa_vampiro" -> capaVampiro(canvas, a)
            "capa_hojas" -> capaDeHojas(canvas, a)
            "capa_estrellada" -> capaEstrellada(canvas, a)
            "capa_real" -> capaReal(canvas, a)
            "espada" -> espada(canvas, a)
            "katana" -> katana(canvas, a)
            "lanza" -> lanza(canvas, a)
            "hacha" -> hacha(canvas, a)
            "maza" -> maza(canvas, a)
            "daga" -> daga(canvas, a)
            "guadana" -> guadana(canvas, a)
            "tridente" -> tridente(canvas, a)
            "martillo" -> martillo(canvas, a)
            "baculo" -> baculo(canvas, a)
            "arco" -> arco(canvas, a)
            "varita_fuego" -> varita(canvas, a, 0xF0742E, Elemento.FUEGO)
            "varita_hielo" -> varita(canvas, a, 0x6FD0F0, Elemento.HIELO)
            "varita_rayo" -> varita(canvas, a, 0xFFE24A, Elemento.RAYO)
            "varita_curativa" -> varita(canvas, a, 0x88E58A, Elemento.CURA)
            "antorcha" -> antorcha(canvas, a)
            "shuriken" -> shuriken(canvas, a)
            "boomerang" -> boomerang(canvas, a)
            "abanico" -> abanico(canvas, a)
            "baston_bo" -> bastonBo(canvas, a)
            "baston_paseo" -> bastonDePaseo(canvas, a)
            "gancho_pirata" -> ganchoPirata(canvas, a)
            "latigo" -> latigo(canvas, a)
        }
    }

    /** Efectos que parten del arma mientras ataca, por arte. */
    fun efectoDeAtaque(canvas: Canvas, arte: String?, a: Anclaje) {
        // Attack effects appear only while the anchor is attacking.
        if (!a.atacando) return
        when (arte ?: return) {
            "espada" -> tajoDeEspada(canvas, a)
            "katana" -> arcoDeTajo(canvas, a, 0x99E6FF, 0xFFFFFF, 6f, 2.2f, 0.66f, "katana")
            "lanza" -> estocada(canvas, a)
            "hacha" -> arcoDeTajo(canvas, a, 0xFF6A3D, 0xFFF3C0, 12f, 4.5f, 0.62f, "hacha")
            "maza" -> mazazo(canvas, a)
            "daga" -> arcoDeTajo(canvas, a, 0xCFE8FF, 0xFFFFFF, 5f, 1.8f, 0.48f, "daga")
            "guadana" -> arcoDeTajo(canvas, a, 0x9AE87C, 0xF0FFE0, 12f, 4.5f, 0.68f, "guadana")
            "baculo" -> magiaDelBaculo(canvas, a)
            "arco" -> flechaDisparada(canvas, a)
            "varita_fuego" -> fuegoEnElPiso(canvas, a)
            "varita_hielo" -> hieloEnElPiso(canvas, a)
            "varita_rayo" -> rayoDeVarita(canvas, a)
            "varita_curativa" -> curacionDeVarita(canvas, a)
            "tridente" -> aguaDeTridente(canvas, a)
            "antorcha" -> fuegoDeAntorcha(canvas, a)
            "boomerang" -> vueloDeBoomerang(canvas, a)
            "abanico" -> rafagaDeAbanico(canvas, a)
            "baston_bo" -> giroDeBaston(canvas, a)
            "latigo" -> latigazo(canvas, a)
            "gancho_pirata" -> arcoDeTajo(canvas, a, 0xCFE8FF, 0xFFFFFF, 6f, 2.4f, 0.5f, "gancho_pirata")
            "martillo" -> golpeDeMartillo(canvas, a)
            "shuriken" -> vueloDeShuriken(canvas, a)
        }
    }

    /**
     * COLOR DEL AURA de cada objeto del jugador. Devuelve el rgb,
     * o null si el objeto no tiene un aura definida. La usa [auraDeItem].
     */
    private fun colorDeAura(arte: String?): Int? = when (arte ?: return null) {
        "varita_curativa" -> 0x88E58A            // verde curativo
        "varita_fuego" -> 0xF0742E               // naranja fuego
        "antorcha" -> 0xF0742E
        "varita_hielo" -> 0x6FD0F0               // azul hielo
        "varita_rayo" -> 0xFFE24A                // amarillo rayo
        "baculo" -> 0xB07CE8                     // morado mágico
        "tridente" -> 0x4FB8D8                   // azul agua
        "guadana" -> 0x9AE87C                    // verde espectral
        "arco", "espada", "katana", "daga", "hacha", "maza", "lanza", "martillo",
        "shuriken", "boomerang", "abanico", "baston_bo", "gancho_pirata", "latigo" -> 0xCFE8FF
        else -> null
    }

    /**
     * AURA DE CADA COSMÉTICO del propio jugador: un halo suave y pulsante con el color del
     * elemento, más las chispas o el gesto propio de cada objeto.
     */
    fun auraDeItem(canvas: Canvas, arte: String?, a: Anclaje) {
        // Objects with no aura colour, including a null arte, get no halo and no particles.
        val rgb = colorDeAura(arte) ?: return
        // p pulses between 0 and 1. Both halo alphas and radii below breathe with it.
        val p = 0.5f + 0.5f * sin(a.elapsed * 1.8f)
        // Halo blando a doble capa, sin recorte duro: parpadea como una luz viva.
        pincel.color = (((22 + 18 * p).toInt()) shl 24) or (rgb and 0xFFFFFF)
        canvas.drawCircle(a.cx, a.cy, a.ancho * (0.70f + 0.06f * p), pincel)
        pincel.color = (((18 + 14 * p).toInt()) shl 24) or (rgb and 0xFFFFFF)
        canvas.drawCircle(a.cx, a.cy, a.ancho * (0.50f + 0.04f * p), pincel)
        when (arte ?: return) {
            // Brasas que suben desde la base, alrededor del halo.
            "antorcha", "varita_fuego" -> for (i in 0 until 5) {
                // Five embers are staggered by 0.2 of a cycle, so they rise evenly spaced. t wraps
                // back to 0 when an ember reaches the top.
                val t = (a.elapsed * 0.7f + i * 0.2f) % 1f
                val x = a.cx + sin(a.elapsed * 3f + i * 2f) * a.ancho * 0.34f
                val y = a.cy + a.deAdulta(14f) - a.deAdulta(40f) * t
                // Alpha fades from 204 to 0 as the ember rises. The clamp keeps it inside one
                // byte.
                pincel.color = (((1f - t) * 204).toInt().coerceIn(0, 204) shl 24) or (rgb and 0xFFFFFF)
                // The radius shrinks from 2.2 to 0.6 adult units. The clamp stops the radius from
                // going negative.
                canvas.drawCircle(x, y, a.deAdulta(2.2f - t * 1.6f).coerceAtLeast(0f), pincel)
            }
            // Copos que caen alrededor.
            "varita_hielo" -> {
                for (i in 0 until 5) {
                    val t = (a.elapsed * 0.32f + i * 0.2f) % 1f
                    val x = a.cx + sin(a.elapsed * 1.2f + i * 1.7f) * a.ancho * 0.44f
                    val y = a.cy - a.deAdulta(20f) + a.deAdulta(40f) * t
                    pincel.color = (((1f - t) * 187).toInt().coerceIn(0, 187) shl 24) or (rgb and 0xFFFFFF)
                    canvas.drawCircle(x, y, a.deAdulta(1.6f), pincel)
                }
                // Resplandor frío en el costado.
                pincel.color = (0.6f * 255).toInt().coerceIn(0, 255) shl 24 or (rgb and 0xFFFFFF)
                estrella(canvas, a.cx + a.ancho * 0.40f, a.cy - a.deAdulta(6f), a.deAdulta(2.6f) * p)
            }
            // Gotas que caen.
            "tridente" -> for (i in 0 until 5) {
                val t = (a.elapsed * 0.55f + i * 0.2f) % 1f
                val x = a.cx + cos(i * 1.3f) * a.ancho * 0.44f
                val y = a.cy - a.deAdulta(14f) + a.deAdulta(34f) * t
                pincel.color = (((1f - t) * 187).toInt().coerceIn(0, 187) shl 24) or (rgb and 0xFFFFFF)
                canvas.drawCircle(x, y, a.deAdulta(1.8f), pincel)
            }
            // Chispas eléctricas intermitentes alrededor del aura.
            "varita_rayo" -> for (i in 0 until 4) {
                val t = (a.elapsed * 2.4f + i * 0.37f) % 1f
                // Each spark shows for only the first 45% of its cycle, which gives the flicker.
                if (t > 0.45f) continue   // destellan a saltos: se ven eléctricas
                // The whole-number part jumps by 1 radian in steps, so sparks hop to new spots
                // instead of gliding.
                val ang = i * 1.9f + (a.elapsed * 0.7f).toInt()
                val ex = a.cx + cos(ang) * a.ancho * 0.52f
                val ey = a.cy + sin(ang) * a.ancho * 0.40f
                trazo.color = 0xDD000000.toInt() or (rgb and 0xFFFFFF)
                trazo.strokeWidth = a.deAdulta(1.8f)
                canvas.drawLine(ex, ey, ex + a.deAdulta(4f), ey - a.deAdulta(5f), trazo)
            }
            // Brillos mágicos: partículas que flotan y giran.
            "baculo" -> for (i in 0 until 4) {
                val ang = a.elapsed * 1.5f + i * 1.57f
                val ex = a.cx + cos(ang) * a.ancho * 0.56f
                val ey = a.cy + sin(ang) * a.ancho * 0.30f
                pincel.color = 0xAA000000.toInt() or (rgb and 0xFFFFFF)
                estrella(canvas, ex, ey, a.deAdulta(2f))
            }
            // Los demás: destellos que suben alrededor del halo.
            else -> for (i in 0 until 4) {
                val t = (a.elapsed * 0.45f + 0.25f * i) % 1f
                // This is an offset from cx. It is added at the draw call.
                val x = cos(a.elapsed * 1.1f + i * 1.57f) * a.ancho * 0.52f
                val y = a.cy + a.deAdulta(14f) - a.deAdulta(32f) * t
                pincel.color = (((1f - t) * 170).toInt().coerceIn(0, 170) shl 24) or (rgb and 0xFFFFFF)
                canvas.drawCircle(a.cx + x, y, a.deAdulta(1.9f - t).coerceAtLeast(0f), pincel)
            }
        }
    }

    // ==================== MAGIA CARGADA DEL BÁCULO ====================
    //
    // El ciclo del golpe se lee como una historia: primero el báculo CARGA energía en la
    // punta (halos que crecen y chispas que giran), y al terminar esa carga SUELTA una esfera
    // de magia hacia adelante. Solo el hechizo del BÁCULO hace esto.

    /** Fracción del ciclo agotada; 0 si el tiempo no es finito. */
    private fun faseDeGolpe(elapsed: Float): Float {
        if (!elapsed.isFinite()) return 0f
        val ciclo = 1.0999999f
        // The double modulo keeps the result in [0, 1) even for negative elapsed. For example,
        // -0.1 gives (-0.1 + 1.1) / 1.1 ≈ 0.909.
        return ((elapsed % ciclo) + ciclo) % ciclo / ciclo
    }

    // La carga ocupa la primera fracción del ciclo (≈ 28/110); el resto es el vuelo.

    /** 0→1 mientras se CARGA la magia; null si no es momento de cargar. */
    internal fun cargaDeMagia(elapsed: Float): Float? {
        val t = faseDeGolpe(elapsed)
        // The charge uses t < 0.2545 (28/110 of the cycle). A non-finite elapsed gives t = 0, so
        // it counts as the start of a charge.
        return if (t < 0.25454548f) (t / 0.25454548f).coerceIn(0f, 1f) else null
    }

    /** 0→1 mientras VUELA la esfera de magia; null si todavía se está cargando. */
    internal fun avanceDeMagia(elapsed: Float): Float? {
        val t = faseDeGolpe(elapsed)
        // This is the complement of cargaDeMagia. 0.74545455 = 1 − 0.25454548, so flight maps the
        // rest of the cycle onto 0→1.
        return if (t < 0.25454548f) null else ((t - 0.25454548f) / 0.74545455f).coerceIn(0f, 1f)
    }

    /**
     * Mientras carga, la punta del báculo se enciende con halos y chispas que giran; después,
     * una esfera de energía vuela en arco hacia adelante, con estela y rayos a su alrededor,
     * sin salirse del lienzo.
     */
    private fun magiaDelBaculo(canvas: Canvas, a: Anclaje) {
        // mira scales every horizontal offset, so its sign picks the side the staff and the shot
        // face.
        val mano = a.mira
        val px = a.cx + mano * a.ancho * 0.98f
        val py = a.cy - a.deAdulta(66f)
        val magenta = 0xB07CE8

        val carga = cargaDeMagia(a.elapsed)
        if (carga != null) {
            // La punta se enciende: dos halos que crecen con la carga.
            pincel.color = 0x44B07CE8
            canvas.drawCircle(px, py, a.ancho * (carga * 0.3f + 0.18f), pincel)
            pincel.color = 0x88B07CE8.toInt()
            canvas.drawCircle(px, py, a.ancho * (carga * 0.18f + 0.1f), pincel)
            // Chispas que giran alrededor de la punta.
            pincel.color = 0xFFE9DCFB.toInt()
            for (i in 0 until 5) {
                val ang = a.elapsed * 7f + i * 1.26f
                val giro = a.ancho * (carga * 0.1f + 0.22f)
                canvas.drawCircle(cos(ang) * giro + px, sin(ang) * giro + py, a.deAdulta(2.4f) * carga, pincel)
            }
        } else {
            val avance = avanceDeMagia(a.elapsed) ?: return
            val resto = 1f - avance
            // This is an ease-out. avance 0.5 gives suave 0.75, so the sphere moves fast at first
            // and slows near the target.
            val suave = 1f - resto * resto
            // Brightness fades quadratically and reaches 0 at the end of the flight. avance 0.5
            // gives 0.75.
            val brillo = (1f - avance * avance).coerceIn(0f, 1f)
            // The sphere grows from 0.54 to 0.864 times ancho as suave goes from 0 to 1.
            var radio = a.ancho * 0.72f * (0.45f * suave + 0.75f)
            // La esfera y su alcance se achican para caber en el lienzo.
            if (a.lienzoW > 0f && a.lienzoH > 0f) {
                // The radius is capped at 30% of the smaller canvas side, but only when both sizes
                // are known.
                radio = min(radio, min(a.lienzoW * 0.3f, a.lienzoH * 0.3f))
            }
            val alcanceMax = a.ancho * 1.7f
            val alcance = if (a.lienzoW > 0f)
                // Reach stops short of half the canvas width minus the radius and a 2-unit margin.
                // For example, W=200 and radio=40 give 58 (with deAdulta(2)=2). The clamp prevents
                // a negative reach.
                min(alcanceMax, (a.lienzoW / 2f - radio - a.deAdulta(2f)).coerceAtLeast(0f)) else alcanceMax
            val tx = a.cx + a.mira * alcance
            val ty = a.cy - a.deAdulta(40f)
            val dx = tx - px
            val dy = ty - py
            // Vuela en arco: avanza hacia el blanco y se eleva a mitad de camino.
            val bx = dx * suave + px
            // sin(suave·π) is 0 at both ends and peaks halfway. Subtracting it lifts the sphere up
            // to 14 adult units mid-flight.
            val by = dy * suave + py - sin(suave * PI).toFloat() * a.deAdulta(14f)

            // Estela: ecos cada vez más chicos y tenues detrás de la esfera.
            for (i in 1 until 5) {
                // Each echo trails 0.075 of suave further back. The clamp pins late echoes to the
                // staff tip.
                val atras = (suave - 0.075f * i).coerceAtLeast(0f)
                val ey = py + dy * atras - sin(atras * PI).toFloat() * a.deAdulta(14f)
                // Echo alphas are 60, 46, 32 and 18. Their radius factors shrink from 0.40 to
                // 0.19.
                pincel.color = ((74 - i * 14).coerceAtLeast(0) shl 24) or magenta
                canvas.drawCircle(px + dx * atras, ey, radio * (0.47f - i * 0.07f), pincel)
            }

            // Esfera por capas, de afuera hacia el núcleo claro.
            pincel.color = ((85 * brillo).toInt().coerceIn(0, 85) shl 24) or magenta
            canvas.drawCircle(bx, by, radio, pincel)
            pincel.color = ((170 * brillo).toInt().coerceIn(0, 170) shl 24) or magenta
            canvas.drawCircle(bx, by, 0.64f * radio, pincel)
            val alfa = (255 * brillo).toInt()
            pincel.color = (alfa.coerceIn(0, 255) shl 24) or 0xC79BF0
            canvas.drawCircle(bx, by, 0.42f * radio, pincel)
            pincel.color = (alfa.coerceIn(0, 255) shl 24) or 0xF2E9FF
            canvas.drawCircle(bx, by, 0.21f * radio, pincel)

            // Rayos que giran alrededor de la esfera.
            trazo.color = ((204 * brillo).toInt().coerceIn(0, 204) shl 24) or 0xE9DCFB
            trazo.strokeWidth = a.deAdulta(2.6f)
            for (i in 0 until 6) {
                val ang = a.elapsed * 4f + 1.05f * i
                val r0 = radio * 0.47f
                val r1 = (sin(a.elapsed * 9f + i) * 0.14f + 0.72f) * radio
                canvas.drawLine(bx + cos(ang) * r0, by + sin(ang) * r0, cos(ang) * r1 + bx, by + sin(ang) * r1, trazo)
            }
        }
    }

    /**
     * Mochila vista desde atrás: las dos asas asomando por arriba, el cuerpo, la tapa,
     * el cierre y un bolsillo abajo.
     */
    private fun mochila(canvas: Canvas, a: Anclaje) {
        val ancho = a.ancho * 1.9f
        val arriba = a.cy - a.deAdulta(13f)
        val abajo = a.cy + a.deAdulta(15f)
        // Asas.
        pincel.color = 0xFF3A5C46.toInt()
        // The straps are drawn before the body, which starts at arriba. Only the top 8 adult units
        // of each strap stay visible.
        for (lado in intArrayOf(-1, 1)) {
            val dx = lado * ancho * 0.4f
            caja.set(a.cx + dx - a.deAdulta(4f), arriba - a.deAdulta(8f), a.cx + dx + a.deAdulta(4f),
                a.deAdulta(14f) + arriba)
            canvas.drawRoundRect(caja, a.deAdulta(3.4f), a.deAdulta(3.4f), pincel)
        }
        // Cuerpo.
        pincel.color = 0xFF4E7A5E.toInt()
        val mitad = ancho / 2f
        caja.set(a.cx - mitad, arriba, a.cx + mitad, abajo)
        canvas.drawRoundRect(caja, a.deAdulta(6f), a.deAdulta(6f), pincel)
        // Tapa.
        pincel.color = 0xFF3E6249.toInt()
        // The lid is drawn after the body and covers its top 13 units, so it must come second.
        caja.set(a.cx - mitad, arriba, a.cx + mitad, a.deAdulta(13f) + arriba)
        canvas.drawRoundRect(caja, a.deAdulta(6f), a.deAdulta(6f), pincel)
        // Cierre.
        pincel.color = 0xFFD8C48A.toInt()
        canvas.drawRect(a.cx - a.deAdulta(3f), arriba + a.deAdulta(9f), a.cx + a.deAdulta(3f),
            arriba + a.deAdulta(16f), pincel)
        // Bolsillo.
        pincel.color = 0xFF43684F.toInt()
        val bolsillo = ancho * 0.3f
        caja.set(a.cx - bolsillo, abajo - a.deAdulta(11f), a.cx + bolsillo, abajo - a.deAdulta(1f))
        canvas.drawRoundRect(caja, a.deAdulta(3f), a.deAdulta(3f), pincel)
    }
}
