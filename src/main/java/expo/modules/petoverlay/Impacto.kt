package expo.modules.petoverlay

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * El golpe: el destello y el sacudón que siguen al contacto.
 *
 * Funciones puras: reciben el tiempo desde el contacto y devuelven la curva, el ángulo y la amplitud.
 */
internal object Impacto {
  /** Cuánto vive el destello entero, en segundos. */
  const val DURACION = 0.20f

  /** Cuánto dura el sacudón tras un golpe, en segundos. */
  const val DURACION_SACUDON = 0.34f

  /**
   * Rays 0 to 4 fan out at -64, -32, 0, 32 and 64 degrees around the facing direction.
   */
  const val RAYOS = 5

  /** Amplitud pico del sacudón, en unidades del escenario. */
  const val AMPLITUD = 0.085f

  /** Qué tan rápido vibra, en radianes por segundo. */
  const val FRECUENCIA = 26.0f

  const val DONDE = 0.62f

  const val AMPLITUD_MINIMA_VISIBLE = 0.02f

  /** El suavizador: sube rápido al principio y frena al final. Vale 0 en p=0 y 1 en p=1. */
  private fun frena(p: Float): Float {
    // The clamp keeps the result in [0, 1]. For example, frena(0.5) = 0.75.
    val q = 1f - p.coerceIn(0f, 1f)
    return 1f - q * q
  }

  private val APAGADO = Destello(false, 0f, 0f, 0f, 0f)

  /**
   * Dónde está el destello en su vida. Fuera de [0, DURACION) o sin fuerza queda apagado.
   * Los rayos recién aparecen pasado el 15% de la vida.
   * [fuerza] escala todo de una.
   */
  fun destello(desdeElContacto: Float, fuerza: Float = 1f): Destello {
    if (desdeElContacto < 0f || desdeElContacto >= DURACION || fuerza <= 0f) return APAGADO
    val vida = desdeElContacto / DURACION

    // Runs from 0.30 at contact to 0.85 at the end. Unlike opacidad, it scales with an
    // uncapped fuerza.
    val flash = frena(vida) * 0.55f + 0.30f
    val radio = flash * fuerza
    val opacidad = (1f - vida * vida) * fuerza.coerceAtMost(1f)
    // Jumps from 0 to 0.35·fuerza at 15% of the life and reaches 1.1·fuerza at the end.
    val extension = if (vida < 0.15f) 0f
    else ((vida - 0.15f) * 0.75f / 0.85f + 0.35f) * fuerza

    return Destello(true, vida, radio, opacidad, extension)
  }

  /** Cuánto se desplaza la mascota ahora, en unidades del escenario: una vibración que se apaga
   *  cuadráticamente hasta [DURACION_SACUDON]. */
  fun sacudon(desdeElContacto: Float, fuerza: Float = 1f): Float {
    if (desdeElContacto < 0f || desdeElContacto >= DURACION_SACUDON || fuerza <= 0f) return 0f
    // At halfway (0.17 s) the envelope is 0.25. Since sin(0) is 0, the shake starts without a
    // jump.
    val eco = (1f - desdeElContacto / DURACION_SACUDON).let { it * it } // envolvente cuadrática
    return sin(desdeElContacto * FRECUENCIA) * AMPLITUD * fuerza * eco
  }

  /** A qué ángulo, en grados, nace cada rayo; sin [haciaLaDerecha] se voltea media vuelta. */
  fun anguloDeRayo(i: Int, haciaLaDerecha: Boolean): Float =
    (if (haciaLaDerecha) 0f else 180f) + (i - 2f) * 32f

  /** La punta de un rayo a cierta distancia del origen. */
  fun puntaDeRayo(i: Int, largo: Float, haciaLaDerecha: Boolean): Pair<Float, Float> {
    // Degrees to radians (π/180).
    val a = anguloDeRayo(i, haciaLaDerecha) * 0.017453292f
    return cos(a) * largo to sin(a) * largo
  }

  fun seNota(amplitud: Float): Boolean = abs(amplitud) >= AMPLITUD_MINIMA_VISIBLE
}
