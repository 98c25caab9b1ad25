package expo.modules.petoverlay

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

// Las físicas que hacen que la mascota se comporte como una cosa con PESO: al
// AGARRARLA se inclina y se estira un poco según hacia dónde y qué tan rápido
// la llevás, y al SOLTARLA vuelve a quedar derecha y sin estirar, siguiendo un
// resorte amortiguado.
//
// La matemática queda afuera de Android para poder probarla sola.

internal class ArrastreRelajado {

  /** Inclinación actual, en grados. */
  var inclinacion = 0f
    private set

  /** El estiramiento actual, de 0 (sin estirar) a [estiramientoMaximo]. */
  var estiramiento = 0f
    private set

  // Velocidades de cada resorte.
  private var velocidadDeLaInclinacion = 0f
  private var velocidadDelEstiramiento = 0f

  // Tope de la inclinación, en grados.
  val inclinacionMaxima = 26f

  // Tope del estiramiento mientras está agarrada.
  val estiramientoMaximo = 0.22f

  // Constantes del resorte: rigidez y amortiguación.
  private val rigidez = 26f
  private val roce = 7.2f

  /** Factor de aplastamiento: 1 menos el estiramiento. */
  val squash: Float get() = 1f - estiramiento

  /** La cabeza se inclina a una fracción (0.45) de la inclinación del cuerpo. */
  val inclinacionDeLaCabeza: Float get() = inclinacion * 0.45f

  // Convierte NaN e infinitos en 0 y acota el resto a ±30.
  private fun limpio(valor: Float): Float =
    if (abs(valor) <= Float.MAX_VALUE) valor.coerceIn(-30f, 30f) else 0f

  /** Avanza los resortes un paso de dt segundos (acotado a 0.05 s). */
  fun paso(vx: Float, vy: Float, dt: Float, agarrada: Boolean) {
    // A long frame gap is cut to 0.05 s so one step cannot overshoot far, and a negative dt counts
    // as 0.
    val tiempo = dt.coerceIn(0f, 0.05f)
    // Each component is clamped to ±30 first, so speed tops out near 42.4. The stretch target is
    // speed × 0.045, which hits the 0.22 cap from a speed of about 4.9.
    val velocidad = hypot(limpio(vx).toDouble(), limpio(vy).toDouble()).toFloat()

    // Tilt is atan2(vx, 9) in degrees: vx = 3 gives about 18.4°, and from vx ≈ 4.4 on it sits at
    // the 26° cap. Only vx tilts; vy only adds stretch.
    val angulo = if (!agarrada) 0f
    else Math.toDegrees(atan2(limpio(vx).toDouble(), GRAVEDAD.toDouble())).toFloat()
      .coerceIn(-inclinacionMaxima, inclinacionMaxima)
    // Mientras está agarrada, el estiramiento objetivo crece con la velocidad
    // hasta el tope; al soltarla, el objetivo vuelve a 0.
    val estiramientoObjetivo = if (!agarrada) 0f else (velocidad * 0.045f).coerceAtMost(estiramientoMaximo)

    val (nuevaInclinacion, nuevaVelocidadDeLaInclinacion) = resorte(
      inclinacion, angulo, velocidadDeLaInclinacion, tiempo)
    inclinacion = nuevaInclinacion
    velocidadDeLaInclinacion = nuevaVelocidadDeLaInclinacion
    val (nuevoEstiramiento, nuevaVelocidadDelEstiramiento) = resorte(
      estiramiento, estiramientoObjetivo, velocidadDelEstiramiento, tiempo)
    estiramiento = nuevoEstiramiento
    velocidadDelEstiramiento = nuevaVelocidadDelEstiramiento
  }

  /**
   * Velocities are cleared too, or leftover momentum would move the pet on the next step.
   */
  fun reiniciar() {
    inclinacion = 0f
    estiramiento = 0f
    velocidadDeLaInclinacion = 0f
    velocidadDelEstiramiento = 0f
  }

  /**
   * Semi-implicit Euler: velocity is updated first and the position uses the new velocity. For
   * example, from 0 toward 26 at rest with dt 0.05, the force is 676, the velocity becomes 33.8
   * and the position 1.69.
   */
  private fun resorte(
    valor: Float, objetivo: Float, velocidad: Float, dt: Float,
  ): Pair<Float, Float> {
    val fuerza = (objetivo - valor) * rigidez - roce * velocidad
    val nuevaVelocidad = velocidad + fuerza * dt
    val nuevo = valor + nuevaVelocidad * dt
    // Casi quieto y casi en el objetivo: se planta exactamente ahí.
    if (abs(nuevo - objetivo) < 0.001f && abs(nuevaVelocidad) < 0.01f) {
      return objetivo to 0f
    }
    return nuevo to nuevaVelocidad
  }

  private companion object {
    // Gravedad "del juego" para calcular el ángulo: a menor gravedad, el mismo
    // movimiento inclina más.
    const val GRAVEDAD = 9f
  }
}
