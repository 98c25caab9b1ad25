package expo.modules.petoverlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.MotionEvent
import android.view.ViewConfiguration
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Vista: el corte de la casa, con la mascota dibujada por PetSprite.
 *
 * En modo vivo (`modo="viva"`) la mascota decide sola (CasaEngine) y camina
 * entre cuartos; se arrastra la cámara, se tocan los muebles y se la toca
 * a ella.
 *
 * En manual (sin `modo`) el ambiente, la percha, la pose y los efectos se
 * fijan desde afuera. Sin percha, la mascota se para en el piso.
 *
 * Con `casaEntera`, los cuatro primeros cuartos se ven a la vez, cada uno
 * en su cuadrante, y el cuarto tocado se agranda un rato.
 */
class PetHouseView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  // ── Los dos modos ─────────────────────────────────────────────────────

  /** true: la mascota sola, por el plano. false: ambiente fijado a mano (mock). */
  private var viva = false

  private val onAmbiente by MapEventDispatcher()

  private var plano: Casa.Plano = Casa.Plano.VACIO
  private var ambienteManual: Casa.Ambiente? = null
  private var ambiente: Casa.Ambiente? = null   // donde está la mascota, modo vivo
  private var visible: Casa.Ambiente? = null
  private var x = 0.5f
  private var percha = "piso"
  private var pose: Casa.Pose = Casa.Pose.Parada
  private var efectos: Set<Casa.Efecto> = emptySet()
  private var miraDerecha = true

  /**
   * La actividad en curso de la mascota (tv/nap/bath/sleep) y hasta
   * cuándo. Solo sirve en modo vivo.
   */
  private var actividad: String? = null
  private var actividadHastaMs: Long = 0L

  /** Ese mueble manda ahora (vigente, no vencido), o null si no. */
  private fun muebleQueManda(ahora: Long): String? {
    val mueble = when (actividad) {
      "tv" -> "tele"
      "nap", "sleep" -> "cama"
      "bath" -> "ducha"
      else -> null
    } ?: return null
    // Sleep has no clock limit: it only ends when the actividad changes. Every other activity
    // expires at actividadHastaMs.
    if (actividad == "sleep") return mueble
    // actividadHastaMs es epoch, como System.currentTimeMillis().
    if (System.currentTimeMillis() >= actividadHastaMs) return null
    return mueble
  }

  /** El mueble al que la mandó la actividad. */
  private var muebleDeLaActividad: String? = null

  private var objetivo: CasaEngine.Decision? = null
  private var viajando = false
  private var hastaMs = 0L
  private var ultimoCuadroMs = 0L
  private var llamadaPor: String? = null

  // ── La cámara ─────────────────────────────────────────────────────────

  private var ultimoArrastreMs: Long? = null
  private var arrastrando = false
  private var dxArrastre = 0f
  private var xAnterior = 0f
  private var tAnterior = 0L
  private var velocidadPxPorS = 0f
  private var imanHacia = 0
  private var imanDesdeFraccion = 0f
  private var imanDesdeMs = 0L

  /** El ambiente que se estaba viendo antes del fundido. */
  private var fundidoAnterior: Casa.Ambiente? = null
  /**
   * Zero means no room fade is in progress.
   */
  private var fundidoDesdeMs = 0L

  private var varianteAnterior: String? = null
  private var varianteDesdeMs = 0L
  private var ultimaVariante: String? = null
  private var ultimoAmbienteVisible: Casa.Ambiente? = null

  private val onLlego by MapEventDispatcher()

  private val onTocar by MapEventDispatcher()

  // ── Modo manual ───────────────────────────────────────────────────────

  private var perchaManual = "piso"
  private var poseManual: Casa.Pose = Casa.Pose.Parada
  private var efectosManual: Set<Casa.Efecto> = emptySet()
  private var miraDerechaForzado: Boolean? = null

  // ── Los números del cerebro ───────────────────────────────────────────

  private var situacion = CasaEngine.Situacion()

  /**
   * The platform touch slop, in pixels, is the threshold for drags and swipes.
   */
  private val umbralDeArrastre = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

  private var species: PetSpecies = PetSpecies.Original
  private var appearanceVariant: PetAppearanceVariant = PetAppearanceVariant.Other
  private var growthStage: PetGrowthStage = PetGrowthStage.Adult
  private var marcas: RunasDeCrianza.Nivel = RunasDeCrianza.Nivel.Limpia
  private var equipado = Equipado.NADA
  private var mood: PetMood = PetMood.Neutral
  private var color = 0
  private var pelo: String? = null
  private var genoma: Genoma? = null
  private var intensidadDelAdn = 0f

  // ── Bocado, reacción, voz y llamada ───────────────────────────────────

  /** El último bocado pedido (id#n), para no repetirlo. */
  private var ultimoBocado: String? = null

  private var bocadoPendiente: PetMenuItem? = null

  private var bocado: PetMenuItem? = null
  private var bocadoDesdeMs = 0L

  private val pincelDelBocado = Paint(Paint.ANTI_ALIAS_FLAG)
  private val pathDelBocado = Path()
  private val rectDelBocado = RectF()

  /** La última reacción pedida (animación#n), para no repetirla. */
  private var ultimaReaccion: String? = null

  /** Semilla para la voz de la mascota. */
  private var semillaDeVoz = 0

  /** La voz, perezosa: se crea la primera vez que habla. */
  private val voz: VozDeLaMascota by lazy { VozDeLaMascota(context) }

  /** La última llamada pedida (mueble#n), para no repetirla. */
  private var ultimaLlamada: String? = null

  private var reaccion: PetAnimation? = null
  private var reaccionHasta = 0L

  fun setBocado(value: String?) {
    // The "#n" suffix lets the same food be requested again. Resending the exact same string does
    // nothing, and ids not found in PetMenu.foods are dropped.
    if (value.isNullOrBlank() || value == ultimoBocado) return
    ultimoBocado = value
    val id = value.substringBefore('#')
    val item = PetMenu.foods.firstOrNull { it.id == id } ?: return
    bocadoPendiente = item
    Log.i(TAG, "bocado pedido: $id (viajando=$viajando)")
    invalidate()
  }

  private fun soltarBocadoSiLlego(ahora: Long) {
    val pendiente = bocadoPendiente ?: return
    // The bocado waits until she has arrived. The frame callback calls this after avanzar, so it
    // launches on the same frame she stops.
    if (viajando) return  // todavía va a buscarlo
    bocadoPendiente = null
    bocado = pendiente
    bocadoDesdeMs = ahora
    Log.i(TAG, "bocado vuela")
  }

  /** Avance del bocado en vuelo: 0..1, o null si no hay. */
  private fun avanceDelBocado(ahora: Long): Float? {
    // A start time of 0 means "no flight". It is read only while a bocado is set, which is also
    // what makes bocado!! safe in dibujarBocado.
    val desdeMs = bocado?.let { bocadoDesdeMs } ?: 0L
    if (desdeMs == 0L) return null
    // El vuelo dura 480 ms.
    val u = (ahora - desdeMs).toFloat() / 480L
    if (u > 1f) {
      bocado = null
      bocadoDesdeMs = 0L
      return null
    }
    return u.coerceIn(0f, 1f)
  }

  private fun dibujarBocado(c: Canvas, cx: Float, cy: Float, caja: Float, ahora: Long) {
    val u = avanceDelBocado(ahora) ?: return
    val s = ArcoDelBocado.suavizado(u)

    // Arco desde abajo a la izquierda hasta apenas arriba de la mascota.
    val desdeX = cx - caja * 1.1f
    val desdeY = cy + caja * 2.0f
    val hastaY = cy - caja * 0.16f
    val dx = cx - desdeX
    val dy = hastaY - desdeY
    val d = sqrt(dx * dx + dy * dy)

    val x = ArcoDelBocado.x(s, desdeX, cx)
    val y = ArcoDelBocado.y(s, desdeY, hastaY, d)
    val tam = 0.22f * caja * ArcoDelBocado.escala(s)
    val alfa = (255 * ArcoDelBocado.opacidad(s)).toInt().coerceIn(0, 255)

    // The alpha layer covers the whole view so the icon fades as one piece. alfa is already
    // clamped to 0..255.
    val capa = c.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), alfa)
    pincelDelBocado.style = Paint.Style.FILL
    PetMenu.drawIcon(c, bocado!!, x, y, tam, pincelDelBocado, pathDelBocado, rectDelBocado)
    c.restoreToCount(capa)
  }

  fun setSemillaDeVoz(value: Double) {
    // The fractional part is dropped.
    semillaDeVoz = value.toInt()
  }

  fun setReaccion(value: String?) {
    if (value.isNullOrBlank() || value == ultimaReaccion) return
    ultimaReaccion = value
    val animacion = PetAnimation.fromJs(value.substringBefore('#')) ?: return
    reaccion = animacion
    reaccionHasta = SystemClock.uptimeMillis() + DURACION_DE_LA_REACCION_MS
    val trato = when (animacion) {
      PetAnimation.BeingPetted -> Trato.Caricia
      PetAnimation.Corrected -> Trato.Reto
      else -> Trato.Toque
    }
    voz.decir(PoliticaDeSonido.queDice(trato), semillaDeVoz, forzar = true)
    invalidate()
  }

  fun setLlamada(value: String?) {
    if (value.isNullOrBlank() || value == ultimaLlamada) return
    ultimaLlamada = value
    // Outside live mode the call is still recorded in ultimaLlamada, so the same value sent later
    // in live mode is ignored.
    if (viva) llamar(value.substringBefore('#'), null)
  }

  /** Cuánto dura una reacción (caricia, reto, toque). */
  private val DURACION_DE_LA_REACCION_MS = 2200L

  /** Cuánto duran los corazones que aparecen al tocarla. */
  private val CORAZONES_MS = 1100f

  private val TAG = "PetHouseView"

  // ── Casa entera ───────────────────────────────────────────────────────

  /** Humo en el marco de la casita. */
  var conHumo: Boolean = true
    set(value) {
      field = value
      invalidate()
    }

  var casaEntera: Boolean = false
    set(value) {
      field = value
      if (!value) soltarAgrandado()
      // Leaving the whole-house view drops any enlarged room and reports the change.
      invalidate()
    }

  /** Qué cuarto está agrandado, y hasta cuándo. Solo en la casa entera. */
  private var agrandado: Casa.Ambiente? = null
  private var agrandadoDesdeMs = 0L
  private var agrandadoHastaMs = 0L

  /** Tocás un cuarto → queda agrandado; tocás el agrandado → los muebles. */
  private fun agrandar(ambiente: Casa.Ambiente) {
    val ahora = SystemClock.uptimeMillis()
    // El último cuarto mirado queda para el deslizar.
    ultimoCuartoMirado = ambiente
    // Si ya estaba agrandado ese cuarto, solo se estira el plazo; si no,
    // arranca de nuevo.
    if (agrandado !== ambiente || agrandadoDesdeMs == 0L ||
      Agrandar.termino(ahora, agrandadoDesdeMs, agrandadoHastaMs)) {
      agrandado = ambiente
      agrandadoDesdeMs = ahora
    }
    // The zoom lasts 15 s from the last touch or swipe on it.
    agrandadoHastaMs = ahora + 15_000L
    avisarAmbiente()
    invalidate()
  }

  /** Suelta el agrandado y avisa. */
  private fun soltarAgrandado() {
    if (agrandado == null) return
    agrandado = null
    agrandadoDesdeMs = 0L
    agrandadoHastaMs = 0L
    avisarAmbiente()
  }

  private fun agrandandose(ahora: Long): Boolean {
    val u = Agrandar.zoom(ahora, agrandadoDesdeMs, agrandadoHastaMs)
    // This is true only while zooming in or out, not while fully enlarged or idle.
    return u > 0f && u < 1f
  }

  // ── Setters ───────────────────────────────────────────────────────────

  fun setModo(value: String?) {
    val nuevo = value.equals("viva", ignoreCase = true)
    // Only the change from manual to live resets her position. Sending "viva" again keeps her
    // where she is.
    if (nuevo && !viva) arrancarViva()
    viva = nuevo
    invalidate()
  }

  fun setAmbiente(nombre: String?) {
    // An unknown name falls back to the first room, and an empty plan leaves it null.
    ambienteManual = plano.porNombre(nombre) ?: plano.ambientes.firstOrNull()
    invalidate()
  }

  fun setAmbientePedido(nombre: String?) {
    val a = plano.porNombre(nombre) ?: return

    if (casaEntera) {
      agrandar(a)
      return
    }

    if (viva && a !== visible) {
      visible = a
      // This stamps ultimoArrastreMs like a drag does, so Camara.sigueALaMascota sees the camera
      // as moved by hand.
      ultimoArrastreMs = SystemClock.uptimeMillis()
      avisarAmbiente()
    }
    invalidate()
  }

  fun setPercha(nombre: String?) {
    // Null or blank means the floor.
    perchaManual = nombre?.takeIf { it.isNotBlank() } ?: "piso"
    invalidate()
  }

  fun setPose(nombre: String?) {
    poseManual = Casa.Pose.de(nombre)
    invalidate()
  }

  fun setEfectos(nombre: String?) {
    efectosManual = Casa.Efecto.de(nombre)
    invalidate()
  }

  fun setMiraDerecha(value: Boolean?) {
    miraDerechaForzado = value
    invalidate()
  }

  fun setEnergy(value: Int) { situacion = situacion.copy(energia = value) }

  fun setSatiety(value: Int) { situacion = situacion.copy(saciedad = value) }

  fun setCuriosity(value: Int) { situacion = situacion.copy(curiosidad = value) }

  fun setSociability(value: Int) { situacion = situacion.copy(sociabilidad = value) }

  fun setSpecies(value: String) {
    // Unknown names fall back to the default instead of throwing.
    species = runCatching { PetSpecies.valueOf(value) }.getOrDefault(PetSpecies.Original)
    invalidate()
  }

  fun setVariant(value: String) {
    appearanceVariant = runCatching { PetAppearanceVariant.valueOf(value) }
      .getOrDefault(PetAppearanceVariant.Other)
    invalidate()
  }

  fun setStage(value: String) {
    growthStage = runCatching { PetGrowthStage.valueOf(value) }.getOrDefault(PetGrowthStage.Adult)
    invalidate()
  }

  fun setMarcas(value: String?) { marcas = RunasDeCrianza.Nivel.fromJs(value); invalidate() }

  fun setColor(value: Int) { color = value; invalidate() }

  fun setPelo(value: String?) { pelo = value?.takeIf { it.isNotBlank() }; invalidate() }

  fun setMood(value: String) {
    mood = runCatching { PetMood.valueOf(value) }.getOrDefault(PetMood.Neutral)
    situacion = situacion.copy(mood = mood)
    invalidate()
  }

  fun setEquipmentText(value: String?) { equipado = Equipado.deTexto(value); invalidate() }

  fun setGenoma(json: String?) { genoma = Genoma.deJson(json); invalidate() }

  fun setIntensidad(value: Double) {
    intensidadDelAdn = value.toFloat().coerceIn(0f, 1f)
    invalidate()
  }

  private fun arrancarViva() {
    val primero = plano.ambientes.firstOrNull() ?: return
    ambiente = primero
    visible = primero
    // She starts in the middle of the first room's floor.
    x = (primero.pisoDesde + primero.pisoHasta) / 2f
    percha = "piso"
    pose = Casa.Pose.Parada
    efectos = emptySet()
    objetivo = null
    muebleDeLaActividad = null
    viajando = false
    hastaMs = 0L
    // Zero makes the first dt 0, so she does not jump after resuming.
    ultimoCuadroMs = 0L
    avisarAmbiente()
  }

  fun setActividad(value: String?) {
    actividad = value?.takeIf { it.isNotBlank() }
    invalidate()
  }

  fun setActividadHasta(value: Double) {
    actividadHastaMs = value.toLong()
    invalidate()
  }

  // ── Los cuadros ───────────────────────────────────────────────────────

  init {
    // This makes sure onDraw is called for this view group.
    setWillNotDraw(false)
    plano = cargarPlano()
  }

  private val startedAt = SystemClock.uptimeMillis()

  private val frameCallback = object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      // En reposo se repinta uno de cada dos cuadros.
      saltaCuadro = !saltaCuadro
      val standby = !arrastrando && imanDesdeMs == 0L &&
        fundidoDesdeMs == 0L && (!casaEntera || !agrandandose(SystemClock.uptimeMillis()))

      if (viva) {
        val ahora = SystemClock.uptimeMillis()
        avanzar(ahora)
        soltarBocadoSiLlego(ahora)
      }

      if (!saltaCuadro || !standby) invalidate()
      // The callback re-posts itself only while attached. The detach handler also removes it.
      if (isAttachedToWindow) Choreographer.getInstance().postFrameCallback(this)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    Choreographer.getInstance().postFrameCallback(frameCallback)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    Choreographer.getInstance().removeFrameCallback(frameCallback)
    // The bitmaps are recycled on detach. bitmapDe decodes them again on the next draw after
    // reattaching.
    fondos.values.forEach { it.recycle() }
    fondos.clear()
  }

  private var saltaCuadro = false

  private fun avanzar(ahora: Long) {
    val a = ambiente ?: return
    // On the first frame after a reset dt is 0. Otherwise dt is capped at 0.1 s, so after a stall
    // one frame moves her at most 0.1 × 0.22 = 0.022 of the width.
    val dt = if (ultimoCuadroMs == 0L) 0f
      else ((ahora - ultimoCuadroMs) / 1000f).coerceIn(0f, 0.1f)
    ultimoCuadroMs = ahora

    // La actividad manda: tele → a la tele, siesta o sueño → a la cama,
    // baño → a la ducha. Solo se vuelve a mandar cuando cambia el mueble.
    val muebleActividad = muebleQueManda(ahora)
    // The goal is sent only when the furniture changes. Otherwise each frame would create a new
    // Decision, restart the walk and pick a new floor spot. The 24-hour duration keeps CasaEngine
    // from choosing anything else while the activity lasts.
    if (muebleActividad != null && muebleActividad != muebleDeLaActividad) {
      val escena = Muebles.escenaDe(muebleActividad)
      val elAmbiente = Muebles.ambienteDe(muebleActividad, plano)
      if (escena != null && elAmbiente != null) {
        objetivo = CasaEngine.Decision(
          elAmbiente.nombre, escena.percha, escena.pose, escena.efectos,
          duracionMs = SIN_VENCIMIENTO_MS,
        )
        viajando = true
        llamadaPor = null
        muebleDeLaActividad = muebleActividad
      }
    } else if (muebleActividad == null && muebleDeLaActividad != null) {
      muebleDeLaActividad = null
      objetivo = null
    }

    // A new decision is requested when there is no goal, or when she has stayed at the current one
    // past hastaMs.
    if (objetivo == null || (!viajando && ahora >= hastaMs)) {
      val d = CasaEngine.siguiente(situacion.copy(ambienteActual = a.nombre), plano)
                ?: return
      objetivo = d
      viajando = true
      llamadaPor = null
    }

    val o = objetivo ?: return
    if (!viajando) return

    if (o.ambiente != a.nombre) {
      val destino = plano.ambientes.indexOfFirst { it.nombre == o.ambiente }
      val origen = plano.ambientes.indexOf(a)
      // A destination room missing from the plan drops the goal. The next frame then asks
      // CasaEngine again.
      if (destino < 0) { viajando = false; objetivo = null; return }
      // She crosses one room per door, in the direction of the destination's index. For example,
      // from index 0 to index 2: dir is +1, she leaves by the right door, appears at the next
      // room's left door, and repeats from there.
      val dir = (destino - origen).sign
      val puerta = if (dir > 0) a.puertaDerecha else a.puertaIzquierda
      if (caminarHacia(puerta, dt)) {
        // With no neighbour in that direction she stays at the door, and the next frame tries
        // again.
        val siguiente = plano.vecino(a.nombre, dir) ?: return
        ambiente = siguiente
        x = if (dir > 0) siguiente.puertaIzquierda else siguiente.puertaDerecha
        // El fundido: si la cámara seguía a la mascota, el cuarto nuevo
        // aparece despacio.
        if (visible === a && Camara.sigueALaMascota(ultimoArrastreMs, ahora) &&
            !arrastrando && imanDesdeMs == 0L) {
          fundidoAnterior = a
          fundidoDesdeMs = ahora
          visible = siguiente
        }
        avisarAmbiente()
      }
    } else {
      val destinoX = if (o.percha == "piso") xDelPiso(a) else a.perchaDe(o.percha).punto.x
      if (caminarHacia(destinoX, dt)) {
        viajando = false
        percha = o.percha
        pose = o.pose
        efectos = o.efectos
        // On the floor she keeps the facing of her last step.
        miraDerecha = if (o.percha == "piso") miraDerecha else a.perchaDe(o.percha).miraDerecha
        hastaMs = ahora + o.duracionMs

        // Si la llamaron a un mueble, se avisa que llegó.
        llamadaPor?.let { mueble ->
          onLlego(mapOf("mueble" to mueble, "ambiente" to a.nombre))
          llamadaPor = null
        }
      }
    }
  }

  /** Nadie se para pegado a la pared: un lugar fijo por cada tanda en el piso. */
  private var xDelPisoElegido: Float? = null
  private var xDelPisoPara: CasaEngine.Decision? = null

  private fun xDelPiso(a: Casa.Ambiente): Float {
    // This is an identity check against the current Decision, so each new goal (even an equal one)
    // draws a new spot. The factor 0.15 + 0.7·r keeps it within 15–85% of the floor: a floor of
    // 0.1..0.9 gives 0.22..0.78.
    if (xDelPisoPara !== objetivo || xDelPisoElegido == null) {
      xDelPisoPara = objetivo
      xDelPisoElegido = (a.pisoDesde + (a.pisoHasta - a.pisoDesde) * (0.15f + Random.nextFloat() * 0.7f))
    }
    return xDelPisoElegido!!
  }

  private fun caminarHacia(destinoX: Float, dt: Float): Boolean {
    val delta = destinoX - x
    // Within 0.004 of the width she snaps onto the target, so floating-point steps cannot leave
    // her circling just short of it.
    if (abs(delta) < 0.004f) { x = destinoX; return true }
    miraDerecha = delta > 0f
    pose = Casa.Pose.Caminando
    efectos = emptySet()
    // Paso: 0,22 del ancho por segundo.
    x += sign(delta) * minOf(dt * VELOCIDAD_FRACCION_POR_S, abs(delta))
    return abs(destinoX - x) < 0.004f
  }

  // ── Tocar ─────────────────────────────────────────────────────────────

  /**
   * Toque en la casa entera: sin agrandado, el toque agranda el cuarto
   * tocado; con el agrandado, se tocan sus muebles.
   */
  private fun tocarEnLaCasaEntera(x: Float, y: Float) {
    val ahora = SystemClock.uptimeMillis()
    val grande = agrandado
    // The enlarged room takes touches only while Agrandar.tocaElAgrandado allows it.
    if (grande != null && Agrandar.tocaElAgrandado(ahora, agrandadoDesdeMs, agrandadoHastaMs)) {
      agrandar(grande)   // renueva el plazo
      if (laTocaronAElla(x, y, grande)) return
      val mueble = grande.muebleEn(x, y)
      onTocar(mapOf("mueble" to (mueble ?: ""), "ambiente" to grande.nombre))
      if (mueble != null) llamar(mueble, ambiente = grande)
      return
    }
    // During a zoom that cannot be touched, taps are dropped instead of landing on the quadrants
    // below.
    if (grande != null) return   // hay agrandado pero no se lo puede tocar: el toque se ignora
    val cuarto = enElCuadrante(x, y) ?: return
    // The hit test on her uses coordinates local to the quadrant, from enElCuadrante.
    if (!laTocaronAElla(cuarto.second, cuarto.third, cuarto.first)) agrandar(cuarto.first)
  }

  /** El último cuarto agrandado: desde ahí sigue el deslizar. */
  private var ultimoCuartoMirado: Casa.Ambiente? = null

  private fun pasarDeCuarto(haciaLaIzquierda: Boolean) {
    val nombres = plano.ambientes.map { it.nombre }
    val desde = agrandado?.nombre ?: ultimoCuartoMirado?.nombre
    val destino = Casa.alDeslizar(nombres, desde, haciaLaIzquierda)
    Log.i(TAG, "pasar de cuarto: desde=$desde izquierda=$haciaLaIzquierda destino=$destino")
    destino?.let { nombre -> plano.porNombre(nombre)?.let { agrandar(it) } }
  }

  /** Toque en un solo cuarto (modo vivo). */
  private fun tocar(x: Float, y: Float) {
    val a = visible ?: return
    // La mascota va primero que los muebles.
    if (laTocaronAElla(x, y, a)) return
    val mueble = a.muebleEn(x, y)
    if (mueble != null) onTocar(mapOf("mueble" to mueble, "ambiente" to a.nombre))
    llamar(mueble, ambiente = a)
  }

  /** La tocaron a ella: corazones. */
  private fun laTocaronAElla(x: Float, y: Float, a: Casa.Ambiente): Boolean {
    // Only the room she is in can be touched on her.
    if (ambiente !== a) return false
    // La percha solo manda si la mascota está quieta en ella.
    val donde = Casa.Punto(if (percha != "piso" && !viajando) a.perchaDe(percha).punto.x else this.x,
      yDeLaPercha(a))
    val factor = width / MarcoDeCasita.altoDelEspacio(width.toFloat())
    if (!Casa.tocaALaMascota(x, y, donde, plano.escala, factor)) return false
    corazonesDesdeMs = SystemClock.uptimeMillis()
    onTocar(mapOf("mueble" to "mascota", "ambiente" to a.nombre))
    invalidate()
    return true
  }

  private fun llamar(mueble: String?, ambiente: Casa.Ambiente?) {
    // Tocar el piso: se planta en ese cuarto.
    if (mueble == "piso") {
      val a = ambiente ?: this.ambiente ?: return
      objetivo = CasaEngine.Decision(a.nombre, "piso", Casa.Pose.Parada, emptySet(), 4_000)
      viajando = true
      // A floor call has no llamadaPor, so no onLlego is fired on arrival.
      llamadaPor = null
      return
    }
    val escena = Muebles.escenaDe(mueble) ?: return

    // Si el cuarto tocado tiene ese mueble, va ahí; si no, al cuarto del
    // plano que lo tiene.
    val destino = if (ambiente != null && ambiente.zonas.any { it.mueble == mueble }) ambiente
      else Muebles.ambienteDe(mueble, plano) ?: return
    objetivo = CasaEngine.Decision(destino.nombre, escena.percha, escena.pose,
      escena.efectos, escena.duracionMs)
    viajando = true
    // Al llegar se avisa con onLlego.
    llamadaPor = mueble
  }

  /** Corazones momentáneos (SystemClock). Se pisan si se re-toca. */
  private var corazonesDesdeMs = 0L

  private fun avisarAmbiente() {
    // In the whole-house view this reports the enlarged room, or "casa" with none. In single-room
    // view it reports the visible room, or "".
    val desdeCasa = if (casaEntera) (agrandado?.nombre ?: "casa") else visible?.nombre ?: ""
    onAmbiente(
      mapOf(
        "visible" to desdeCasa,
        "mascota" to (ambiente?.nombre ?: ""),
      )
    )
  }

  // ── El toque (solo en modo vivo) ──────────────────────────────────────

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = viva

  /** En la casa entera, un swipe horizontal en curso. */
  private var deslizando = false
  private var xBajada = 0f
  private var yBajada = 0f
  private var tBajada = 0L

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!viva) return false

    val ahora = SystemClock.uptimeMillis()
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        xBajada = event.x; yBajada = event.y; tBajada = ahora
        xAnterior = event.x; tAnterior = ahora
        dxArrastre = 0f; velocidadPxPorS = 0f; arrastrando = false
        // Grabbing the snap mid-flight converts its current fraction back into pixels and shifts
        // xBajada so that the next MOVE continues from where the room is now. For example, a
        // fraction of -0.3 on a 1000 px view gives dxArrastre -300, and xBajada becomes the finger
        // x plus 300.
        if (imanDesdeMs != 0L) {
          // El dedo atrapa el imán y sigue arrastrando desde ahí.
          dxArrastre = fraccionDeCamara(ahora) * width
          imanDesdeMs = 0L
          arrastrando = true
          xBajada = event.x - dxArrastre
        }
        return true
      }

      MotionEvent.ACTION_MOVE -> {
        if (casaEntera) {
          val dx = event.x - xBajada
          // A drag starts only past the touch slop and when the motion is more horizontal than
          // vertical. Vertical scrolls are left to the parent.
          if (!deslizando && abs(dx) > umbralDeArrastre && abs(dx) > abs(event.y - yBajada)) {
            deslizando = true
            parent?.requestDisallowInterceptTouchEvent(true)
          }
          if (deslizando) dxArrastre = dx
          return true
        }
        val dx = event.x - xBajada
        if (!arrastrando && abs(dx) > umbralDeArrastre && abs(dx) > abs(event.y - yBajada)) {
          arrastrando = true
          parent?.requestDisallowInterceptTouchEvent(true)
        }
        if (arrastrando) {
          dxArrastre = dx
          // The 1 ms floor avoids dividing by zero on two events with the same timestamp.
          val dtMs = (ahora - tAnterior).coerceAtLeast(1L)
          // The speed is converted from px/ms to px/s: 12 px in 8 ms gives 1500 px/s.
          velocidadPxPorS = (event.x - xAnterior) / dtMs * 1000f
          xAnterior = event.x
          tAnterior = ahora
          invalidate()
        }
        return true
      }

      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        parent?.requestDisallowInterceptTouchEvent(false)
        if (deslizando) {
          val izquierda = dxArrastre < 0f
          deslizando = false
          dxArrastre = 0f
          // Solo un swipe completado (ACTION_UP) pasa de cuarto; CANCEL no.
          if (event.actionMasked == MotionEvent.ACTION_UP) pasarDeCuarto(izquierda)
          return true
        }
        if (arrastrando) {
          soltar(ahora)
        } else if (event.actionMasked == MotionEvent.ACTION_UP && ahora - tBajada < 400 && width > 0 && height > 0) {
          // Toque corto: en coordenadas del cuarto, como fracción (0..1).
          val (cx, cy) = alCuarto(event.x, event.y)
          val altoDelEspacio = MarcoDeCasita.altoDelEspacio(width.toFloat())
          // Taps are passed as fractions of the width and of the space height, the same units as
          // the plan.
          if (casaEntera) tocarEnLaCasaEntera(cx / width, cy / altoDelEspacio) else tocar(cx / width, cy / altoDelEspacio)
        }
        return true
      }

      else -> return false
    }
  }

  /** Del px de la vista al px del cuarto, deshaciendo la transformación del marco. */
  private fun alCuarto(x: Float, y: Float): Pair<Float, Float> {
    val t = MarcoDeCasita.transformacion(width.toFloat(), height.toFloat())
    // With no usable scale the point is returned as is, avoiding a division by zero.
    if (t.escala <= 0f) return x to y
    return (x - t.ox) / t.escala to (y - t.oy) / t.escala
  }

  /** Suelta el dedo: el imán la lleva al lado que le toca. */
  private fun soltar(ahora: Long) {
    val a = visible ?: return
    val hayIzquierda = plano.vecino(a.nombre, -1) != null
    val hayDerecha = plano.vecino(a.nombre, +1) != null

    imanHacia = Camara.destinoAlSoltar(dxArrastre, width.toFloat(), velocidadPxPorS, hayIzquierda, hayDerecha)
    imanDesdeFraccion = Camara.fraccionDeArrastre(dxArrastre, width.toFloat())
    imanDesdeMs = ahora
    arrastrando = false

    ultimoArrastreMs = ahora
    invalidate()
  }

  /** Corrimiento de la cámara en este instante, en fracciones del ancho. */
  private fun fraccionDeCamara(ahora: Long): Float {
    if (arrastrando) return Camara.fraccionDeArrastre(dxArrastre, width.toFloat())
    if (imanDesdeMs == 0L) return 0f
    // Snapping to the right-hand neighbour (imanHacia > 0) drives the fraction toward -1, sliding
    // the content left. This matches dibujarViva, which shows vecino(+1) when the fraction is
    // negative.
    val destino = -imanHacia.toFloat()
    // The snap lasts 260 ms: 130 ms in, u is 0.5 before smoothing.
    val u = ((ahora - imanDesdeMs).toFloat() / 260L).coerceIn(0f, 1f)
    val f = imanDesdeFraccion + (destino - imanDesdeFraccion) * Camara.suave(u)
    // A finished snap has a side effect here, during drawing: the neighbour becomes the visible
    // room and 0 is returned. The new room then sits at offset 0, exactly where it was at fraction
    // ±1, so nothing jumps.
    if (u >= 1f) {
      imanDesdeMs = 0L
      if (imanHacia != 0) {
        visible = plano.vecino(visible?.nombre ?: "", imanHacia) ?: visible
        avisarAmbiente()
      }
      return 0f
    }
    return f
  }

  // ── Pintado ───────────────────────────────────────────────────────────

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (width <= 0 || height <= 0) return

    val marco = MarcoDeCasita.cuartoDe(width.toFloat(), height.toFloat())
    val t = MarcoDeCasita.transformacion(width.toFloat(), height.toFloat())

    // El cuarto, recortado al marco y transformado.
    canvas.save()
    // The clip is set before the transform, so it is in view pixels and matches the frame exactly.
    canvas.clipRect(marco.izq, marco.arriba, marco.der, marco.abajo)
    canvas.translate(t.ox, t.oy)
    canvas.scale(t.escala, t.escala)

    if (casaEntera) dibujarCasaEntera(canvas)
    else if (viva) dibujarViva(canvas) else dibujarManual(canvas)

    canvas.restore()

    // El marco de la casita, por encima.
    val segundos = (SystemClock.uptimeMillis() - startedAt) / 1000f
    // The frame is drawn after restore, untransformed and on top of the rooms.
    MarcoDeCasita.dibujar(canvas, width.toFloat(), height.toFloat(), segundos, conHumo)
  }

  // ── La casa entera: cuatro cuartos en cuadrantes ──────────────────────

  /** Las líneas entre los cuadrantes. */
  private val trazoDeLaCasita by lazy {
    Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  }

  /** La mascota, un poco más chica tendida en la cama. */
  private val ESCALA_EN_LA_CAMA = 0.78f

  /** Los cuatro primeros cuartos, cada uno en su cuadrante, y el agrandado encima. */
  private fun dibujarCasaEntera(
    c: Canvas,
  ) {
    val uptimeMillis = SystemClock.uptimeMillis()
    val t = (uptimeMillis - startedAt) / 1000f
    val w = width.toFloat()
    val altoDelEspacio = MarcoDeCasita.altoDelEspacio(width.toFloat())

    // En viva, los de la mascota; en manual, los fijados a mano.
    val ambiente = if (viva) ambiente else ambienteManual
    val pose = if (viva) pose else poseManual
    // While she walks she is drawn on the floor, whatever her perch.
    val percha = if (viva) (if (viajando) "piso" else this.percha) else this.perchaManual
    val efectos = if (viva) this.efectos else efectosManual
    val donde = ambiente?.let { a ->
      if (viva) Casa.Percha(Casa.Punto(x, yDeLaPercha(a)), miraDerecha)
      else a.perchaDe(perchaManual).let { p ->
        Casa.Percha(p.punto, miraDerechaForzado ?: p.miraDerecha)
      }
    }

    // Only the first four rooms are shown. Index i sits at column i % 2 and row i / 2 at half
    // scale: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
    plano.ambientes.take(4).forEachIndexed { i, a ->
      dibujarCuadrante(
        c, w, altoDelEspacio, ambiente, efectos, t, donde, pose,
        percha, a, (i % 2) * 0.5f, (i / 2) * 0.5f, 0.5f,
      )
    }

    // Las líneas que separan los cuadrantes.
    trazoDeLaCasita.color = 0xFF2B2B3A.toInt()
    trazoDeLaCasita.strokeWidth = minOf(w, altoDelEspacio) * 0.006f
    c.drawLine(w / 2f, 0f, w / 2f, altoDelEspacio, trazoDeLaCasita)
    c.drawLine(0f, altoDelEspacio / 2f, w, altoDelEspacio / 2f, trazoDeLaCasita)

    // El cuarto agrandado por encima.
    val grande = agrandado ?: return
    // Expiry is checked while drawing, and soltarAgrandado then fires onAmbiente.
    if (Agrandar.termino(uptimeMillis, agrandadoDesdeMs, agrandadoHastaMs)) {
      soltarAgrandado()
      return
    }
    val zoom = Agrandar.zoom(uptimeMillis, agrandadoDesdeMs, agrandadoHastaMs).takeIf { it > 0f } ?: return
    // indexOf gives -1 for a room missing from the plan, which is clamped like any index past 3.
    val indice = plano.ambientes.indexOf(grande).coerceIn(0, 3)
    val (corrX, corrY) = Agrandar.origen(indice, zoom)
    dibujarCuadrante(
      c, w, altoDelEspacio, ambiente, efectos, t, donde, pose,
      percha, grande, corrX, corrY, Agrandar.escala(zoom),
    )
  }

  /** Pincel de los fondos: con antialias y filtrado. */
  private val pincelDeFondo = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

  /** Un cuarto corrido y achicado a su cuadrante. */
  private fun dibujarCuadrante(
    c: Canvas,
    w: Float,
    altoDelEspacio: Float,
    ambiente: Casa.Ambiente?,
    efectos: Set<Casa.Efecto>,
    t: Float,
    donde: Casa.Percha?,
    pose: Casa.Pose,
    percha: String,
    a: Casa.Ambiente,
    corrX: Float,
    corrY: Float,
    escala: Float,
  ) {
    c.save()
    c.translate(corrX * w, corrY * altoDelEspacio)
    c.scale(escala, escala)
    c.clipRect(0f, 0f, w, altoDelEspacio)
    // Los efectos solo en el cuarto donde está la mascota.
    val fondo = fondoDe(a, if (ambiente === a) efectos else emptySet())
    if (fondo != null) dibujarFondo(c, fondo, corrimientoPx = 0f, alfa = 255)
    cieloDe(c, a, corrimientoPx = 0f, t)
    if (ambiente === a && donde != null) {
      dibujarAmbiente(
        c, a, corrimientoPx = 0f, t, efectos, donde, pose, percha,
      )
    }
    c.restore()
  }

  /** Qué cuarto está en ese cuadrante y dónde se tocó ahí (0..1 en SU cuarto). */
  private fun enElCuadrante(x: Float, y: Float): Triple<Casa.Ambiente, Float, Float>? {
    // For example, x 0.7 and y 0.2 give column 1, row 0, room index 1, and a local point of (0.4,
    // 0.4).
    val col = if (x < 0.5f) 0 else 1
    val fila = if (y < 0.5f) 0 else 1
    val a = plano.ambientes.getOrNull(fila * 2 + col) ?: return null
    return Triple(a, (x - col * 0.5f) * 2f, (y - fila * 0.5f) * 2f)
  }

  private fun dibujarManual(c: Canvas) {
    // The fallback is stored, so later manual draws reuse the same room.
    val a = ambienteManual ?: plano.ambientes.firstOrNull()?.also { ambienteManual = it } ?: return
    val bmp = fondoDe(a, efectosManual) ?: return

    val t = (SystemClock.uptimeMillis() - startedAt) / 1000f
    dibujarFondo(c, bmp, corrimientoPx = 0f, alfa = 255)

    val base = a.perchaDe(perchaManual)
    val p = Casa.Percha(base.punto, miraDerechaForzado ?: base.miraDerecha)
    dibujarAmbiente(c, a, corrimientoPx = 0f, t, efectosManual, p, poseManual, perchaManual)
  }

  private fun dibujarViva(c: Canvas) {
    val ahora = SystemClock.uptimeMillis()
    val t = (ahora - startedAt) / 1000f
    val a = visible ?: return
    val w = width.toFloat()

    val fraccion = fraccionDeCamara(ahora)

    // El fundido: el cuarto anterior abajo y el nuevo apareciendo encima.
    var alfaDeCasa = 255
    if (fundidoDesdeMs != 0L) {
      val fase = ((ahora - fundidoDesdeMs).toFloat() / 300L).coerceIn(0f, 1f)
      fundidoAnterior?.let { viejo ->
        fondoDe(viejo, emptySet())?.let { bmp -> dibujarFondo(c, bmp, 0f, 255) }
      }
      alfaDeCasa = (Camara.suave(fase) * 255f).toInt()
      if (fase >= 1f) { fundidoDesdeMs = 0L; fundidoAnterior = null; alfaDeCasa = 255 }
    }

    // Si cambia la imagen del mismo cuarto, la vieja queda abajo y la
    // nueva aparece encima.
    val deImagen = a.imagenPara(if (ambiente === a) efectos else emptySet())
    // A crossfade happens only when the image of the same room changes. A room change uses the
    // fade above.
    if (ultimaVariante != null && ultimaVariante != deImagen && ultimoAmbienteVisible === a) {
      varianteAnterior = ultimaVariante
      varianteDesdeMs = ahora
    }
    ultimaVariante = deImagen
    ultimoAmbienteVisible = a

    var alfaDeLaVariante = alfaDeCasa
    if (varianteDesdeMs > 0L) {
      val fase = ((ahora - varianteDesdeMs).toFloat() / 300L).coerceIn(0f, 1f)
      varianteAnterior?.let { viejo ->
        bitmapDe(viejo)?.let { bmp ->
          dibujarFondo(c, bmp, fraccion * w, alfaDeCasa)
        }
      }
      // The variant alpha multiplies the room fade: 128 from the fade at half the variant fade
      // gives 64.
      alfaDeLaVariante = (alfaDeCasa * Camara.suave(fase)).toInt()
      if (fase >= 1f) {
        varianteDesdeMs = 0L
        varianteAnterior = null
        alfaDeLaVariante = alfaDeCasa
      }
    }

    val bmpActual = bitmapDe(deImagen)

    // El vecino asoma por el borde mientras se arrastra.
    val vecino = when {
      fraccion > 0f -> plano.vecino(a.nombre, -1)
      fraccion < 0f -> plano.vecino(a.nombre, +1)
      else -> null
    }

    if (bmpActual != null) dibujarFondo(c, bmpActual, fraccion * w, alfaDeLaVariante)
    // For example, at fraction 0.3 on 1000 px the left neighbour is drawn at -700, touching the
    // current room's left edge.
    val corrimientoAlVecino = if (fraccion > 0f) (fraccion - 1f) * w else (fraccion + 1f) * w
    // El vecino, con sus efectos si la mascota está ahí.
    vecino?.let { v -> fondoDe(v, if (ambiente === v) efectos else emptySet())?.let { bmp ->
      dibujarFondo(c, bmp, corrimientoPx = corrimientoAlVecino, alfa = 255)
    } }

    // El cielo se corre igual que su fondo.
    cieloDe(c, a, corrimientoPx = fraccion * w, t)
    vecino?.let { v -> cieloDe(c, v, corrimientoPx = corrimientoAlVecino, t) }

    val ambiente = ambiente ?: return
    val donde = Casa.Percha(Casa.Punto(x, yDeLaPercha(ambiente)), miraDerecha)
    val perchaEfectiva = if (viajando) "piso" else percha

    // She is drawn only if she is in the visible room or in the neighbour peeking in.
    when {
      ambiente === a -> dibujarAmbiente(c, ambiente, corrimientoPx = fraccion * w, t, efectos, donde, this.pose, perchaEfectiva)
      ambiente === vecino -> dibujarAmbiente(c, ambiente, corrimientoPx = corrimientoAlVecino, t, efectos, donde, this.pose, perchaEfectiva)
    }
  }

  /** La altura del pie: la de la percha, o el piso si camina o está en el piso. */
  private fun yDeLaPercha(a: Casa.Ambiente): Float =
    if (percha == "piso" || viajando) a.piso else a.perchaDe(percha).punto.y

  private fun dibujarFondo(c: Canvas, bmp: Bitmap, corrimientoPx: Float, alfa: Int) {
    val w = width.toFloat()
    val h = MarcoDeCasita.altoDelEspacio(width.toFloat())
    // The image is scaled to cover and centred. A 2000×1000 bitmap in a 1000×800 space scales by
    // max(0.5, 0.8) = 0.8, which gives 1600 px of width shifted by -300.
    val escala = maxOf(w / bmp.width, h / bmp.height)
    pincelDeFondo.alpha = alfa
    c.save()
    c.translate(corrimientoPx + (w - bmp.width * escala) / 2f, (h - bmp.height * escala) / 2f)
    c.scale(escala, escala)
    c.drawBitmap(bmp, 0f, 0f, pincelDeFondo)
    c.restore()
    // The shared paint is reset because the front layers draw with it at full alpha.
    pincelDeFondo.alpha = 255
  }

  // ── El día ────────────────────────────────────────────────────────────

  /**
   * La ventana con el tono de la hora, y la lámpara si corresponde.
   * Solo en modo vivo.
   */
  private fun cieloDe(c: Canvas, a: Casa.Ambiente, corrimientoPx: Float, t: Float) {
    if (!viva) return
    val w = width.toFloat()
    val altoDelEspacio = MarcoDeCasita.altoDelEspacio(width.toFloat())
    val caja = altoDelEspacio * plano.escala
    val escala = caja / CAJA_DEL_PROBADOR
    val ahora = Cielo.horaLocal()

    c.save()
    c.translate(corrimientoPx, 0f)
    pintarVentana(c, a, Cielo.tono(ahora), w, altoDelEspacio)
    a.lampara?.let { l ->
      if (Cielo.lamparaPrendida(ahora, actividad)) EfectosDeLaCasa.lampara(c, l.x * w, l.y * altoDelEspacio, escala, prendida = true, t)
    }

    c.restore()
  }

  private fun dibujarAmbiente(c: Canvas, a: Casa.Ambiente, corrimientoPx: Float, t: Float, conEfectos: Set<Casa.Efecto>, donde: Casa.Percha, conPose: Casa.Pose, enLaPercha: String) {
    val w = width.toFloat()
    val altoDelEspacio = MarcoDeCasita.altoDelEspacio(width.toFloat())
    val caja = altoDelEspacio * plano.escala
    val escala = caja / CAJA_DEL_PROBADOR

    c.save()
    c.translate(corrimientoPx, 0f)

    // Fuera del modo vivo, la ventana y la lámpara van por efecto; en vivo
    // las pinta cieloDe.
    if (!viva && conEfectos.contains(Casa.Efecto.Ventana)) pintarVentana(c, a, Cielo.tono(Cielo.horaLocal()), w, altoDelEspacio)
    if (conEfectos.contains(Casa.Efecto.Heladera)) a.heladera?.let { EfectosDeLaCasa.luzDeHeladera(c, it.px(w, altoDelEspacio), t) }
    if (conEfectos.contains(Casa.Efecto.Tele)) a.pantalla?.let { EfectosDeLaCasa.pantalla(c, it.px(w, altoDelEspacio), t) }
    if (!viva && conEfectos.contains(Casa.Efecto.Lampara)) a.lampara?.let {
      EfectosDeLaCasa.lampara(c, it.x * w, it.y * altoDelEspacio, escala, prendida = true, t)
    }
    if (conEfectos.contains(Casa.Efecto.Ducha)) a.flor?.let { f ->
      val yAgua = a.platoDeDucha?.y1 ?: a.piso
      EfectosDeLaCasa.ducha(c, f.x * w, f.y * altoDelEspacio, yAgua * altoDelEspacio, escala, t)
    }

    val (mx, my) = dibujarMascota(c, donde, conPose, caja, escala, t)

    // Capas que van delante de la mascota, según la percha.
    a.capasDelante.forEach { capa ->
      if (enLaPercha in capa.cuando) {
        bitmapDe(capa.imagen)?.let { bmp ->
          c.drawBitmap(bmp, null, capa.caja.px(w, altoDelEspacio), pincelDeFondo)
        }
      }
    }
    // En la cama, la manta por encima de la mascota.
    if (conPose.enLaCama) a.manta?.let { o ->
      val dormida = a.perchas["cama"]
      // The blanket follows the facing of the "cama" perch, and faces right without one.
      EfectosDeLaCasa.manta(c, o.caja.px(w, altoDelEspacio), o.color, escala, mx, dormida?.miraDerecha ?: true)
    }
    // El vidrio va delante de la mascota.
    a.vidrio?.let { EfectosDeLaCasa.vidrio(c, it.px(w, altoDelEspacio), escala) }
    // El bocado en vuelo, delante.
    dibujarBocado(c, mx, my, caja, SystemClock.uptimeMillis())
    if (corazonesDesdeMs != 0L) {
      val u = (SystemClock.uptimeMillis() - corazonesDesdeMs) / CORAZONES_MS
      if (u >= 1f) corazonesDesdeMs = 0L
      else EfectosDeLaCasa.corazones(c, mx, my - caja * 0.22f, caja * 0.16f, u)
    }
    if (conEfectos.contains(Casa.Efecto.Burbujas)) EfectosDeLaCasa.burbujas(c, mx, my, caja * 0.28f, escala, t)
    // Las Z: en la cama, corridas según hacia dónde mira.
    if (conEfectos.contains(Casa.Efecto.Zetas)) {
      // In bed, the Z marks go behind the head, opposite to where she faces. Standing, they always
      // go to the right.
      val dx = if (conPose.enLaCama) (if (donde.miraDerecha) -caja * 0.30f else caja * 0.30f) else caja * 0.18f
      EfectosDeLaCasa.zetas(c, mx + dx, my - caja * 0.22f, escala, t)
    }
    if (conEfectos.contains(Casa.Efecto.Remolino)) EfectosDeLaCasa.remolino(c, mx, donde.punto.y * altoDelEspacio, caja * 0.16f, escala, t)

    c.restore()
  }

  // ── La mascota ────────────────────────────────────────────────────────

  private val sprite = PetSprite()
  private var blinkStartedAt = 0L
  /**
   * The first blink comes 2.5 s after the view is created.
   */
  private var nextBlinkAt = startedAt + 2500

  /**
   * Dibuja la mascota parada en [donde] y devuelve el punto, en px del
   * cuarto, del que cuelgan los efectos (bocado, corazones, Z).
   */
  private fun dibujarMascota(
    c: Canvas,
    donde: Casa.Percha,
    conPose: Casa.Pose,
    caja: Float,
    escala: Float,
    t: Float,
  ): Pair<Float, Float> {
    val w = width.toFloat()
    val altoDelEspacio = MarcoDeCasita.altoDelEspacio(width.toFloat())
    val cx = donde.punto.x * w
    val pieY = donde.punto.y * altoDelEspacio

    // Parpadeo: 120 ms cerrado, cada 2,5 a 5,2 s.
    val ahora = SystemClock.uptimeMillis()
    // Blinking runs as a small state machine. blinkStartedAt of 0 means eyes open, and the next
    // blink is between 2.5 and 5.2 s later, both ends included.
    if (blinkStartedAt == 0L && ahora >= nextBlinkAt) blinkStartedAt = ahora
    if (blinkStartedAt != 0L && ahora - blinkStartedAt > 120L) {
      blinkStartedAt = 0L
      nextBlinkAt = ahora + (2500L..5200L).random()
    }
    val alfaParpadeo = if (blinkStartedAt != 0L) 1f else 0f

    // La animación de la pose, con la reacción encima mientras dure.
    val animacion = Casa.animacionConReaccion(
      pose = conPose,
      reaccion = reaccion,
      ahoraMs = ahora,
      hastaMs = reaccionHasta,
    )
    val ojosCerrados = Casa.ojosCerradosEn(conPose)

    val respiracion = PetPose.respiracion(animacion, t, 75, 75)
    val poseFinal = PetPose.conMicroMovimientos(PetPose.de(animacion, t, respiracion), animacion, t)

    // En la cama, ánimo dormido.
    val enLaCama = conPose.enLaCama
    val animoActual = if (enLaCama) PetMood.Sleeping else mood
    val frame = SpriteFrame(
      mood = animoActual, animation = animacion, elapsed = t,
      facingRight = donde.miraDerecha,
      deEspaldas = conPose == Casa.Pose.MirandoTele,
      blink = if (ojosCerrados) 1f else alfaParpadeo,
      walkPhase = if (animacion == PetAnimation.Walking) 1.6f * t % 1f else 0f,
      squash = poseFinal.squash *
        if (conPose == Casa.Pose.Banandose) 1.04f else 1f,
      hop = poseFinal.hop,
      headTilt = poseFinal.headTilt,
      growthStage = growthStage,
      marcas = marcas,
      wellbeing = 75,
      rotacion = poseFinal.rotacion,
      dx = poseFinal.dx,
      species = species,
      appearanceVariant = appearanceVariant,
      equipado = equipado,
      pelo = pelo,
      colorPrincipal = color,
      genoma = genoma,
      intensidadDelAdn = intensidadDelAdn,
    )

    // El eje vertical sale del cuadro quieto: Idle, sin salto ni aplaste.
    val cuadroQuieto = frame.copy(
      animation = PetAnimation.Idle,
      elapsed = 0f,
      squash = 1f,
      hop = 0f,
    )
    val eje = ejeVerticalDe(cuadroQuieto)
    // This is the distance from the top of the sprite box to the drawn feet, in pixels. Using the
    // still frame for it keeps hops and squashes from moving where the feet land.
    val pieDibujado = caja - eje.piso * escala
    val medioDibujado = caja - eje.medioDeLaSilueta * escala
    val cuadro = caja.toInt()

    c.save()
    if (enLaCama) {
      // Tendida: más chica y girada 90°, centrada en el medio de la silueta.
      c.scale(ESCALA_EN_LA_CAMA, ESCALA_EN_LA_CAMA, cx, pieY)
      c.rotate(if (donde.miraDerecha) -90f else 90f, cx, pieY)
      c.translate(cx - caja / 2f, pieY - medioDibujado)
    } else {
      c.translate(cx - caja / 2f, pieY - pieDibujado)
    }
    sprite.draw(c, cuadro, cuadro, frame, cajaForzada = CAJA_DEL_PROBADOR)
    c.restore()
    // This returns the middle of the silhouette. Standing, that is the feet minus the distance
    // from feet to middle.
    return cx to (if (enLaCama) pieY else pieY - (pieDibujado - medioDibujado))
  }

  // ── Bitmaps: uno por imagen que se vea, borrado al irse ───────────────

  private val fondos = HashMap<String, Bitmap>()

  private fun pintarVentana(c: Canvas, a: Casa.Ambiente, tono: Cielo.Tono, w: Float, h: Float) {
    val ventana = a.ventana ?: return
    // Si el fondo ya trae ese tono pintado, no hace falta.
    if (a.tonoPintado == tono) return
    EfectosDeLaCasa.ventana(c, ventana, ventana.caja.px(w, h), tono)
  }

  private fun Casa.Caja.px(w: Float, h: Float) = RectF(x0 * w, y0 * h, x1 * w, y1 * h)

  /** El fondo con el encendido que pide ESTE momento del cuarto. */
  private fun fondoDe(a: Casa.Ambiente, conEfectos: Set<Casa.Efecto>): Bitmap? =
    bitmapDe(a.imagenPara(conEfectos))

  private fun bitmapDe(imagen: String): Bitmap? {
    fondos[imagen]?.let { return it }
    // Se achica de a potencias de dos mientras quede en no menos del
    // doble del ancho de la vista.
    val bmp = runCatching {
      val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      context.assets.open(imagen).use { BitmapFactory.decodeStream(it, null, opt) }
      var muestra = 1
      // Halving stops before the decoded width drops under twice the view width. An image 4000 px
      // wide on a 500 px view gives a sample of 4, decoded to 1000 px. With width 0 nothing is
      // reduced.
      while (opt.outWidth / (muestra * 2) >= width * 2 && width > 0) muestra *= 2
      val opts = BitmapFactory.Options().apply { inSampleSize = muestra }
      context.assets.open(imagen).use { BitmapFactory.decodeStream(it, null, opts) }
    }.getOrNull() ?: return null
    fondos[imagen] = bmp
    return bmp
  }

  /** El plano de la casa desde los assets; vacío si no se puede leer. */
  private fun cargarPlano(): Casa.Plano = runCatching {
    // An unreadable or invalid plan leaves VACIO, and live mode then never starts.
    context.assets.open("casa/ambientes.json").bufferedReader().use { Casa.deJson(it.readText()) }
  }.getOrDefault(Casa.Plano.VACIO)

  companion object {
    // 86 400 000 ms is 24 hours, the same as the 24 * 60 * 60_000 used for activity goals.
    const val SIN_VENCIMIENTO_MS = 86_400_000L
    // This matches the 0.22 step in caminarHacia.
    const val VELOCIDAD_FRACCION_POR_S = 0.22f
  }
}
