package expo.modules.petoverlay

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * Cálculo puro de la POSA del avatar en cada fotograma, a partir del tiempo
 * transcurrido desde que empezó la animación actual y la respiración. Sin
 * estado mutable → fácil de razonar y de probar en unitario: dada una entrada,
 * siempre la misma pose.
 *
 * Las primitivas suavizadas (`smooth`, `arc`, etc.) son PRIVADAS: el resto del
 * módulo solo usa el resultado final (`Pose`), no estos pasos intermedios.
 */
object PetPose {
  private const val TAU = 6.2831855f

  // ── Primitivas suavizadas (privadas) ───────────────────────────────────────

  private fun smooth(x: Float) = x * x * (3 - 2 * x)

  /**
   * This makes one hump: 0 at both ends and a peak of 1 at x = 0.5. Input outside 0..1 is clamped
   * to an end, so the result stays near 0 there.
   */
  private fun arc(x: Float) = sin(x.coerceIn(0f, 1f) * PI.toFloat())

  /**
   * Because this uses TAU, hz counts full cycles per second and the result spans -1..1. For
   * example, wave(t, 1f) completes one cycle each second.
   */
  private fun wave(t: Float, hz: Float) = sin(t * hz * TAU)

  /**
   * This is a rectified sine and is never negative. Because it uses π and not TAU, hz counts bumps
   * per second, so pulse(t, 2.86f) peaks about every 0.35 s.
   */
  private fun pulse(t: Float, hz: Float) = abs(sin(t * hz * PI.toFloat()))

  /**
   * This gives progress 0..1 over dur seconds. Negative t yields 0, which scratching relies on to
   * keep its fade at 0 before 1.5 s.
   */
  private fun seg(t: Float, dur: Float) = (t / dur).coerceIn(0f, 1f)

  // Oscilación que se apaga de forma exponencial.
  private fun snap(t: Float, hz: Float, damp: Float) =
      wave(t, hz) * exp(-t * damp)

  /** Respiración: oscilación sutil que se suma a `squash`. */
  fun respiracion(animation: PetAnimation, elapsed: Float, energia: Int = 80,
             bienestar: Int = 80): Float {
    // Animation branches are checked before energy, so a tired pet that is sleeping or playing
    // keeps that animation's rate. The rate is in radians per second, not Hz: 2.4 gives a period
    // of about 2.6 s.
    val rate = when {
      animation == PetAnimation.Sleeping -> 1.1f
      animation == PetAnimation.Scuffling || animation == PetAnimation.Playing ||
        animation == PetAnimation.Zoomies -> 5.2f
      // Cansada (energía baja) → respiración más rápida.
      energia < 25 -> 3.4f
      else -> 2.4f
    }
    val amount = when {
      animation == PetAnimation.Sleeping -> 0.038f
      animation == PetAnimation.Scuffling || animation == PetAnimation.Playing ||
        animation == PetAnimation.Zoomies -> 0.03f
      bienestar < 30 -> 0.012f // abatida → respira más plano, casi sin expandir
      else -> 0.022f
    }
    // The result ranges over ±amount, for example ±0.022 at rest.
    return sin(elapsed * rate) * amount
  }

  /**
   * Duración NATURAL (en segundos) de la secuencia de una animación, o null
   * si esa animación no termina sola (se repite en bucle).
   */
  fun duracionNatural(animation: PetAnimation): Float? = when (animation) {
    // Each value matches the span its helper below normalizes by, such as seg(t, 1.1f) in arriving
    // or t / 0.75f in praised, so change both together. Hiccup's 2.4 s is three 0.8-s hiccups, and
    // Greeting's 1.8 s is two 0.9-s sways.
    PetAnimation.Arriving -> 1.1f
    PetAnimation.Greeting -> 1.8f
    PetAnimation.Leaving -> 1.4f
    PetAnimation.Praised -> 0.75f
    PetAnimation.Corrected -> 1.4f
    PetAnimation.Stretching -> 2.6f
    PetAnimation.Yawning -> 1.9f
    PetAnimation.Scratching -> 1.85f
    PetAnimation.ShakingOff -> 1.5f
    PetAnimation.Sneezing -> 1.3f
    PetAnimation.Pouncing -> 2.2f
    PetAnimation.Rolling -> 2.4f
    PetAnimation.Startled -> 1.6f
    PetAnimation.ChasingTail -> 3.4f
    PetAnimation.Hiccup -> 2.4f
    PetAnimation.Stumbling -> 1.5f
    PetAnimation.Peeking -> 2.8f
    PetAnimation.Kicking -> 0.9f
    PetAnimation.Blocking -> 0.8f
    PetAnimation.Volleying -> 0.7f
    else -> null
  }

  /** Pose de la animación actual. */
  fun de(animation: PetAnimation, elapsed: Float, breath: Float): Pose {
    val t = elapsed
    return when (animation) {
      // These three animations share one constant pose, so breath is their only motion.
      PetAnimation.Sitting, PetAnimation.WatchingScreen, PetAnimation.Sleeping ->
        Pose(breath + 1.1f, 0f, 0f, 0f, 0f)

      PetAnimation.Alert -> alert(t, breath)

      // Idle activo: giros lentos de la cabeza mirando alrededor (sin desplazar).
      PetAnimation.LookingAround ->
        Pose(breath + 1f, 0f, wave(t, 0.25f) * 9f, 0f, 0f)

      // Pidiendo atención: saltos repetidos para llamar la mirada.
      PetAnimation.RequestingAttention -> requestingAttention(t, breath)

      // Pidiendo comida: brinca y ladea la cabeza de un lado a otro.
      PetAnimation.RequestingFood -> requestingFood(t, breath)

      // Comiendo: bocaditos rápidos.
      PetAnimation.Eating -> eating(t)

      // Mimada: recostada, con un vaivén lento.
      PetAnimation.Cuddling ->
        Pose(1.16f + wave(t, 0.21f) * 0.02f, 0f, 0f, 0f, 0f)

      // Dejándose acariciar: inclina la cabeza de un lado a otro con latidos suaves.
      PetAnimation.BeingPetted -> beingPetted(t, breath)

      // Hablando: asiente con la cabeza.
      PetAnimation.Talking -> talking(t)

      // Jugando: salta entusiasmada.
      PetAnimation.Playing -> playing(t)

      // Forcejeando: saltos y meneos rápidos y erráticos.
      PetAnimation.Scuffling -> scuffling(t)

      // Abrazando: se ensancha y se sostiene cerquita.
      PetAnimation.Hugging -> hugging(t, breath)

      // Acicalando: la cabeza va y viene, suave.
      PetAnimation.Grooming -> grooming(t, breath)

      // Yéndose: saltitos de despedida.
      PetAnimation.Leaving -> leaving(t)

      // Llegando: cae desde arriba y rebota al aterrizar.
      PetAnimation.Arriving -> arriving(t)

      // Elogiada: salto de orgullo.
      PetAnimation.Praised -> praised(t, breath)

      // Corregida: se encoge un instante y vuelve a su sitio.
      PetAnimation.Corrected -> corrected(t)

      // Desconfiada: agazapada, con la cabeza inquieta.
      PetAnimation.Wary ->
        Pose(1.06f + breath, 0f, wave(t, 0.88f) * 3.5f, 0f, -0.04f)

      // Saludando: se mece de lado a lado mientras brinca (en bucle).
      PetAnimation.Greeting -> greeting(t)

      // Estirándose: se alarga, sostiene la pose y vuelve.
      PetAnimation.Stretching -> stretching(t, breath)

      // Bostezando: se encoge un poco, ladea la cabeza y vuelve al terminar.
      PetAnimation.Yawning -> yawning(t, breath)

      // Rascándose: tiembla rápido con la cabeza ladeada.
      PetAnimation.Scratching -> scratching(t, breath)

      // Sacudiéndose: meneo rápido bajo un arco de ida y vuelta.
      PetAnimation.ShakingOff -> shakingOff(t, breath)

      // Estornudando: se prepara y suelta un estallido. 1.3 s.
      PetAnimation.Sneezing -> sneezing(t, breath)

      // Carrera loca: saltos rápidos en dos capas y balanceo.
      PetAnimation.Zoomies -> zoomies(t)

      // Acechando: se agazapa, espera y se lanza. 2.2 s.
      PetAnimation.Pouncing -> pouncing(t, breath)

      // Revolcándose. 2.4 s.
      PetAnimation.Rolling -> rolling(t)

      // Sobresaltada: respingo brusco y sacudida que se apaga. 1.6 s.
      PetAnimation.Startled -> startled(t, breath)

      // Persiguiéndose la cola: giros que se aceleran y luego se apagan. 3.4 s.
      PetAnimation.ChasingTail -> chasingTail(t)

      // Hipo: un respingo cada 0.8 s.
      PetAnimation.Hiccup -> hiccup(t, breath)

      // Tropezón: se ladea, se recupera y se endereza. 1.5 s.
      PetAnimation.Stumbling -> stumbling(t, breath)

      // Asomándose: se ladea, se queda y vuelve. 2.8 s.
      PetAnimation.Peeking -> peeking(t, breath)

      // Patada voladora: carga, salto y aterrizaje. 0.9 s.
      PetAnimation.Kicking -> kicking(t)

      // Cubriéndose: se encoge y se ladea. 0.8 s.
      PetAnimation.Blocking -> blocking(t, breath)

      // Rematando: salto con cabezazo. 0.7 s.
      PetAnimation.Volleying -> volleying(t)

      // Tomando el sol: se ladea despacio y se queda. 3 s.
      PetAnimation.Basking -> basking(t, breath)

      // Olfateando: cabeza ladeada con olisqueos rápidos.
      PetAnimation.Sniffing -> Pose(breath + 1.12f + wave(t, 4.5f) * 0.012f, 0f,
        wave(t, 4.5f) * 4f + 15f, -3f, t * 0.5f % 1f * 0.06f)

      PetAnimation.Digging -> digging(t)

      PetAnimation.Dancing -> dancing(t, breath)

      PetAnimation.Preening -> preening(t, breath)

      else -> Pose(breath + 1f, 0f, 0f, 0f, 0f)
    }
  }

  private fun eating(t: Float): Pose {
    val b = pulse(t, 2.86f) // bocado cada ~350 ms
    return Pose(1f + 0.09f * b, 0.12f * b, 0f, 0f, 0f)
  }

  private fun playing(t: Float): Pose {
    // Jugando: el cuerpo SALTA y se estira sin hundirse (hop nunca negativo).
    // Cadencia alegre (~2 Hz) para que se vea juguetona, no triste.
    val hop = pulse(t, 2.07f)
    // Squash is 1.14 when hop is 0 and 1 at the peak.
    return Pose(1f + 0.14f * (1f - hop), 0.9f * hop, 0f, 0f, 0f)
  }

  private fun talking(t: Float): Pose {
    // Hablando: una inclinación que va y viene (asiente / charla).
    val lean = wave(t, 1.19f)
    return Pose(1f + 0.03f * lean, 0f, lean * 5f, 0f, 0f)
  }

  private fun beingPetted(t: Float, breath: Float): Pose {
    // Dejándose acariciar: inclina la cabeza de un lado a otro y ronronea
    // con latidos suaves.
    val tilt = wave(t, 0.41f)
    // The purr only happens on the positive half of the tilt, so it beats once per 2.4-s tilt
    // cycle.
    val purr = (if (tilt > 0f) 0.06f * tilt else 0f) // pequeño latido al ronronear
    return Pose(1.07f + breath, purr, tilt * 7f, 0f, 0f)
  }

  private fun praised(t: Float, breath: Float): Pose {
    // 0–0.22: agazapada (carga) · 0.22–0.78: lanza hacia arriba · 0.78–1.0:
    // cae blanda y se afirma.
    val u = t / 0.75f
    if (u < 0.22f) {
      val p = u / 0.22f
      return Pose(1f + 0.2f * p, -p * 0.06f, 0f, 0f, 0f)
    }
    if (u < 0.78f) {
      val a = arc((u - 0.22f) / 0.56f)
      return Pose(1f - 0.14f * a, a * 0.85f, 0f, 0f, 0f)
    }
    // Once u reaches 1 (0.75 s), the pose drops to breathing only.
    if (u < 1f) {
      val p = (u - 0.78f) / 0.22f
      return Pose(1f + 0.16f * (1f - p), (1f - p) * 0.05f, 0f, 0f, 0f)
    }
    // Afirmada: solo respira.
    return Pose(1f + breath, 0f, 0f, 0f, 0f)
  }

  private fun corrected(t: Float): Pose {
    // Una pizquita de agacho y vuelta. Modesto, casi una reverencia.
    val h = (1f - seg(t, 1.4f)).coerceIn(0f, 1f)
    return Pose(1f + 0.16f * h, 0f, -h * 9f, 0f, 0f)
  }

  private fun arriving(t: Float): Pose {
    // 0–0.55: cae desde arriba y aterriza · 0.55+: rebote amortiguado.
    val s = seg(t, 1.1f)
    if (s < 0.55f) {
      val p = s / 0.55f
      val h = (1f - p)
      // Hop starts at 1.7 and eases to 0 at s = 0.55 (0.605 s), where head tilt also reaches 0.
      return Pose(1f - 0.12f * h, (1f - p * p) * 1.7f, h * 14f, 0f, 0f)
    }
    val r = (s - 0.55f) / 0.45f
    // Taking 2.2 half-waves of sin over the landing gives about two bounces, damped linearly to 0
    // by (1 - r).
    val bounce = abs(sin(PI.toFloat() * r * 2.2f)) * (1f - r)
    return Pose(1f + (1f - r) * 0.22f * (1f - bounce), bounce * 0.35f, 0f, 0f, 0f)
  }

  private fun leaving(t: Float): Pose {
    // Saltitos de despedida en la primera mitad y luego brincos más rápidos.
    val leaveDur = 1.4f
    val s = seg(t, leaveDur)
    // The switch to faster hops happens at 0.77 s. Since seg clamps at 1, the pose stays in the
    // second branch past 1.4 s.
    return if (s < 0.55f) {
      Pose(hop = pulse(t, 1.59f) * 0.25f, headTilt = wave(t, 1.43f) * 18f)
    } else {
      Pose(1f, pulse(t, 3.5f) * 0.42f, -8f, wave(t, 3.5f) * 3f, 0f)
    }
  }

  private fun greeting(t: Float): Pose {
    // Brinco suave + mecido de lado a lado, con un ciclo de 0.9 s.
    val hop = pulse(t, 2.07f) * 0.22f
    // The phase repeats every 0.9 s, and lean spans ±16.
    val lean = sin(t % 0.9f / 0.9f * TAU) * 16f
    return Pose(hop = hop, headTilt = lean)
  }

  private fun scuffling(t: Float): Pose {
    val frentica = wave(t, 2.71f)
    val salto = pulse(t, 4.14f)
    return Pose(
        1f + 0.13f * frentica, 0.3f * salto,
        13f * wave(t, 3.34f), 5f * wave(t, 1.9f),
        0.1f * wave(t, 0.99f),
    )
  }

  private fun hugging(t: Float, breath: Float): Pose {
    // Se ensancha sosteniendo el abrazo y se mece cariñosa, sin saltar.
    val nuzzle = wave(t, 0.25f)
    // Breath is amplified 1.6 times on top of the widened 1.14 base.
    return Pose(
      1.14f + breath * 1.6f, 0f,
      3f * nuzzle,
      2.5f * wave(t, 0.18f),
      0f,
    )
  }

  private fun grooming(t: Float, breath: Float): Pose {
    // La cabeza se cruza hacia un costado y vuelve, tranquila.
    val lick = wave(t, 0.51f)
    return Pose(1.04f + breath, 0f, lick * 11f, 0f, 0f)
  }

  private fun stretching(t: Float, breath: Float): Pose {
    // 0–0.3: se alarga · 0.3–0.62: sostiene la pose larga
    // · 0.62–1: vuelve a su sitio.
    val s = seg(t, 2.6f)
    // The phases run, in seconds, as a stretch to 0.78, a hold to about 1.61 and a return to 2.6.
    // smooth() keeps each boundary continuous.
    return when {
      s < 0.3f -> {
        val p = smooth(s / 0.3f)
        Pose(1f + 0.3f * p, 0f, -p * 12f, -p * 5f, 0f)
      }
      s < 0.62f -> {
        val chill = wave(t, 9f) * 0.006f // temblor leve al sostener
        Pose(1.3f + chill, 0f, -12f, -5f, 0f)
      }
      else -> {
        val p = smooth((s - 0.62f) / 0.38f)
        // breath is blended in by p, so the final squash equals 1 + breath, the same as the
        // resting pose.
        Pose(1.3f - 0.3f * p + breath * p, 0f, -12f * (1f - p), -5f * (1f - p), 0f)
      }
    }
  }

  private fun yawning(t: Float, breath: Float): Pose {
    // 0–0.45: se encoge y ladea la cabeza · 0.45–0.62: bostezo sostenido
    // · 0.62–1: se endereza y la cabeza pasa al otro lado.
    val s = seg(t, 1.9f)
    return when {
      s < 0.45f -> {
        val p = smooth(s / 0.45f)
        Pose(1f - 0.1f * p, 0.05f * p, 22f * p, 0f, 0f)
      }
      s < 0.62f -> Pose(0.9f, 0.05f, 22f, 0f, 0f)
      else -> {
        val p = smooth((s - 0.62f) / 0.38f)
        Pose(0.9f + 0.22f * p + breath * p, 0f, 22f - 26f * p, 0f, 0f)
      }
    }
  }

  private fun scratching(t: Float, breath: Float): Pose {
    // Envolvente que entra en 0.3 s y se apaga a partir de 1.5 s; dentro,
    // un temblor rápido de 7 Hz.
    val g = smooth(seg(t, 0.3f)) * (1f - smooth(seg(t - 1.5f, 0.35f)))
    // g ramps from 0 to 1 over the first 0.3 s, holds, and fades to 0 between 1.5 and 1.85 s, the
    // natural duration. Only the tremor is scaled by g; the extra 0.05 squash stays for the whole
    // animation.
    return Pose(
      breath + 1f + 0.05f + wave(t, 7f) * 0.02f * g,
      0f, wave(t, 7f) * 15f * g, 9f * g, 0f,
    )
  }

  private fun shakingOff(t: Float, breath: Float): Pose {
    // Meneo de 6 Hz bajo un arco de ida y vuelta; el cuarto eje va un poco
    // retrasado respecto a la cabeza.
    val s = seg(t, 1.5f)
    val env = arc(s)
    // The 0.08-s lag is about half of a 6-Hz cycle (0.167 s), so the fourth value swings nearly
    // opposite to the head tilt.
    return Pose(
      breath + 1f + wave(t, 6f) * 0.05f * env,
      pulse(t, 6f) * 0.06f * env,
      wave(t, 6f) * 24f * env,
      wave(t - 0.08f, 6f) * 11f * env,
      0f,
    )
  }

  private fun sneezing(t: Float, breath: Float): Pose {
    val s = seg(t, 1.3f)
    return if (s < 0.42f) {
      // Bocanada: se encoge y ladea la cabeza.
      val p = smooth(s / 0.42f)
      Pose(1f - 0.06f * p, 0f, p * 17f, -p * 4f, -p * 0.10f)
    } else {
      // p is 1 when the burst starts and about 0.0025 (exp(-6)) at 1.3 s.
      val p = exp(-((s - 0.42f) / 0.58f) * 6f) // estallido que decae
      Pose(breath + 1f + 0.16f * p, p * 0.10f, 17f - 40f * p, p * 7f,
        p * 0.14f)
    }
  }

  private fun zoomies(t: Float): Pose {
    // Saltos en dos capas (rápida + alterna) y balanceo constante.
    val ap = pulse(t, 5.2f) * 0.55f + pulse(t, 3.1f) * 0.18f
    return Pose(
      1f - 0.12f * ap + pulse(t, 5.2f) * 0.06f, ap,
      wave(t, 1.7f) * 8f, wave(t, 2.3f) * 7f, wave(t, 0.9f) * 0.22f,
    )
  }

  private fun pouncing(t: Float, breath: Float): Pose {
    // 0–0.25: agazapada + cabeza baja · 0.25–0.62: espera al acecho
    // · 0.62–0.85: se lanza · 0.85–1: aterriza y se recompone.
    val s = seg(t, 2.2f)
    // The phases end at 0.55, 1.36, 1.87 and 2.2 s. The fifth value stays at 0.26 after the leap.
    return when {
      s < 0.25f -> {
        val p = smooth(s / 0.25f)
        Pose(1f + 0.24f * p, -p * 0.04f, -p * 6f, 0f, 0f)
      }
      s < 0.62f -> {
        val itch = wave(t, 11f) * 0.008f // temblor al acecho
        Pose(1.24f + itch, -0.04f, -6f + wave(t, 9f) * 1.5f, 0f, 0f)
      }
      s < 0.85f -> {
        val p = (s - 0.62f) / 0.23f
        val a = arc(p)
        Pose(1f - 0.18f * a, a * 1.05f, -6f + a * 10f, 0f, p * 0.26f)
      }
      else -> {
        val p = (s - 0.85f) / 0.15f
        Pose(1f + 0.2f * (1f - p) + p * breath, (1f - p) * 0.04f, 0f, 0f, 0.26f)
      }
    }
  }

  private fun rolling(t: Float): Pose {
    // Bajo un arco: rebote suave y giro de ida y vuelta (dos medias ondas).
    val s = seg(t, 2.4f)
    val a = arc(s)
    // wave(half, 1f) equals sin(π·s), one positive half-wave over the whole roll. The fourth value
    // instead does a full sine, going to one side and then the other.
    val half = s * 0.5f
    return Pose(
      1.1f + 0.16f * a, a * 0.05f,
      wave(half, 1f) * 12f,
      62f * sin(PI.toFloat() * s * 2f),
      wave(half, 1f) * 0.08f,
    )
  }

  private fun startled(t: Float, breath: Float): Pose {
    // 0–0.12: respingo brusco (se encoge y se eleva) · después vuelve
    // suavemente mientras una sacudida amortiguada se apaga.
    val s = seg(t, 1.6f)
    return if (s < 0.12f) {
      val p = s / 0.12f
      Pose(1f - 0.14f * p, p * 0.45f, p * -10f, 0f, p * -0.16f)
    } else {
      val p = (s - 0.12f) / 0.88f
      // 3p runs from 0 to 3, so at 2.2 Hz the shake makes about 6.6 cycles and decays to
      // exp(-7.8), about 0.0004, by the end.
      val w = snap(3f * p, 2.2f, 2.6f)
      val keep = 1f - smooth(p)
      Pose(breath + 1.02f + 0.05f * w, keep * 0.06f,
        keep * -10f + 8f * w, w * 5f, keep * -0.16f)
    }
  }

  private fun chasingTail(t: Float): Pose {
    // 0–0.72: giros que se aceleran (fase cuadrática) · 0.72–1: se apagan
    // con un vaivén mareado.
    val s = seg(t, 3.4f)
    if (s < 0.72f) {
      val p = s / 0.72f
      // a reaches 3.2 at s = 0.72, so this phase covers 3.2 cycles at rising speed. pulse(a * 4f,
      // 1f) bumps four times per cycle.
      val a = p * p * 3.2f // gira cada vez más rápido
      return Pose(1.06f + wave(a, 1f) * 0.05f, pulse(a * 4f, 1f) * 0.10f,
        wave(a, 1f) * 20f, wave(a, 1f) * 26f,
        wave(a, 1f) * 0.20f)
    }
    // La vuelta y el frenesí se apagan con el mareito.
    val d = 1f - smooth((s - 0.72f) / 0.28f)
    return Pose(
      1.10f + wave(t, 1.4f) * 0.04f * d, 0f,
      wave(t, 1.1f) * 18f * d, wave(t, 0.9f) * 12f * d,
      wave(t, 0.7f) * 0.08f * d,
    )
  }

  private fun hiccup(t: Float, breath: Float): Pose {
    // Un hipo cada 0.8 s: respingo hacia arriba que decae enseguida.
    val p = t % 0.8f
    // pop starts at 1 and decays to about 0.046 at 0.22 s, where it is cut to 0 until the next
    // 0.8-s cycle.
    val pop = if (p < 0.22f) exp(-p * 14f) else 0f
    return Pose(breath + 1f - 0.13f * pop, pop * 0.14f,
      pop * 11f, -pop * 4f, 0f)
  }

  private fun stumbling(t: Float, breath: Float): Pose {
    // Se ladea, se recupera pasándose al otro lado y se endereza digna.
    val s = seg(t, 1.5f)
    if (s < 0.3f) {
      val p = s / 0.3f
      return Pose(1f - 0.1f * p, -p * 0.05f, p * 26f, p * 21f, p * 0.20f)
    }
    if (s < 0.55f) {
      val p = (s - 0.3f) / 0.25f
      return Pose(1f + 0.22f * p, 0f, 26f - 34f * p, 21f - p * 27f, 0.20f)
    }
    // p goes from 1 to 0, so this phase starts exactly where the recovery phase ends: squash 1.22,
    // then -8 and -6.
    val p = 1f - smooth((s - 0.55f) / 0.45f)
    return Pose(breath + 1f + p * 0.22f, 0f, -8f * p, -6f * p, p * 0.20f)
  }

  private fun peeking(t: Float, breath: Float): Pose {
    // 0–0.28: se ladea · 0.28–0.72: se queda asomada · 0.72–1: vuelve.
    val s = seg(t, 2.8f)
    // e eases from 0 to 1 by 0.78 s, holds until 2.02 s, and eases back to 0 at 2.8 s.
    val e = when {
      s < 0.28f -> smooth(s / 0.28f)
      s < 0.72f -> 1f
      else -> 1f - smooth((s - 0.72f) / 0.28f)
    }
    return Pose(0.96f + breath, e * 0.04f, 24f * e + wave(t, 0.4f) * 2f * e,
      e * 7f, e * 0.24f)
  }

  private fun digging(t: Float): Pose {
    // Escarbando: golpes rápidos con la cabeza ladeada.
    val p = pulse(t, 5.5f)
    // Constant offsets keep the head tilted: tilt stays between 12 and 17, and the fourth value
    // stays between -7 and -4.
    return Pose(1.16f - 0.06f * p, 0.07f * p, 5f * p + 12f, 3f * p - 7f,
      0.04f * -p)
  }

  private fun dancing(t: Float, breath: Float): Pose {
    // Bailando: brincos al ritmo y balanceo de lado a lado.
    return Pose(breath + 1f + pulse(t, 1.6f) * 0.07f, 0.16f * pulse(t, 1.6f),
      -wave(t, 0.8f) * 13f, 9f * wave(t, 0.8f), wave(t, 0.4f) * 0.14f)
  }

  private fun preening(t: Float, breath: Float): Pose {
    // Acicalándose: cabeza ladeada que va y viene.
    return Pose(breath + 1.13f + wave(t, 1.6f) * 0.015f, 0f,
      wave(t, 1.6f) * 9f + 20f, 6f, 0f)
  }

  private fun blocking(t: Float, breath: Float): Pose {
    // 0–0.35: se encoge y se ladea · luego afloja en parte.
    val s = seg(t, 0.8f)
    // e rises to 1 by 0.28 s, then eases back to 0.6 at the end rather than all the way to 0.
    val e = if (s < 0.35f) smooth(s / 0.35f) else 1f - smooth((s - 0.35f) / 0.65f) * 0.4f
    return Pose(breath + 1f + 0.20f * e, 0f,
      -e * 15f, -e * 19f, -e * 0.10f)
  }

  private fun volleying(t: Float): Pose {
    // Salto en arco con la cabeza ladeada; se asienta al final.
    val s = seg(t, 0.7f)
    val a = arc(s)
    // The extra (1 - s) * 0.06 squash fades to 0 as the jump ends.
    return Pose(1f - 0.20f * a + (1f - s) * 0.06f, a * 0.92f,
      -a * 16f, -a * 10f, 0f)
  }

  private fun basking(t: Float, breath: Float): Pose {
    // Se ladea despacio durante 3 s y se queda, con un vaivén lento.
    val sun = smooth(seg(t, 3f))
    // sun ramps up over 3 s and then holds at 1 because seg clamps. Breath is amplified 1.8 times
    // here.
    return Pose(
      1.08f + sun * 0.16f + breath * 1.8f, 0f,
      sun * 13f + wave(t, 0.16f) * 2.5f, sun * 5f, 0f,
    )
  }

  private fun requestingFood(t: Float, breath: Float): Pose {
    // Un brinco en la primera mitad de cada ciclo de 1.4 s.
    val p = (t % 1.4f) / 1.4f
    // Hop is the positive half of one sine over the first 0.7 s of each 1.4-s cycle, peaking at
    // 0.35, and is 0 for the remaining 0.7 s.
    return Pose(breath + 1f,
      if (p < 0.5f) sin(p * TAU) * 0.35f else 0f,
      wave(t, 0.48f) * 4f, 0f, 0f)
  }

  private fun requestingAttention(t: Float, breath: Float): Pose {
    // Saltos repetidos sin deformar el cuerpo.
    val bounce = pulse(t, 1.34f)
    return Pose(1f + breath, bounce * 0.5f, 0f, 0f, 0f)
  }

  private fun alert(t: Float, breath: Float): Pose {
    // Temblor leve y, al principio de cada ciclo (~3.2 s), un giro rápido
    // de cabeza.
    val peck = wave(t, 5.5f) * 0.004f
    // The cycle period is 1/0.31, about 3.2 s. The head turn fills its first 10%, about 0.32 s.
    val dodge = (t * 0.31f) % 1f
    val sq = if (dodge < 0.1f) arc(dodge / 0.1f) else 0f
    return Pose(breath * 0.4f + 0.95f + peck, 0f, sq * 13f, sq * 3f, 0f)
  }

  // Patada: carga breve, salto con giro y aterrizaje.
  private fun kicking(t: Float): Pose {
    // The phases are a charge until 0.225 s, a leap until 0.612 s and a landing until 0.9 s. The
    // fifth value settles at 0.24.
    val s = seg(t, 0.9f)
    return if (s < 0.25f) {
      val p = smooth(s / 0.25f)
      Pose(1f + 0.26f * p, -p * 0.05f, -p * 8f, 0f, -p * 0.08f)
    } else if (s < 0.68f) {
      val p = (s - 0.25f) / 0.43f
      val a = arc(p)
      Pose(1f - 0.22f * a, a * 0.75f, -8f + p * 26f, p * 24f, -0.08f + p * 0.42f)
    } else {
      val p = smooth((s - 0.68f) / 0.32f)
      Pose(1f + 0.24f * (1f - p), (1f - p) * 0.06f, (1f - p) * 18f, (1f - p) * 24f, 0.34f - p * 0.10f)
    }
  }

  /**
   * Añade micro-movimientos (cabeceo lento y un saltito ocasional) a las
   * poses de reposo; el resto de animaciones se devuelve sin cambios.
   */
  fun conMicroMovimientos(pose: Pose, animation: PetAnimation, elapsed: Float): Pose {
    // Idle reaches de() through its else branch. Only these three resting states get
    // micro-movement; every other pose is returned untouched.
    if (animation != PetAnimation.Idle && animation != PetAnimation.Sitting &&
      animation != PetAnimation.WatchingScreen) {
      return pose
    }
    // Two sines with periods of about 14.6 s and 8.8 s keep the head drift from looking like a
    // single repeat.
    var headTilt = pose.headTilt + sin(0.43f * elapsed) * 1.8f + sin(0.71f * elapsed) * 0.9f
    val squash = pose.squash + sin(0.29f * elapsed) * 0.006f
    var hop = pose.hop
    // (elapsed * 0.13f) % 1f repeats about every 7.7 s. The first 12% of each cycle, about 0.92 s,
    // adds a hop of up to 0.035 and 3.5 of extra tilt.
    val cycle = elapsed * 0.13f % 1f
    if (cycle < 0.12f) {
      val a = arc(cycle / 0.12f)
      hop += 0.035f * a
      headTilt += a * 3.5f
    }
    return pose.copy(squash = squash, hop = hop, headTilt = headTilt)
  }

}
