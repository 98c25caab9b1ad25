/*
 * Maps each Intencion to a fixed list of Silaba values, built anew on every call to decir, and
 * duracionMs reuses decir to add up each syllable's duracionMs plus its silencioMs. Because decir
 * is a when expression with no else branch, every Intencion value must have its own branch here,
 * or the file stops compiling.
 */
package expo.modules.petoverlay

/**
 * Los sonidos de Pet. Cada intención se dice con una pequeña secuencia de sílabas.
 */
object Lenguaje {

    // ===== Los fonemas de Pet ===============================================================

    fun decir(intencion: Intencion): List<Silaba> = when (intencion) {
        // Arguments are matched to Silaba's constructor by position except where named, so
        // changing that constructor's parameter order silently changes what every number in this
        // table means.
        Intencion.Saludo -> listOf(
            Silaba(110, 1.0F, 1.06F, 0.7F, silencioMs = 45),
            Silaba(120, 1.1F, 1.02F, 0.8F),
        )
        Intencion.Pregunta -> listOf(
            Silaba(100, 0.95F, 0.95F, 0.5F, silencioMs = 30),
            Silaba(190, 0.98F, 1.45F, 0.9F),
        )
        Intencion.Mimo -> listOf(
            Silaba(340, 0.82F, 0.74F, 0.35F, 0.8F),
        )
        Intencion.Susto -> listOf(
            Silaba(70, 1.7F, 1.5F, 1.0F),
        )
        Intencion.Alegria -> listOf(
            Silaba(80, 1.0F, 1.12F, 0.8F, silencioMs = 25),
            Silaba(80, 1.18F, 1.30F, 0.85F, silencioMs = 25),
            Silaba(130, 1.36F, 1.50F, 0.9F),
        )
        Intencion.Queja -> listOf(
            Silaba(260, 0.95F, 0.62F, 0.45F, 0.75F),
        )
        Intencion.Bostezo -> listOf(
            Silaba(120, 0.90F, 1.15F, 0.30F, 0.6F, aire = 0.6F), // aire entra
            Silaba(420, 1.15F, 0.70F, 0.90F, 0.9F, aire = 0.35F), // largo, grave
        )
        // List(4) calls the lambda four times, so this gives four separate but equal syllables.
        Intencion.Masticar -> List(4) {
            Silaba(55, 0.8F, 0.72F, 0.40F, 0.7F, 50, trino = 0.6F)
        }
        Intencion.Ronroneo -> listOf(
            Silaba(480, 0.62F, 0.60F, 0.30F, 0.65F, trino = 0.9F),
        )
        Intencion.Juego -> listOf(
            Silaba(60, 1.1F, 1.30F, 0.80F, silencioMs = 30),
            Silaba(60, 1.25F, 1.50F, 0.85F, silencioMs = 30),
            Silaba(60, 1.0F, 1.35F, 0.9F, silencioMs = 30),
            Silaba(90, 1.4F, 1.70F, 0.9F),
        )
        Intencion.Estiron -> listOf(
            Silaba(330, 0.85F, 1.25F, 0.50F, 0.8F, aire = 0.3F),
            Silaba(90, 1.10F, 0.90F, 0.70F),
        )
        Intencion.Gruñido -> listOf(
            Silaba(220, 0.60F, 0.55F, 0.40F, 0.90F, aire = 0.25F, trino = 0.75F), // tremolado
        )
        // The shared value h goes in as the first argument of all three identical syllables, so
        // the three stay in step when it changes.
        Intencion.Olfateo -> {
            val h = 45
            List(3) { Silaba(h, 1F, 1F, 0.9F, 0.8F, 55, 1.0F) }
        }
        Intencion.Estornudo -> listOf(
            Silaba(170, 1.0F, 1.30F, 0.50F, 0.5F, 30, 0.8F),
            Silaba(110, 1.6F, 0.90F, 1.0F, aire = 0.3F),
        )
        Intencion.Hipo -> listOf(
            Silaba(70, 1.15F, 1.80F, 0.9F, 0.9F),
        )
        Intencion.Sacudida -> listOf(
            Silaba(320, 0.95F, 0.90F, 0.50F, 0.85F, trino = 1.0F),
        )
        // The first syllable names only silencioMs; the second passes a fifth positional argument
        // as well.
        Intencion.Despedida -> listOf(
            Silaba(110, 1.08F, 1.02F, 0.8F, silencioMs = 45),
            Silaba(150, 0.98F, 0.84F, 0.6F, 0.85F),
        )
        // Ronquido: dos sílabas.
        Intencion.Ronquido -> listOf(
            Silaba(260, 0.55F, 0.52F, 0.30F, 0.60F, 120, 0.70F, 0.80F),
            Silaba(200, 0.60F, 0.50F, 0.25F, 0.40F, aire = 0.50F, trino = 0.50F), // cierre
        )
    }

    /** Cuánto dura, de punta a punta, lo que Pet pronuncia, silencios incluidos. */
    fun duracionMs(intencion: Intencion): Int =
        decir(intencion).sumOf { it.duracionMs + it.silencioMs }

    const val MAXIMO_MS = 600
}
