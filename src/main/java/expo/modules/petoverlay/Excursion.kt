/*
 * Computes the excursion timeline from milliseconds since the throw. The phases run Despegue,
 * Volando until vueloMs, Afuera for a fixed 60 s, then Portal and Llegando, then EnCasa. The same
 * timestamps drive how far the portal is open and how much of the animal shows. velocidad divides
 * only the takeoff, portal and arrival durations, after lenta clamps it to 0.05..2, or to 1 when
 * it is non-finite or not positive.
 */
package expo.modules.petoverlay

/**
 * La matemática pura de la excursión: en qué fase está, qué tan abierto está el portal
 * y qué tan asomado.
 */
object Excursion {

    const val AFUERA_MS = 60_000L
    const val DESPEGUE_MS = 420L
    const val PORTAL_MS = 800L
    const val LLEGADA_MS = 700L

    enum class Fase { EnCasa, Despegue, Volando, Afuera, Portal, Llegando }

    private fun Float.lenta(): Float = if (isFinite() && this > 0f) coerceIn(0.05f, 2f) else 1f

    fun fase(desdeElRevoleoMs: Long, vueloMs: Long, velocidad: Float = 1f): Fase {
        val l = velocidad.lenta()
        val portal = (PORTAL_MS / l).toLong()
        val llegada = (LLEGADA_MS / l).toLong()
        val salida = vueloMs.coerceAtLeast(0)
        val vuelta = salida + AFUERA_MS

        return when {
            // Example at velocidad 2 with vueloMs 3000: Despegue until 210, Afuera until 63000,
            // Portal until 63400, Llegando until 63750. If vueloMs is shorter than the takeoff,
            // Volando is skipped.
            desdeElRevoleoMs < (DESPEGUE_MS / l).toLong() -> Fase.Despegue
            desdeElRevoleoMs < salida -> Fase.Volando
            desdeElRevoleoMs < vuelta -> Fase.Afuera
            desdeElRevoleoMs < vuelta + portal -> Fase.Portal
            desdeElRevoleoMs < vuelta + portal + llegada -> Fase.Llegando
            else -> Fase.EnCasa
        }
    }

    fun avanceDelDespegue(desdeElRevoleoMs: Long, velocidad: Float = 1f): Float =
        (desdeElRevoleoMs / (DESPEGUE_MS / velocidad.lenta())).coerceIn(0f, 1f)

    fun faltanSegundos(desdeElRevoleoMs: Long, vueloMs: Long): Int {
        val vuelta = vueloMs.coerceAtLeast(0) + AFUERA_MS
        // Truncated whole seconds, and never negative. For example, vueloMs 3000 at 10500 ms gives
        // 52.
        return ((vuelta - desdeElRevoleoMs).coerceAtLeast(0) / 1000).toInt()
    }

    /** 0 = cerrado, 1 = bien abierto. */
    fun aperturaDelPortal(desdeElRevoleoMs: Long, vueloMs: Long, velocidad: Float = 1f): Float {
        val l = velocidad.lenta()
        val portal = (PORTAL_MS / l).toFloat()
        val llegada = (LLEGADA_MS / l).toFloat()

        val tras = desdeElRevoleoMs - (vueloMs.coerceAtLeast(0) + AFUERA_MS)
        if (tras < 0) return 0f
        if (tras > portal + llegada) return 0f

        // Abre entero durante el portal y durante la llegada baja hasta el 35 %.
        val abriendo = (tras / portal).coerceIn(0f, 1f)
        // Example at speed 1: at tras 400 the result is 0.5. At tras 1150 the portal is fully open
        // but cerrando is 0.5, giving 0.675. It reaches 0.35 at the end and 0 after that.
        val cerrando = 1f - ((tras - portal) / llegada).coerceIn(0f, 1f)
        val asomando = cerrando * 0.65f + 0.35f
        return minOf(abriendo, 1f) * asomando
    }

    /** Cuánto del animal se ve asomar durante el cierre, de 0 a 1. */
    fun cuantoSalio(desdeElRevoleoMs: Long, vueloMs: Long, velocidad: Float = 1f): Float {
        val l = velocidad.lenta()
        val inicioCierre = vueloMs.coerceAtLeast(0) + AFUERA_MS + (PORTAL_MS / l).toLong()
        val tras = desdeElRevoleoMs - inicioCierre
        if (tras < 0) return 0f
        val restante = 1f - (tras / (LLEGADA_MS / l)).coerceIn(0f, 1f)
        // Ease-out across the arrival, 1-(1-p)²: p 0.5 gives 0.75. It stays 1 afterward.
        return 1f - restante * restante
    }
}
