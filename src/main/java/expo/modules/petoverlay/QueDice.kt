package expo.modules.petoverlay

/** Lo que el globo de un pet está diciendo ahora mismo. */
enum class QueDice { Nada, Corazon, Puntos, Nota, Exclamacion, Pregunta, Enojo }
