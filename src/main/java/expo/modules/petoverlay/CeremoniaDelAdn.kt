package expo.modules.petoverlay

import kotlin.math.PI
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Máquina de tiempo pura de la ceremonia del ADN: dado cuánto lleva corriendo,
 * cuándo llegó el guardado y cuándo fracasó, dice en qué momento está. La foto
 * se deshace en polvo de luz, el polvo forma una hélice que gira hasta que el
 * guardado llega, viaja a la mascota, se incorpora y se revela. Si el guardado
 * fracasa (`fracasoEnMs`), la hélice se apaga en vez de viajar.
 */
object CeremoniaDelAdn {
    /** La foto se muestra limpia. */
    const val MS_FOTO = 1200L

    /** La foto se deshace en polvo. */
    const val MS_DESHACE = 1800L

    /** Tiempo MÍNIMO de hélice antes de poder viajar aunque el guardado ya
        llegó (p. ej. un guardado instantáneo). */
    const val MS_HELICE_MINIMO = 2200L

    /** El polvo vuela de la hélice a la mascota. */
    const val MS_VIAJA = 1100L

    /** El polvo se incorpora a la mascota. */
    const val MS_INCORPORA = 1600L

    /** Revelación de la mascota. */
    const val MS_REVELACION = 2000L

    /** La hélice se apaga si el guardado falla. */
    const val MS_APAGA = 900L

    /** Cuándo empieza la hélice (fin de la foto y del deshacerse). */
    const val MS_INICIO_HELICE = 3000L

    /** Vueltas de la hélice a lo largo de su altura. */
    const val VUELTAS = 2.5f

    /** Giro de la hélice, en revoluciones por segundo. */
    const val GIRO_POR_SEGUNDO = 0.42f

    /** Desfase de fase según la posición de la partícula en su hebra. */
    const val ANCHO_DE_HEBRA = 1.15f

    /**
     * Momento de la ceremonia. [Momento.avance] va de 0 a 1 DENTRO del momento.
     */
    enum class Tiempo { LA_FOTO, SE_DESHACE, LA_HELICE, VIAJA, SE_INCORPORA, REVELACION, SE_APAGA, TERMINADA }

    /**
     * Avance de la hélice: va de 0 a 1 durante [MS_HELICE_MINIMO] a partir de
     * [MS_INICIO_HELICE] y se queda en 1 después.
     */
    private fun avanceDeLaHelice(t: Long): Float {
        // From 3000 to 5200 ms the value rises linearly: at 4100 ms it is (4100 − 3000) / 2200 =
        // 0.5. Before 3000 ms it stays at 0.
        if (t >= CeremoniaDelAdn.MS_INICIO_HELICE + CeremoniaDelAdn.MS_HELICE_MINIMO) {
            return 1f
        }
        return ((t - CeremoniaDelAdn.MS_INICIO_HELICE) / CeremoniaDelAdn.MS_HELICE_MINIMO.toFloat()).coerceIn(0f, 1f)
    }

    /** [helice] es el avance que la hélice alcanzó antes de apagarse (solo en SE_APAGA). */
    data class Momento(val tiempo: Tiempo, val avance: Float, val helice: Float = 1f)

    /**
     * Failure is checked before arrival, so when both are set the helix fades out and never
     * travels. With no failure and a null llegoEnMs, the helix runs indefinitely and its avance
     * holds at 1 after 5200 ms.
     */
    fun momento(transcurridoMs: Long, llegoEnMs: Long?, fracasoEnMs: Long?): Momento {
        /**
         * A negative elapsed time is treated as the start of the photo.
         */
        val t = transcurridoMs.coerceAtLeast(0L)
        /**
         * 3000 + 2200 = 5200 ms is the earliest moment the helix may travel.
         */
        val confirmacionLista = CeremoniaDelAdn.MS_INICIO_HELICE + CeremoniaDelAdn.MS_HELICE_MINIMO
        return when {
            t < CeremoniaDelAdn.MS_FOTO -> Momento(Tiempo.LA_FOTO, t / CeremoniaDelAdn.MS_FOTO.toFloat())

            t < CeremoniaDelAdn.MS_FOTO + CeremoniaDelAdn.MS_DESHACE ->
                Momento(Tiempo.SE_DESHACE, (t - CeremoniaDelAdn.MS_FOTO) / CeremoniaDelAdn.MS_DESHACE.toFloat())

            // Guardado fallido: la hélice sigue hasta el fracaso y recién ahí se apaga.
            fracasoEnMs != null -> {
                // Como mínimo hasta MS_INICIO_HELICE, aunque el fallo haya sido
                // instantáneo.
                val finHelice = maxOf(CeremoniaDelAdn.MS_INICIO_HELICE, fracasoEnMs)
                // Failure does not wait for MS_HELICE_MINIMO, so SE_APAGA can begin while the
                // helix avance is still below 1.
                when {
                    t < finHelice -> Momento(Tiempo.LA_HELICE, avanceDeLaHelice(t))
                    t < finHelice + CeremoniaDelAdn.MS_APAGA ->
                        Momento(Tiempo.SE_APAGA, (t - finHelice) / CeremoniaDelAdn.MS_APAGA.toFloat(), avanceDeLaHelice(finHelice))
                    // Terminó de apagarse.
                    else -> Momento(Tiempo.TERMINADA, 1f)
                }
            }

            llegoEnMs == null -> Momento(Tiempo.LA_HELICE, avanceDeLaHelice(t))

            else -> {
                // A save that arrives at 4000 ms still waits until 5200. Travel then runs to 6300,
                // incorporation to 7900 and revelation to 9900, then TERMINADA. A save at 8000 ms
                // shifts every boundary by 2800.
                val finHelice = maxOf(confirmacionLista, llegoEnMs)
                when {
                    t < finHelice -> Momento(Tiempo.LA_HELICE, avanceDeLaHelice(t))

                    t < finHelice + CeremoniaDelAdn.MS_VIAJA ->
                        Momento(Tiempo.VIAJA, (t - finHelice) / CeremoniaDelAdn.MS_VIAJA.toFloat())

                    t < finHelice + CeremoniaDelAdn.MS_VIAJA + CeremoniaDelAdn.MS_INCORPORA ->
                        Momento(Tiempo.SE_INCORPORA, (t - finHelice - CeremoniaDelAdn.MS_VIAJA) / CeremoniaDelAdn.MS_INCORPORA.toFloat())

                    t < finHelice + CeremoniaDelAdn.MS_VIAJA + CeremoniaDelAdn.MS_INCORPORA + CeremoniaDelAdn.MS_REVELACION ->
                        Momento(Tiempo.REVELACION, (t - finHelice - CeremoniaDelAdn.MS_VIAJA - CeremoniaDelAdn.MS_INCORPORA) / CeremoniaDelAdn.MS_REVELACION.toFloat())

                    else -> Momento(Tiempo.TERMINADA, 1f)
                }
            }
        }
    }

    /** Lienzo visible de la ceremonia (en píxeles). */
    data class Lienzo(
        val ancho: Float,
        val alto: Float,
        val fotoIzq: Float,
        val fotoArriba: Float,
        val fotoAncho: Float,
        val fotoAlto: Float,
        val mascotaCx: Float,
        val mascotaCy: Float,
    )

    /**
     * Una partícula de la ceremonia. [u]/[v] (0..1) son su coordenada en la
     * foto, [color] su color y [semilla] varía su dispersión y su retardo.
     */
    data class Particula(
        val u: Float,
        val v: Float,
        val color: Int,
        val semilla: Float,
    )

    /**
     * Dónde está la partícula [p] en el [momento] dado: Punto(x, y, radio, alfa).
     * [giroRad] es el giro actual de la hélice en radianes.
     */
    fun posicionDe(
        p: Particula,
        momento: Momento,
        giroRad: Float,
        lienzo: Lienzo,
        radioDeLaParticula: Float,
    ): Punto {
        val enFoto = enLaFoto(p, lienzo)
        val dispersa = dispersa(p, lienzo)
        return when (momento.tiempo) {
            // Particles stay invisible while the clean photo is shown.
            Tiempo.LA_FOTO -> Punto(enFoto.first, enFoto.second, radioDeLaParticula, 0f)

            Tiempo.SE_DESHACE -> {
                // Cada partícula arranca con su propio retardo según la semilla:
                // el polvo se desarma en cascada, no en bloque.
                val t = suave(((momento.avance - p.semilla * 0.45f) / 0.55f).coerceIn(0f, 1f))
                // For semilla in 0..1, seed 0 moves during avance 0..0.55 and seed 1 during
                // 0.45..1. Every particle is therefore fully dispersed when the phase ends.
                Punto(
                    x = lerp(enFoto.first, dispersa.first, t),
                    y = lerp(enFoto.second, dispersa.second, t),
                    radio = radioDeLaParticula,
                    alfa = t,
                )
            }

            // Here avance is the helix avance in LA_HELICE but the fade progress in SE_APAGA, so the
            // fade blends from the helix avance that momento hands on.
            Tiempo.LA_HELICE, Tiempo.SE_APAGA -> {
                val enFila = enLaHelice(p, giroRad, lienzo, radioDeLaParticula)
                // Del polvo a la hélice en el primer 45 % del avance.
                val apagando = momento.tiempo == Tiempo.SE_APAGA
                val t = suave(((if (apagando) momento.helice else momento.avance) / 0.45f).coerceIn(0f, 1f))
                // Al apagarse, los puntos caen cada vez más rápido y se desvanecen.
                val asentamiento = if (apagando) momento.avance * momento.avance else 0f
                // The drop grows with avance squared, up to a quarter of the canvas height; at
                // avance 0.5 it is 6.25 % of alto. Alpha reaches 0 when the fade ends.
                val viveza = if (apagando) 1f - suave(momento.avance) else 1f
                Punto(
                    x = lerp(dispersa.first, enFila.x, t),
                    y = lerp(dispersa.second, enFila.y, t) + asentamiento * lienzo.alto * 0.25f,
                    radio = enFila.radio,
                    alfa = enFila.alfa * viveza,
                )
            }

            // The particle leaves from its current helix position, which keeps turning with
            // giroRad. It shrinks to 55 % of its helix radius on arrival.
            Tiempo.VIAJA -> {
                val t = suave(momento.avance)
                val desdeLaHelice = enLaHelice(p, giroRad, lienzo, radioDeLaParticula)
                Punto(
                    x = lerp(desdeLaHelice.x, lienzo.mascotaCx, t),
                    y = lerp(desdeLaHelice.y, lienzo.mascotaCy, t),
                    radio = desdeLaHelice.radio * (1f - t * 0.45f),
                    alfa = desdeLaHelice.alfa,
                )
            }

            // Particles fade out during incorporation and stay hidden while the pet is revealed.
            Tiempo.SE_INCORPORA, Tiempo.REVELACION ->
                Punto(lienzo.mascotaCx, lienzo.mascotaCy, radioDeLaParticula, if (momento.tiempo == Tiempo.SE_INCORPORA) 1f - suave(momento.avance) else 0f)

            Tiempo.TERMINADA -> Punto(lienzo.mascotaCx, lienzo.mascotaCy, radioDeLaParticula, 0f)
        }
    }

    data class Punto(val x: Float, val y: Float, val radio: Float, val alfa: Float)

    private fun enLaFoto(p: Particula, l: Lienzo) = Pair(
        l.fotoIzq + p.u * l.fotoAncho,
        l.fotoArriba + p.v * l.fotoAlto,
    )

    private fun dispersa(p: Particula, l: Lienzo): Pair<Float, Float> {
        val cx = l.fotoIzq + l.fotoAncho / 2f
        val cy = l.fotoArriba + l.fotoAlto / 2f
        val (bx, by) = enLaFoto(p, l)
        /**
         * For semilla 0..1, lejos spans 0.35 to 1.1. A point 100 px right of the photo centre ends
         * 135 px away with seed 0 and 210 px away with seed 1. It is also lifted by 6 % of alto
         * times lejos.
         */
        val lejos = 0.35f + p.semilla * 0.75f
        val x = cx + (bx - cx) * (1f + lejos)
        val y = cy + (by - cy) * (1f + lejos) - l.alto * 0.06f * lejos
        return Pair(x, y)
    }

    /**
     * Posición de la partícula en la hélice doble: [p].u recorre la altura y
     * la fase, [giroRad] (en radianes) la hace girar, y el seno de la fase
     * da la profundidad aparente (radio y alfa).
     */
    private fun enLaHelice(p: Particula, giroRad: Float, l: Lienzo, radioBase: Float): EnHelice {
        // The helix spans from 20 % to 72 % of the canvas height. Its half-width is the smaller of
        // 22 % of width and 13 % of height.
        val alto = l.alto * 0.52f
        val yTope = l.alto * 0.2f
        val radioX = minOf(l.ancho * 0.22f, l.alto * 0.13f)
        val fasePrincipal = p.u * CeremoniaDelAdn.VUELTAS * 2f * PI.toFloat()
        // Hélice doble: la mitad de las partículas (v >= 0.5) va en la hebra
        // opuesta, con la fase desplazada media vuelta.
        val desfase = if (p.v < 0.5f) 0f else PI.toFloat()
        // fEnCadena is 0..0.5 on either strand, so fEnCadena * 2 − 0.5 lies in −0.5..0.5. That
        // gives a phase offset of at most ±0.575 rad and a small vertical offset, which thicken
        // each strand.
        val fEnCadena = if (p.v < 0.5f) p.v else p.v - 0.5f
        val fase = fasePrincipal + giroRad + desfase + CeremoniaDelAdn.ANCHO_DE_HEBRA * (fEnCadena * 2f - 0.5f)
        val c = kotlin.math.cos(fase.toDouble()).toFloat()
        // Sine mapped from −1..1 to 0..1 so it can act as depth.
        val s = ((kotlin.math.sin(fase.toDouble()).toFloat() + 1f) / 2f)
        return EnHelice(
            x = l.ancho / 2f + c * radioX,
            y = yTope + p.u * alto + (fEnCadena * 2f - 0.5f) * alto * 0.018f,
            // Entre el 65 % y el 120 % del tamaño base según la profundidad.
            radio = radioBase * (0.65f + s * 0.55f),
            // Más brillante al frente, pero siempre visible.
            alfa = 0.55f + s * 0.45f,
        )
    }

    private data class EnHelice(val x: Float, val y: Float, val radio: Float, val alfa: Float)

    /**
     * Smoothstep 3x² − 2x³ on the clamped input: flat at both ends, with suave(0.5) = 0.5.
     */
    private fun suave(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    /** El giro de la hélice según cuánto lleva la ceremonia, en radianes. */
    fun giro(transcurridoMs: Long): Float {
        // Grows without bound: at 0.42 rev/s, 10 s gives 4.2 turns, about 26.4 rad.
        val segundos = transcurridoMs / 1000f
        return segundos * CeremoniaDelAdn.GIRO_POR_SEGUNDO * 2f * PI.toFloat()
    }
}
