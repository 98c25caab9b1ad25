package expo.modules.petoverlay

/**
 * El aliento: un empujón que dura [DURA_MS] y se va apagando.
 */
object Aliento {
  const val DURA_MS = 3_000L

  /** Cuánto queda del empujón: 1 recién nacido → 0 cuando termina. */
  fun empuje(msDesdeElAliento: Long): Float {
    if (msDesdeElAliento < 0L || msDesdeElAliento >= DURA_MS) return 0f
    // The push decays linearly, so 1500 ms leaves 0.5.
    return 1f - msDesdeElAliento / DURA_MS.toFloat()
  }

  /** ¿Todavía hay fuerza para mover a alguien? */
  fun hayEmpuje(msDesdeElAliento: Long): Boolean = empuje(msDesdeElAliento) > 0.01f
}
