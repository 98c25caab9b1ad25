package expo.modules.petoverlay

/**
 * El timbre de una voz: lo que [LaVoz] saca de una semilla y [Sintetizador] pronuncia.
 */
data class Voz(
  /** El tono de base, en Hz. */
  val fundamental: Float,
  /** El pico del formante, en Hz: dónde resuenan los armónicos. */
  val formante: Float,
  /** Cuánto pesa cada armónico sobre el anterior (0..1): más, más brillante. */
  val brillo: Float,
  /** La frecuencia del vibrato, en Hz. */
  val vibrato: Float,
  /** Lo hondo del vibrato, como fracción del tono. */
  val temblor: Float,
  /** Cuánto ruido áspero se mezcla con el tono (0..0.3). */
  val aspereza: Float,
  /** Cuánto se estira cada sílaba: más de 1, más lenta. */
  val tempo: Float,
  /** La frecuencia del entrecortado de la 'rr', en Hz. */
  val trino: Float,
  /** Cuánto se desafina la entonación de sílaba en sílaba (0..1). */
  val nerviosismo: Float,
)
