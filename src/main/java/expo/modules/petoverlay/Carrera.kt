package expo.modules.petoverlay

import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

// Una carrera entre corredoras por una pista desenrollada. Cada una cruza la
// meta en el orden dado, con tiempos sorteados de forma determinística a partir
// de la semilla, y con un estilo propio (arranque y vaivén) que hace variar su
// velocidad a lo largo del recorrido. Pura y testeable.

internal class Carrera(
  // Largo de una vuelta en px, [ordenDeLlegada] = en qué orden llegan las
  // corredoras y [semilla] = semilla del sorteo.
  private val largoDeVuelta: Float,
  private val ordenDeLlegada: List<Int>,
  semilla: Int,
  vueltas: Int = 2,
) {
  val vueltas: Int

  // Cuántas corredoras hay: una por cada puesto del orden de llegada.
  val corredoras: Int
  val distancia: Float

  // Cuándo cruza la meta cada una + su estilo propio.
  private val tiempoFinal: FloatArray
  private val arranque: FloatArray
  private val ritmo: FloatArray

  // Duración del festejo de la ganadora.
  private val FESTEJO = 6f

  /**
   * An empty order passes the check below, but then duracion throws because max() has no element.
   */
  init {
    this.vueltas = vueltas
    corredoras = ordenDeLlegada.size
    distancia = largoDeVuelta * vueltas
    tiempoFinal = FloatArray(corredoras)
    arranque = FloatArray(corredoras)
    ritmo = FloatArray(corredoras)
    // El orden tiene que ser una permutación de 0 until corredoras.
    require(ordenDeLlegada.sorted() == (0 until corredoras).toList()) {
      "el orden tiene que nombrar a cada corredora una vez"
    }
    // La ganadora llega a su tiempo sorteado; el resto llega en orden, cada
    // una con una diferencia sorteada respecto de la anterior.
    val s = Ref.IntRef()
    // Int arithmetic wraps on overflow, so any seed is accepted and the same seed always yields
    // the same times and styles.
    s.element = semilla * 1103515245 + 12345

    // The winner's time is distance / 2.2 scaled by 0.97 to 1.03. For example, two laps of 1000 px
    // give about 882 to 936.
    var t = distancia / VELOCIDAD_DE_LA_GANADORA * (0.97f + 0.06f * sorteo(s))
    for (puesto in 0 until corredoras) {
      tiempoFinal[ordenDeLlegada[puesto]] = t
      // Each later finisher arrives 0.4 to 1.4 after the previous one, so finish times strictly
      // increase along the order.
      t += DIFERENCIA_MINIMA + (DIFERENCIA_MAXIMA - DIFERENCIA_MINIMA) * sorteo(s)
    }
    for (i in 0 until corredoras) {
      // Estilo: cuánto se adelanta o atrasa al arrancar y cuánto va y viene
      // a lo largo de la carrera.
      arranque[i] = (sorteo(s) * 2f - 1f) * ESTILO_MAXIMO
      ritmo[i] = (sorteo(s) * 2f - 1f) * (ESTILO_MAXIMO / 2f)
    }
  }

  // Generador congruencial lineal: devuelve un valor entre 0 y 1.
  private fun sorteo(s: Ref.IntRef): Float {
    s.element = s.element * 1103515245 + 12345
    // The mask keeps 16 bits and drops the sign, so the result lies in [0, 1] with both ends
    // included.
    return ((s.element shr 8) and 0xFFFF) / 65535f
  }

  // Posición en px sobre la pista desenrollada en el tiempo t.
  fun recorrido(c: Int, t: Float): Float {
    if (t <= 0f) return 0f
    // La fracción base avanza en línea recta hasta la meta; el estilo le suma
    // un arranque (media onda senoidal) y un vaivén (onda completa). Ambos
    // valen 0 al principio y al final, así que llega justo a la meta.
    val f = (t / tiempoFinal[c]).coerceAtMost(1f)
    // The start term stays within ±0.5 and the sway within ±0.25. So the rate 1 + a·cos(πf) +
    // r·cos(2πf) is at least 0.25, and a runner never moves backward or passes the finish early.
    val enMeta = f + arranque[c] * sin(PI.toFloat() * f) / PI.toFloat() +
      ritmo[c] * sin((2 * PI).toFloat() * f) / (2 * PI).toFloat()
    return distancia * enMeta
  }

  fun llego(c: Int, t: Float): Boolean = t >= tiempoFinal[c]

  // Solo la ganadora festeja al cruzar: saltitos que se van apagando.
  fun festejo(c: Int, t: Float): Float {
    if (ordenDeLlegada.firstOrNull() != c) return 0f
    val desdeMeta = t - tiempoFinal[c]
    if (desdeMeta < 0f || desdeMeta > FESTEJO) return 0f
    // The hops start at height 0.3 and shrink linearly to 0 over 6 time units. |sin(6x)| repeats
    // every π/6 ≈ 0.52.
    return 0.3f * (1f - desdeMeta / FESTEJO) * abs(sin(desdeMeta * 6f))
  }

  fun tiempoDe(c: Int): Float = tiempoFinal[c]
  val duracion: Float get() = tiempoFinal.max()
  fun terminada(t: Float): Boolean = t >= duracion

  // Posiciones: primero las que ya llegaron, por tiempo de llegada; después
  // las demás, de la que va más adelante a la que va más atrás.
  fun puestos(t: Float): List<Int> = (0 until corredoras).sortedWith(
    compareBy(
      { if (llego(it, t)) 0 else 1 },
      { if (llego(it, t)) tiempoFinal[it] else -recorrido(it, t) },
    )
  )

  companion object {
    // Velocidad media de la ganadora, en px por unidad de tiempo.
    const val VELOCIDAD_DE_LA_GANADORA = 2.2f
    const val TIRON_MAXIMO = 0.25f
    // Amplitud máxima del arranque; el vaivén usa la mitad.
    const val ESTILO_MAXIMO = 0.5f
    // Diferencia mínima y máxima entre llegadas consecutivas.
    const val DIFERENCIA_MINIMA = 0.4f
    const val DIFERENCIA_MAXIMA = 1.4f
  }
}
