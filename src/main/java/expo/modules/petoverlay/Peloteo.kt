package expo.modules.petoverlay

import kotlin.math.abs

/**
 * Peloteo: ping-pong de golpes entre dos jugadores, hasta que la bola muere, pica de más o
 * llega a quien la recibe. El reglamento lo pone el [Estilo]; la física la hace [Fisica].
 * Determinista: azar sembrado.
 */
class Peloteo(
  private val cancha: Fisica.Cancha,
  private val radio: Float,
  /** Posiciones (x, z) de los dos jugadores entre los que va y viene la bola. */
  private val jugadores: List<Parque.Punto>,
  private val estilo: Estilo,
  semilla: Int,
) {
  enum class Estilo { Padel, Voley, Futbol }

  /**
   * Int multiplication wraps on overflow, so every seed gives a usable state, and the same seed
   * always replays the same rally.
   */
  private var azar = semilla * -1640531535
  private var haciaElUno = true
  /**
   * Property initializers run in declaration order, and saque() reads azar and haciaElUno, so both
   * must stay declared above this line.
   */
  private var bola: Fisica.Bola = saque()

  /** Azar determinista en [0, 1]. */
  private fun sorteo(): Float {
    // This wraps modulo 2^32. Bits 8 to 23 are taken and divided by 65535, so the result is always
    // within [0, 1].
    azar = azar * 1103515245 + 12345
    return ((azar ushr 8) and 0xFFFF) / 65535f
  }

  private fun destino(): Parque.Punto = jugadores[if (haciaElUno) 0 else 1]

  private fun origen(): Parque.Punto = jugadores[if (haciaElUno) 1 else 0]

  /** Saque: sale desde el jugador de origen hacia el destino. */
  private fun saque(): Fisica.Bola {
    val o = origen()
    return golpear(Fisica.Bola(o.x, 0.9f, o.z, 0f, 0f, 0f))
  }

  /**
   * Un golpe: apunta al destino con imprecisión. El Pádel apunta a dos tercios del camino,
   * a la altura de la bola.
   */
  private fun golpear(desde: Fisica.Bola): Fisica.Bola {
    val d = destino()
    val ruido = { (sorteo() - 0.5f) * 0.5f }
    return when (estilo) {
      Estilo.Padel -> {
        val tx = desde.x + (d.x - desde.x) * 0.66f + ruido()
        val tz = desde.z + (d.z - desde.z) * 0.66f + ruido()
        Fisica.golpeHacia(desde, tx, radio, tz, 0.55f + sorteo() * 0.2f)
      }
      // Vóley: al aire.
      Estilo.Voley -> Fisica.golpeHacia(desde, d.x + ruido(), 1.0f, d.z + ruido(), 0.85f + sorteo() * 0.3f)
      // Fútbol: al ras.
      Estilo.Futbol -> Fisica.golpeHacia(desde, d.x + ruido(), radio, d.z + ruido(), 0.7f + sorteo() * 0.3f)
    }
  }

  val donde: Fisica.Bola
    get() = bola

  /** Avanza la física en pasos fijos de 1/120 s y traduce las eventualidades en golpes. */
  fun avanzar(dt: Float) {
    // The clamp caps a long pause at 30 steps (0.25 × 120), and a negative dt adds nothing.
    sobra += dt.coerceIn(0f, 0.25f)
    while (sobra >= Fisica.PASO) {
      sobra -= Fisica.PASO
      bola = Fisica.paso(bola, cancha, radio)
      val d = destino()
      // 0.3025 is 0.55 squared, so the ball counts as near when it is within 0.55 of the receiver
      // in x and z.
      val cerca = (bola.x - d.x) * (bola.x - d.x) + (bola.z - d.z) * (bola.z - d.z) < 0.3025f
      val muerta = bola.y <= radio + 0.001f && abs(bola.vx) + abs(bola.vz) < 0.25f
      // A la paleta le sirve la bola DESPUÉS de la pica.
      val golpeable = cerca && (estilo != Estilo.Padel || bola.piques >= 1) && bola.y < 1.5f
      // Once the ball has bounced three times the point ends, even if nobody reached it.
      val pasadaDeBordes = bola.piques >= 3
      if (golpeable || muerta || pasadaDeBordes) {
        // The flip comes first so that the new origin is the player who was receiving. The ball
        // restarts from that player's spot, not from where it stopped.
        haciaElUno = !haciaElUno
        val o = origen()
        bola = golpear(Fisica.Bola(o.x, if (estilo == Estilo.Futbol) radio else 0.85f, o.z, 0f, 0f, 0f))
      }
    }
  }

  private var sobra = 0f
}
