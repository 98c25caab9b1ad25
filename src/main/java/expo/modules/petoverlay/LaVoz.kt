package expo.modules.petoverlay

/**
 * Cómo suena la vocecita del bicho.
 *
 * Sale de una semilla: la misma semilla da siempre la misma voz.
 */
internal object LaVoz {
  /** El tono más agudo que puede tener una voz. */
  const val MAS_AGUDA = 1300f

  /** El tono más grave que puede tener una voz. */
  const val MAS_GRAVE = 520f

  /** La semilla que quiere decir "sin voz". */
  const val SIN_VOZ = 0

  /** Entre qué tempos habla. */
  const val TEMPO_MAXIMO = 1.2f
  const val TEMPO_MINIMO = 0.82f

  /** La voz de esa semilla, o null si es [SIN_VOZ]. */
  fun de(semilla: Int): Voz? {
    if (semilla == SIN_VOZ) {
      return null
    }
    return timbre(semilla.toLong())
  }

  fun timbre(semilla: Long): Voz {
    val mezclada = mezclar(semilla)
    // Una segunda mezcla para los rasgos que no entran en la primera.
    val otra = mezclar(semilla xor 0x5DEECE66DL)
    val tono = tramo(mezclada, 0) * (MAS_AGUDA - MAS_GRAVE) + MAS_GRAVE
    return Voz(
      tono,
      tono * (tramo(mezclada, 1) * 2.6f + 1.6f),
      0.45f + tramo(mezclada, 2) * 0.45f,
      5f + tramo(mezclada, 3) * 5f,
      0.008f + tramo(mezclada, 4) * 0.025f,
      0.3f * tramo(mezclada, 5),
      tramo(mezclada, 6) * (TEMPO_MAXIMO - TEMPO_MINIMO) + TEMPO_MINIMO,
      tramo(otra, 0) * 19f + 9f,
      tramo(otra, 1),
    )
  }

  /** Mezclador de splitmix64: semillas parecidas dan bits bien distintos. */
  private fun mezclar(x: Long): Long {
    var z = x + -7046029254386353131L
    z = (z xor (z ushr 30)) * -4658895280553007687L
    z = (z xor (z ushr 27)) * -7723592293110705685L
    return z xor (z ushr 31)
  }

  /** El byte número `cual` de la mezcla, como fracción entre 0 y 1. */
  private fun tramo(mezclada: Long, cual: Int): Float =
    ((mezclada ushr (cual * 8)) and 0xFFL).toFloat() / 255f

  /** Se queda con la nueva, salvo que venga sin voz: entonces sigue la vieja. */
  fun laQueSepa(nueva: Int, vieja: Int): Int {
    if (nueva == SIN_VOZ) {
      return vieja
    }
    return nueva
  }
}
