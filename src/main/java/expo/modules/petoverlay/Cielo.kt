package expo.modules.petoverlay

import java.util.Calendar

/**
 * El tono del cielo como función pura de la hora. Rangos: 6–8 amanecer,
 * 8–18 día, 18–20 atardecer, resto (20–6) noche.
 */
object Cielo {
    enum class Tono { Amanecer, Dia, Atardecer, Noche }

    /** El tono del cielo a la [hora] (0–23). Límites inclusivos-inicio. */
    fun tono(hora: Int): Tono {
        // Out-of-range hours are clamped, so 24 and −1 both fall into Noche.
        val h = hora.coerceIn(0, 23)
        return when {
            h in 6..7 -> Tono.Amanecer
            h in 8..17 -> Tono.Dia
            h in 18..19 -> Tono.Atardecer
            else -> Tono.Noche
        }
    }

    /**
     * La lámpara se enciende en el atardecer/noche SALVO que el pet esté
     * durmiendo ("nap" o "sleep").
     */
    fun lamparaPrendida(hora: Int, actividad: String?): Boolean {
        // Exact, case-sensitive match; null or any other activity counts as awake.
        val durmiendo = actividad == "nap" || actividad == "sleep"
        if (durmiendo) return false
        return tono(hora) == Tono.Noche || tono(hora) == Tono.Atardecer
    }

    /** La hora local del reloj del dispositivo (0–23). */
    fun horaLocal(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
}
