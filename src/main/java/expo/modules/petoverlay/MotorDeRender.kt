package expo.modules.petoverlay

import android.content.Context

/**
 * Qué motor dibuja a la mascota.
 *
 * Rive hoy no está compilado: el motor pesa 8,5 MB y sin un .riv no dibuja nada igual.
 */
enum class MotorDeRender {
    /** Dibuja con vectores en código. */
    Canvas,

    /** Dibuja un .riv. */
    Rive,
    /**
     * This semicolon closes the entry list; Kotlin needs it before the companion object.
     */
    ;

    companion object {
        /** Si esta build trae Rive. */
        const val COMPILADO = false

        /** Cuál usa la app a menos que le digan otra cosa. */
        val PREDETERMINADO = Canvas

        /**
         * Renaming this preferences file loses every saved choice.
         */
        private const val PREFS = "pet_overlay_render"
        /**
         * Stores the entry's name, so renaming an entry makes old saved values fall back to
         * PREDETERMINADO.
         */
        private const val KEY_MOTOR = "motor"

        /** Lo que quedó guardado la última vez, o [PREDETERMINADO]. Nunca tira. */
        fun leer(context: Context): MotorDeRender {
            val guardado = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MOTOR, null)
            // Null when nothing was saved yet; desdeNombre turns that into PREDETERMINADO.
            return desdeNombre(guardado)
        }

        fun guardar(context: Context, motor: MotorDeRender) {
            // apply() updates the in-memory value at once and writes to disk in the background.
            context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_MOTOR, motor.name)
                .apply()
        }

        /**
         * Del nombre guardado al motor. Un nombre que no conocemos (o ninguno) cae al
         * predeterminado, no tira.
         */
        fun desdeNombre(nombre: String?): MotorDeRender =
            entries.firstOrNull { it.name.equals(nombre?.trim(), ignoreCase = true) }
                ?: PREDETERMINADO

        /**
         * Qué motor corre realmente si se pidió [preferido].
         *
         * Es distinto a "el que se pidió": esta build no trae Rive, así que si lo
         * pidieron se cae a Canvas en vez de dibujar el vacío.
         */
        fun resolver(preferido: MotorDeRender, riveDisponible: Boolean): MotorDeRender =
            if (preferido == Rive) Canvas else preferido

        /** Por qué pediste algo que no existe, en criollo. Vacío cuando no hay tema. */
        fun motivoDeLaCaida(preferido: MotorDeRender): String = when (preferido) {
            Rive -> "Rive no está compilado en esta versión: ahorra 8,5 MB y sin un .riv no dibujaría nada igual"
            else -> ""
        }
    }
}
