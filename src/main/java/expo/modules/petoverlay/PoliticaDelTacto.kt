package expo.modules.petoverlay

/**
 * El criterio del TACTO: decide cuándo la pata vibra.
 *
 * Vibra solo si pasan todas estas paredes:
 *   1. el toggle del dueño,
 *   2. el teléfono TIENE motor,
 *   3. el sistema tiene la respuesta táctil ACTIVA,
 *   4. lo provocó el dueño,
 *   5. enfriamiento de 600 ms.
 */
object PoliticaDelTacto {

  // Enfriamiento entre dos vibraciones.
  const val PAUSA_MS = 600L

  // Todo lo que la pata necesita mirar antes de vibrar.
  data class Situacion(
    // 1. la ley del interruptor, del dueño. Prendido por defecto.
    val prendido: Boolean = true,
    // 2. ¡sin motor no hay vibración!
    val tieneMotor: Boolean = true,
    // 3. el grifo del sistema: si cortó, cortó.
    val hapticaDelSistema: Boolean = true,
    // 4. lo provocó el dueño.
    val loPidioElDueño: Boolean = true,
    // 5. una vibración a la vez.
    val desdeElUltimoMs: Long = Long.MAX_VALUE,
  )

  fun puedeVibrar(s: Situacion): Boolean = razonParaQuedarseQuieta(s) == null

  /**
   * null = vibra. Si no, la razón en castellano llano.
   */
  fun razonParaQuedarseQuieta(s: Situacion): String? = when {
    // Branches run in wall order, so the first wall that fails is the reason given.
    !s.prendido -> "el dueño apagó la respuesta al tacto"
    !s.tieneMotor -> "el teléfono no tiene motor de vibración"
    !s.hapticaDelSistema -> "el sistema tiene la respuesta táctil apagada"
    !s.loPidioElDueño -> "no lo provocó el dueño"
    // At 599 ms it stays still and at 600 it vibrates. The default Long.MAX_VALUE means it has
    // never vibrated.
    s.desdeElUltimoMs < PAUSA_MS ->
      "vibró hace ${s.desdeElUltimoMs} ms"
    else -> null
  }
}
