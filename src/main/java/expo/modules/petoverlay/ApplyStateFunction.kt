package expo.modules.petoverlay

/**
 * Fields the record leaves out are filled from lastState. With no earlier state they fall back to
 * null genoma, intensity 0f, Corazones(), Limpia and null actividad.
 */
class ApplyStateFunction : Function1<Array<out Any?>, Any?> {
  override operator fun invoke(it: Array<out Any?>): Any? {
    val rawRecord = it[0] as PetStateRecord
    var state = rawRecord.toVisualState()
    // Si el JS no sabe del ADN, se reusan genoma e intensidad del ultimo apply.
    if (!rawRecord.sabeDelAdn) {
      state = state.copy(
          genoma = OverlayBus.lastState?.genoma,
          intensidadDelAdn = OverlayBus.lastState?.intensidadDelAdn ?: 0f)
    }
    // Si el JS no manda corazones/marcas/activity, se reusan los del ultimo apply.
    if (rawRecord.corazonesDelEmpuje == null) {
      state = state.copy(corazones = OverlayBus.lastState?.corazones ?: Corazones())
    }
    if (rawRecord.marcasDelEmpuje == null) {
      state = state.copy(marcas = OverlayBus.lastState?.marcas ?: RunasDeCrianza.Nivel.Limpia)
    }
    if (rawRecord.activity == null) {
      state = state.copy(actividad = OverlayBus.lastState?.actividad)
    }
    // Stored before the service call, so the merge base survives even without a service. The call
    // returns null then.
    OverlayBus.lastState = state
    return OverlayBus.service?.applyState(state)
  }
}
