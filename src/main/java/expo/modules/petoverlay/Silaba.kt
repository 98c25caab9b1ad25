package expo.modules.petoverlay

/** Una sílaba de una frase sintetizada. */
data class Silaba(
    val duracionMs: Int,
    val tonoIni: Float,   // multiplicadores sobre la fundamental
    val tonoFin: Float,
    val apertura: Float,  // 0 = vocal cerrada (i), 1 = vocal abierta (a)
    val volumen: Float = 1f,
    val silencioMs: Int = 0,
    val aire: Float = 0f,   // 0..1 cuánto del sonido es SOPLO en vez de tono
    val trino: Float = 0f,  // 0..1 cuánto se entrecorta la línea (la r suave)
)
