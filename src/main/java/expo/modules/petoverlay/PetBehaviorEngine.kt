package expo.modules.petoverlay

import kotlin.random.Random

/**
 * Motor de comportamiento: elige la próxima animación desde el estado real de la mascota.
 */
class PetBehaviorEngine(private val random: Random = Random.Default) {
  data class Weighted(val animation: PetAnimation, val weight: Int)

  /**
   * [CANSANCIO_ACTIVO]: el cansancio y el hambre influyen en los pesos.
   * [HUNGRY_SATIETY]: saciedad a partir de la cual la mascota tiene hambre.
   */
  companion object {
    const val CANSANCIO_ACTIVO = true
    const val HUNGRY_SATIETY = 30
  }

  /**
   * Either the Sleeping mood or the "nap" activity forces sleep.
   */
  fun mustSleep(state: PetVisualState): Boolean = state.mood == PetMood.Sleeping || state.actividad == "nap"

  fun weigh(state: PetVisualState, hora: Int? = null): List<Weighted> {
    // Dormida o mirando la pantalla: no hay sorteo.
    if (mustSleep(state)) return listOf(Weighted(PetAnimation.Sleeping, 1))
    if (state.mirandoLaPantalla) return listOf(Weighted(PetAnimation.WatchingScreen, 1))

    val entradas = mutableListOf<Weighted>()

    // Si la comida la llama, el mundo se achica: lo demás distrae pero rara vez gana
    // el sorteo. El pedido de comida crece a medida que baja la saciedad.
    val hambrienta = (CANSANCIO_ACTIVO && state.satiety <= HUNGRY_SATIETY) || state.mood == PetMood.Hungry
    // The division is integer division. For example, Idle with patience 30 drops from 22 to 5, and
    // small weights can fall to 0.
    val distraccion = if (hambrienta) 4 else 1

    entradas += Weighted(PetAnimation.Idle, (12 + state.patience / 3) / distraccion)
    entradas += Weighted(PetAnimation.LookingAround, (10 + state.curiosity / 4) / distraccion)
    entradas += Weighted(PetAnimation.Walking, when {
      energia(state) >= 60 -> (18 + state.curiosity / 2) / distraccion
      energia(state) >= 30 -> (10 + state.curiosity / 3) / distraccion
      else -> 4 / distraccion
    })
    entradas += Weighted(PetAnimation.Sitting, when {
      energia(state) <= 30 -> 34
      energia(state) <= 60 -> 14
      else -> 6
    })
    if (CANSANCIO_ACTIVO && hambrienta) {
      // hambre stays within 0..30. Satiety 10 gives a weight of 80. If the pet is hungry only
      // through its mood while satiety is above 30, the weight is 40.
      val hambre = (HUNGRY_SATIETY - state.satiety).coerceIn(0, HUNGRY_SATIETY)
      entradas += Weighted(PetAnimation.RequestingFood, 40 + hambre * 2)
    }
    // A bored pet always scores at least 12. Otherwise, sociability below 8 gives 0 and the entry
    // is left out.
    val atencion = if (state.mood == PetMood.Bored) 12 + state.sociability / 3 else state.sociability / 8
    if (atencion > 0) entradas += Weighted(PetAnimation.RequestingAttention, atencion)
    val mimo = state.kindness / 8 + state.sociability / 10 + (if (CANSANCIO_ACTIVO && energia(state) < 55) 6 else 0)
    if (mimo > 0) entradas += Weighted(PetAnimation.Cuddling, mimo)
    entradas += Weighted(PetAnimation.Playing, (4 + state.competitiveness / 5) / distraccion)
    if (state.courage < 45) entradas += Weighted(PetAnimation.Wary, (45 - state.courage) / 2)
    if (state.discipline > 55) entradas += Weighted(PetAnimation.Alert, (state.discipline - 55) / 2)

    vidaPropia(state, entradas, distraccion, hambrienta)

    if (hora == null) {
      return entradas
    }
    return entradas.map {
      val mult = PetRutina.pesoPorHora(it.animation, hora)
      // The product is truncated, so 3 × 0.3 gives 0, which the next line raises to 1. A weight
      // that was already zero stays zero.
      val w = (it.weight * mult).toInt()
      // Un peso positivo nunca queda en 0 por la hora.
      Weighted(it.animation, if (it.weight > 0 && w < 1) 1 else w)
    }
  }

  /**
   * La vida propia: actos chicos que salen de lo que la criatura es;
   * `distraccion` los achica cuando tiene hambre.
   */
  private fun vidaPropia(state: PetVisualState, e: MutableList<Weighted>, distraccion: Int, hambrienta: Boolean) {
    // Picazón y sacudida: pesos constantes.
    e += Weighted(PetAnimation.Scratching, 5)
    e += Weighted(PetAnimation.ShakingOff, 4)
    // Estornudo: raro.
    e += Weighted(PetAnimation.Sneezing, 2)
    e += Weighted(PetAnimation.Stretching, 5)
    if (CANSANCIO_ACTIVO && state.energy < 55) {
      // Bostezo: más cuanto menos energía.
      e += Weighted(PetAnimation.Yawning, (55 - state.energy) / 6)
    }
    // Olfatear y cavar: curiosidad.
    e += Weighted(PetAnimation.Sniffing, (3 + state.curiosity / 12) / distraccion)
    // There are two integer divisions here: curiosity below 20 gives 0, and a hungry pet with
    // curiosity 60 gets 3 / 4 = 0.
    e += Weighted(PetAnimation.Digging, state.curiosity / 20 / distraccion)
    if (state.energy > 60) {
      e += Weighted(PetAnimation.Zoomies, ((state.energy - 60) / 10 + state.competitiveness / 15) / distraccion)
    }
    if (state.competitiveness > 45 && state.patience > 40) {
      // Paciencia + competitividad.
      e += Weighted(PetAnimation.Pouncing, ((state.competitiveness - 45) / 12 + (state.patience - 40) / 20) / distraccion)
    }
    if (state.wellbeing > 55) {
      // Bienestar alto: panza al aire y baile.
      e += Weighted(PetAnimation.Rolling, (state.wellbeing - 55) / 14 / distraccion)
      e += Weighted(PetAnimation.Dancing, ((state.wellbeing - 55) / 16 + state.sociability / 20) / distraccion)
    }
    if (state.competitiveness > 55 && state.energy > 45) {
      e += Weighted(PetAnimation.ChasingTail, (state.competitiveness - 55) / 22 / distraccion)
    }
    // Tropiezo e hipo: raros.
    e += Weighted(PetAnimation.Stumbling, 2)
    e += Weighted(PetAnimation.Hiccup, 2)
    // Aseo: la disciplina alta se toma su tiempo; no cuando tiene hambre.
    if (!(CANSANCIO_ACTIVO && hambrienta)) {
      e += Weighted(PetAnimation.Preening, 4 + state.discipline / 20)
    }
    if (state.courage > 40) {
      e += Weighted(PetAnimation.Peeking, (state.curiosity / 14 + (state.courage - 40) / 22) / distraccion)
    }
    // Quedarse quieta al sol: paciencia.
    e += Weighted(PetAnimation.Basking, 3 + state.patience / 14)
  }

  /**
   * Elige la próxima animación. Si [anterior] trae una secuela y el sorteo quiere (66 %),
   * sigue con ella: un acto engendra el siguiente. Si lo sorteado es una repetición molesta
   * de [anterior], se sortea una vez más.
   */
  fun next(state: PetVisualState, anterior: PetAnimation? = null, hora: Int? = null): PetAnimation {
    if (anterior != null && !mustSleep(state) && !state.mirandoLaPantalla) {
      val secuela = PetRutina.secuelaDe(anterior, state)
      // A sequel skips the weights and the hour entirely.
      if (secuela != null && random.nextFloat() < PetRutina.PROBABILIDAD) return secuela
    }
    val sorteada = sortear(state, hora)
    // There is only one retry, so the second draw may still be a repetition.
    return if (anterior != null && PetRutina.esRepeticionMolesta(anterior, sorteada))
      sortear(state, hora) else sorteada
  }

  private fun sortear(state: PetVisualState, hora: Int?): PetAnimation {
    val entradas = weigh(state, hora)
    val total = entradas.sumOf { it.weight }
    // nextInt needs a positive bound, so an empty or all-zero list must return before that call.
    if (total <= 0) return PetAnimation.Idle

    // restante is in [0, total). Each entry wins with probability weight / total, and a
    // zero-weight entry can never win.
    var restante = random.nextInt(total)
    for (entrada in entradas) {
      restante -= entrada.weight
      if (restante < 0) return entrada.animation
    }
    return PetAnimation.Idle
  }

  private fun energia(state: PetVisualState): Int = state.energy
}
