package expo.modules.petoverlay

/**
 * El criterio de SONIDO: decide cuándo la pata habla y cuándo calla.
 *
 * Dos mundos con leyes distintas:
 *
 *   Dentro de la app: solo callan los sonidos apagados por el dueño, una
 *     llamada en curso o un sonido demasiado reciente. Que un saludo no se
 *     ahogue bajo otro.
 *
 *   Fuera de la app: pide permiso, y mucho. El dueño tiene que haber
 *     prendido el sonido, el teléfono no puede estar en silencio, no puede
 *     haber llamada y el foco del audio tiene que ser nuestro.
 */
object PoliticaDeSonido {

  // Un tiempo para que el maullido de un toque termine antes de empezar
  // el del siguiente: sonar dos veces a la vez no es una respuesta rápida,
  // es un ruido.
  const val PAUSA_MS = 1_200L

  // El gesto dentro de la app es cortito para que dos gestos seguidos no
  // se traguen.
  const val PAUSA_DEL_GESTO_MS = 260L

  // Un momento espera menos que un toque común.
  const val PAUSA_DEL_MOMENTO_MS = 450L

  // Lo espontáneo no se repite seguido: ni una habladita cada rato.
  const val PAUSA_ESPONTANEA_MS = 20_000L

  // Todo lo que la pata necesita oír para decidir la voz.
  data class Situacion(
    // El dueño prendió el sonido en ajustes (apagado por defecto).
    val prendido: Boolean = false,

    // La maña "parlanchina": hablar sola, fuera de los toques. Afuera,
    // lo espontáneo solo suena si está prendida.
    val parlanchina: Boolean = false,

    // El switch físico del timbre: la ley del teléfono manda.
    val telefonoEnSilencio: Boolean = false,

    // Hay una llamada viva: la app nunca le roba la voz a un teléfono.
    val hayLlamada: Boolean = false,

    // El sistema le dio el foco del audio. Si otra app lo tiene, afuera la
    // pata calla.
    val hayFoco: Boolean = true,

    // Quién pidió la voz: true si lo provocó el dueño.
    val loPidioElDueño: Boolean = true,

    // ¿Hay un partido a la vista? Entonces los toques del dueño no hablan.
    val hayPartidoALaVista: Boolean = false,

    // Un momento: puede sonar sin que lo pida el dueño y tiene su propia
    // pausa, más corta.
    val esUnMomento: Boolean = false,

    // Lo que la pata hace por su cuenta, sin que nadie lo provoque.
    val esVidaPropia: Boolean = false,

    // ¿Estamos dentro de la app?
    val dentroDeLaApp: Boolean = false,

    // Sonido dentro de la app: prendido por defecto.
    val sonidoDeLaApp: Boolean = true,

    // El toque que dispara fue un gesto, no un saludo: pausa corta.
    val esUnGestoDeLaApp: Boolean = false,

    val desdeElUltimoMs: Long = Long.MAX_VALUE,
    val desdeElUltimoEspontaneoMs: Long = Long.MAX_VALUE,
  )

  /**
   * Sound plays exactly when no reason to stay quiet is found.
   */
  fun puedeSonar(s: Situacion): Boolean = razonParaCallarse(s) == null

  /**
   * null = suena. En cualquier otro caso, la razón en castellano llano
   * de por qué calla.
   */
  fun razonParaCallarse(s: Situacion): String? {
    // Inside the app only this switch, a call and the cooldown matter. Ringer silence, focus, the
    // owner's toggle and who asked are never checked here.
    if (s.dentroDeLaApp && !s.sonidoDeLaApp) {
      return "el dueño apagó los sonidos de la app"
    }

    if (s.dentroDeLaApp && s.hayLlamada) {
      return "hay una llamada en curso"
    }

    // Inside the app the answer is decided here: only the cooldown is left.
    if (s.dentroDeLaApp) {
      return if (s.desdeElUltimoMs >= pausaDe(s)) {
        null
      } else {
        "sonó hace ${s.desdeElUltimoMs} ms"
      }
    }

    // De acá para abajo es afuera: pide permiso, y mucho.
    if (!s.prendido) return "el dueño no prendió el sonido"
    // The first failing check decides which reason is reported.
    if (s.telefonoEnSilencio) return "el teléfono está en silencio"
    if (s.hayLlamada) return "hay una llamada en curso"
    if (!s.hayFoco) return "otra app tiene el audio"

    // Afuera solo suena lo que provocó el dueño, un momento, o la vida
    // propia de una pata parlanchina.
    val clara =
        s.loPidioElDueño || s.esUnMomento ||
        (s.esVidaPropia && s.parlanchina)
    // Anything the owner asked for, and any moment, passes even when not chatty. Self-initiated
    // sound also needs parlanchina.
    if (!clara) {
      return "no lo provocó el dueño, no es un momento y no es parlanchina"
    }

    // Una espontánea no se apila sobre otra.
    if (s.esVidaPropia && !s.loPidioElDueño &&
        s.desdeElUltimoEspontaneoMs < PAUSA_ESPONTANEA_MS
    ) {
      // Only self-initiated sound the owner did not ask for waits 20 s. For example, 15_000 ms
      // since the last one stays quiet. The Long.MAX_VALUE default means it never spoke alone, so
      // it passes.
      return "habló sola hace ${s.desdeElUltimoEspontaneoMs} ms"
    }

    // Jugando, los toques alientan pero la voz es del partido.
    if (s.loPidioElDueño && s.hayPartidoALaVista && !s.esUnMomento) {
      // A moment still sounds during a match. Only the owner's plain touches are silenced.
      return "está jugando: los toques alientan, la voz es del partido"
    }

    // Same cooldown as inside the app. The default Long.MAX_VALUE means nothing has sounded yet,
    // so it always passes.
    return if (s.desdeElUltimoMs >= pausaDe(s)) {
      null
    } else {
      "sonó hace ${s.desdeElUltimoMs} ms"
    }
  }

  private fun pausaDe(s: Situacion): Long = when {
    // A gesture is checked before a moment, so a gesture that is also a moment waits only 260 ms.
    // For example, 300 ms since the last sound passes a gesture but not a moment (450) or an
    // ordinary touch (1200).
    s.esUnGestoDeLaApp -> PAUSA_DEL_GESTO_MS
    s.esUnMomento -> PAUSA_DEL_MOMENTO_MS
    else -> PAUSA_MS
  }

  // Qué dice cada trato:
  //   caricia = mimo.
  //   reto    = susto.
  //   toque   = saludo.
  fun queDice(trato: Trato): Intencion = when (trato) {
    Trato.Caricia -> Intencion.Mimo
    Trato.Reto -> Intencion.Susto
    Trato.Toque -> Intencion.Saludo
  }
}
