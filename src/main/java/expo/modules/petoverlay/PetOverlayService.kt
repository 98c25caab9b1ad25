/*
 * Keeps a pet drawn in its own overlay window above other apps as a foreground service, and opens
 * more overlay windows for visit scenes, a radial menu, flying food, and small touch windows over
 * drawn visitors and the postcard. Network work for state sync, menu options, strokes and waking
 * runs on a single-thread executor. Its results come back through aplicar, which posts to the main
 * handler, where windows and views are changed. OverlayBus holds the shared last state and
 * relative position. windowManager is set in onCreate, so every window call depends on onCreate
 * having run first.
 */
package expo.modules.petoverlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.RectF
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import java.util.concurrent.Executors

/**
 * Started through the companion's start with ACTION_START. onStartCommand also handles
 * ACTION_STOP, ACTION_OCULTAR and ACTION_MOSTRAR, and any other action, including none, goes
 * through the foreground start.
 */
class PetOverlayService : Service() {

  private lateinit var windowManager: WindowManager
  /**
   * Single thread, so fetches, menu options, strokes and wake calls run one at a time in the order
   * they were submitted; shutdownNow in onDestroy drops any still queued.
   */
  private val syncExecutor = Executors.newSingleThreadExecutor()

  /**
   * Every timed step of the service (sync rounds, excursion frames, menu animation, watchers,
   * timeouts) is posted here, so they all run on the main thread one after another and never
   * overlap.
   */
  internal val mainHandler = Handler(Looper.getMainLooper())
  private var petView: PetOverlayView? = null
  private var petContainer: FrameLayout? = null
  private var visitView: PetVisitView? = null
  /**
   * Touch windows keyed by visitor id, plus the hostess under ANFITRIONA; an entry is stored only
   * after its addView succeeded.
   */
  private val agarres = HashMap<String, AgarreDeVisitante>()
  private var menuView: PetMenuView? = null
  /**
   * Separate touch window over the drawn postcard; null whenever no postcard window is attached.
   */
  private var ventanaDeLaPostal: AgarreDeVisitante? = null
  /**
   * Taps counted for waking the pet; reset when a tap comes more than VENTANA_TOQUES_MS after
   * primerToqueAt.
   */
  private var toques = 0
  private var primerToqueAt = 0L
  /**
   * Time of the last stroke or scold sent; mandarTrato drops any other within PAUSA_ENTRE_TRATOS.
   */
  private var ultimoTratoAt = 0L
  /**
   * Minimum ms between moves of existing touch windows; windows for new ids still open at once.
   */
  private val PAUSA_ENTRE_ACOMODOS = 100L
  /**
   * Touch window side as a fraction of the pet's side: a 99 dp pet at density 2 is 198 px, which
   * gives a 138 px window.
   */
  private val LADO_DEL_AGARRE = 0.7f
  /**
   * Id handed to the postcard's touch window; its drag and release callbacks ignore the id they
   * get back.
   */
  private val POSTAL = "\u0000postal"
  /**
   * Compared with the magnitude of the release speed in soltarLaPostal.
   */
  private val VELOCIDAD_PARA_SACAR_LA_POSTAL = 2.5f
  /**
   * Slack in px between the scene's hostess center and the window center before
   * ajustarTamañoDeLaMascota moves the window instead of shifting the drawing.
   */
  private val MARGEN_DEL_DIBUJO = 26f
  /**
   * Start time of the chewing animation; mostrarLaCara waits until MASTICAR_MS after it before
   * showing the face.
   */
  private var masticandoDesde = 0L

  /**
   * Closes a scene that no update ever closed with an empty list; aplicarVisita reschedules it on
   * every update, so it only fires when updates stop.
   */
  private val vencimientoDeVisita =
    Runnable {
      Log.w(TAG, "La visita venció sin que nadie la cerrara: la escena se cierra sola.")
      cerrarVisita()
    }

  /**
   * Closes the menu after MENU_SE_CIERRA_SOLO_MS without changes; opening it and each level change
   * reschedule this.
   */
  private val cierreDeSeguridad =
    Runnable {
      if (menuView != null) {
        Log.i(TAG, "El menú quedó abierto sin que nadie lo tocara: lo cierro.")
        cerrarMenu()
      }
    }

  /**
   * Lazy, so the voice and touch helpers are built on first use.
   */
  private val voz by lazy { VozDeLaMascota(this) }
  private val tacto by lazy { TactoDeLaMascota(this) }
  /**
   * Last time the pet was touched; TamanoDiscreto works out the discreet scale from the time
   * since.
   */
  private var ultimaAtencion = 0L

  /**
   * Start of the opening animation; animarApertura derives openness from the time since.
   */
  private var menuOpenedAt = 0L

  /**
   * Period in ms between checks of the touch-window watcher.
   */
  private val PASO_DEL_VIGILANTE = 300L

  // Cierra las ventanitas de agarre si la escena dejó de dibujarlas, para que no se queden tragando toques.
  private val vigilanteDeAgarres =
    object : Runnable {
      override fun run() {
        // With no touch windows left the watcher stops and does not reschedule.
        if (agarres.isEmpty() && ventanaDeLaPostal == null) return
        // Decides from the time since the scene last reported drawing visitors or the postcard,
        // and from whether a scene window exists.
        if (AgarresHuerfanos.hayQueCerrarlas(
            SystemClock.uptimeMillis(),
            ultimoDibujoDeLaEscena,
            visitView != null,
          )
        ) {
          Log.i(
            TAG,
            "Ventanitas huérfanas: la escena dejó de dibujar, se cierran " +
              "${agarres.size + (if (ventanaDeLaPostal == null) 0 else 1)} para no comerse los toques",
          )
          // Removing them also removes this watcher's callbacks, so it stays off until a new touch
          // window opens.
          quitarTodosLosAgarres()
          return
        }
        // Reschedules itself only while the windows are still in use.
        mainHandler.postDelayed(this, PASO_DEL_VIGILANTE)
      }
    }

  /**
   * Moves the pet window toward the discreet size, one step every 80 ms while TamanoDiscreto says
   * the scale is still changing.
   */
  private val pasoDelTamano =
    object : Runnable {
      override fun run() {
        // Removes any pending copy first, so calling run directly from leEstanPrestandoAtencion
        // does not start a second chain.
        mainHandler.removeCallbacks(this)
        aplicarTamanoDiscreto()
        // Stops rescheduling once the scale has settled; the next touch starts the chain again.
        if (TamanoDiscreto.estaEnMovimiento(
            SystemClock.uptimeMillis(),
            ultimaAtencion,
          )
        ) {
          mainHandler.postDelayed(this, 80L)
        }
      }
    }

  /**
   * Finger offset of the postcard: x from the scene's horizontal center, y from anclaDeLaPostal;
   * reset to zero on each release.
   */
  private var corrimientoDeLaPostal: Pair<Float, Float> = 0f to 0f
  /**
   * Uptime at which the current excursion began; 0 means the pet is at home, which estaDePaseo
   * reads.
   */
  private var revoleadaEn = 0L
  /**
   * Ms from the throw until the pet left the screen; 0 until then, and the excursion step passes
   * Long.MAX_VALUE to Excursion.fase while it is 0.
   */
  private var vueloMs = 0L
  /**
   * Flight state with position in pet sizes, not pixels; null outside a flight.
   */
  private var vuelo: Vuelo? = null
  private var ultimoPasoDelVuelo = 0L
  /**
   * Home position restored after an excursion: the window position when the drag that ended in the
   * throw began.
   */
  private var casaX = 0
  private var casaY = 0
  /**
   * Pet y from before the keyboard pushed it up; null when the keyboard has not moved it.
   */
  private var yAntesDelTeclado: Int? = null
  /**
   * Screen point the food flies to, set when the menu opens.
   */
  private var bocaX = 0f
  private var bocaY = 0f
  /**
   * Menu item index whose group is waiting to open; -1 when none is pending.
   */
  private var apuntando = -1
  private var abrirGrupoRunnable: Runnable? = null
  /**
   * True while a finger holds the hostess, in its own window or through its touch window; it
   * blocks scene-driven resizing and following.
   */
  private var arrastrandoAnfitriona = false

  /**
   * Hidden by ocultarTodo; Escondite.visibilidad combines it with what the scene asks for each
   * window.
   */
  private var escondida = false
  /**
   * Until this uptime, visit lists that are not simulated are ignored.
   */
  private var simulacionHasta = 0L
  private var ultimoAcomodo = 0L
  /**
   * Pet window position when a drag began; drags are applied as offsets from it and an undone drag
   * returns to it.
   */
  private var dragOriginX = 0
  private var dragOriginY = 0
  /**
   * Checked at the top of syncRunnable, so a run already posted exits without fetching once
   * stopSync clears it.
   */
  @Volatile private var syncEnabled = false
  private var pantallaApagada = false
  /**
   * Layout of the pet's window; the same object is changed in place and passed to safeUpdate, and
   * it is null whenever the pet window is not attached.
   */
  internal var params: WindowManager.LayoutParams? = null
  /**
   * Uptime of the last scene frame that reported visitors or the postcard; the touch-window
   * watcher reads it.
   */
  private var ultimoDibujoDeLaEscena = 0L
  /**
   * Memory that MiraLaPantalla uses to decide whether the pet looks at the screen.
   */
  private var mirada: MiraLaPantalla.Memoria = MiraLaPantalla.Memoria()

  /**
   * Polls audio every CADA_CUANTO_SE_REVISA_EL_AUDIO_MS while the screen is on.
   */
  private val latidoDeLaMirada =
    object : Runnable {
      override fun run() {
        revisarSiHayAlgoSonando()
        mainHandler.postDelayed(this, CADA_CUANTO_SE_REVISA_EL_AUDIO_MS)
      }
    }

  private fun empezarAMirar() {
    // Removes first so repeated starts, from onCreate and every screen-on, keep a single polling
    // chain.
    mainHandler.removeCallbacks(latidoDeLaMirada)
    mainHandler.post(latidoDeLaMirada)
  }

  private fun pararDeMirar() {
    mainHandler.removeCallbacks(latidoDeLaMirada)
    // One last check after polling stops, with pantallaApagada already true, so the look can
    // change at once.
    revisarSiHayAlgoSonando()
  }

  private fun revisarSiHayAlgoSonando() {
    // Any failure while reading the audio manager counts as nothing playing.
    val sonando =
      runCatching {
          val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
          audio.isMusicActive
        }
        .getOrDefault(false)
    val antes = mirada.mirando
    // Passes whether the screen is on; elapsedRealtime keeps counting in deep sleep, unlike the
    // uptime clock used elsewhere in the service.
    mirada = MiraLaPantalla.siguiente(mirada, sonando, !pantallaApagada, SystemClock.elapsedRealtime())
    // The state is applied again only on a change, so a steady answer causes no redraw.
    if (mirada.mirando != antes) {
      Log.i(TAG, "mirar la pantalla: ${mirada.mirando}")
      val actual = OverlayBus.lastState
      if (actual != null) {
        aplicar(actual.copy(mirandoLaPantalla = mirada.mirando))
      }
    }
  }

  private val PAUSA_ENTRE_TRATOS = 3_000L

  /**
   * Registered in onCreate: screen-off pauses drawing, sync and audio polling, and screen-on
   * resumes them with an immediate sync.
   */
  private val screenReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(
        context: Context,
        intent: Intent?,
      ) {
        when (intent?.action) {
          Intent.ACTION_SCREEN_OFF -> {
            pantallaApagada = true
            petView?.setPaused(true)
            stopSync()
            pararDeMirar()
          }
          Intent.ACTION_SCREEN_ON -> {
            pantallaApagada = false
            petView?.setPaused(false)
            startSync(immediate = true)
            empezarAMirar()
          }
        }
      }
    }

  private val syncRunnable =
    object : Runnable {
      override fun run() {
        if (!syncEnabled) return
        // Checked each round, so a revoked overlay permission ends the service at the next sync.
        if (!Settings.canDrawOverlays(this@PetOverlayService)) {
          Log.i(TAG, "Me sacaron el permiso de superposición: me voy.")
          stopSelfCleanly()
          return
        }
        // Without a saved config the chain ends here and is not rescheduled.
        val config = PetSyncConfig.load(this@PetOverlayService) ?: return
        // Read on the main thread and handed to the worker, so the fetch works from the state
        // shown at this moment.
        val actual = OverlayBus.lastState
        syncExecutor.execute { sincronizar(config, actual) }
        // Next round after intervalMinutes, e.g. 15 minutes is 900,000 ms; it is scheduled whether
        // or not the fetch has finished.
        mainHandler.postDelayed(this, config.intervalMinutes * 60_000L)
      }
    }

  /**
   * Runs on syncExecutor. A rejected session gets one renewal and retry; other failures are
   * dropped until the next round.
   */
  private fun sincronizar(
    config: PetSyncConfig,
    current: PetVisualState,
  ) {
    val result = PetStateFetcher.fetch(config, current)
    when (result) {
      is PetStateFetcher.Result.Ok -> aplicar(result.state)
      PetStateFetcher.Result.Unauthorized -> renovarYReintentar(config, current)
      is PetStateFetcher.Result.Failed -> Unit
    }
  }

  private fun renovarYReintentar(
    config: PetSyncConfig,
    current: PetVisualState,
  ) {
    // A null renewal has already stopped syncing, so nothing is retried.
    val sesionNueva = renovarSesion(config) ?: return
    val result = PetStateFetcher.fetch(sesionNueva, current)
    when (result) {
      is PetStateFetcher.Result.Ok -> aplicar(result.state)
      else -> Log.w(TAG, "El estado siguió fallando con la sesión renovada.")
    }
  }

  /**
   * Runs on syncExecutor. Renews and saves the session, or stops syncing and returns null.
   */
  private fun renovarSesion(config: PetSyncConfig): PetSyncConfig? {
    val renovado = PetStateFetcher.renew(config)
    if (renovado == null) {
      Log.w(TAG, "No se pudo renovar la sesión; se detiene la sincronización.")
      // Posted because this runs on the executor while the sync runnable lives on the main
      // handler.
      mainHandler.post { stopSync() }
      return null
    }
    // Saved before the retry so later PetSyncConfig.load calls get the new tokens.
    PetSyncConfig.saveTokens(this, renovado.accessToken, renovado.refreshToken)
    return config.copy(token = renovado.accessToken, refreshToken = renovado.refreshToken)
  }

  /**
   * Runs on syncExecutor. Sends [pedido] and, if the session had expired, renews it and sends it
   * once more.
   */
  private inline fun conSesionRenovada(
    config: PetSyncConfig,
    pedido: (PetSyncConfig) -> PetStateFetcher.Result,
  ): PetStateFetcher.Result {
    val result = pedido(config)
    if (result != PetStateFetcher.Result.Unauthorized) return result
    // If renewal fails the first Unauthorized is returned, and callers handle it like any rejected
    // call.
    return renovarSesion(config)?.let { pedido(it) } ?: result
  }

  /**
   * Callable from the executor: everything happens in a block posted to the main thread. The
   * service's own mirada overwrites the fetched flag, and the result becomes OverlayBus.lastState
   * before the pet and scene draw it.
   */
  private fun aplicar(state: PetVisualState) {
    mainHandler.post {
      val conMirada = state.copy(mirandoLaPantalla = mirada.mirando)
      OverlayBus.lastState = conMirada
      petView?.visualState = conMirada
      aplicarVisita(conMirada.visits)
    }
  }

  private fun aplicarVisita(
    visits: List<PetVisit>,
    esSimulada: Boolean = false,
  ) {
    // While a simulation runs, only simulated lists get through; sync results are dropped until
    // simulacionHasta.
    val hayDemo = SystemClock.uptimeMillis() < simulacionHasta
    if (!esSimulada && hayDemo) {
      Log.i(TAG, "sync ignorado: hay una simulación en curso")
      return
    }
    Log.i(
      TAG,
      "visitas recibidas: ${visits.size} " +
        visits.joinToString { "${it.otherName}/${it.kind}/en${it.secondsUntilStart}/le${it.secondsLeft}" },
    )
    // An empty list ends the scene, its touch windows and its timeout.
    if (visits.isEmpty()) {
      cerrarVisita()
      return
    }
    // Asks EscenaSobreLaApp with the app in front, whether this is a simulation and whether
    // another app is on top; a no closes the scene.
    if (!EscenaSobreLaApp.seDibuja(
        OverlayBus.appAlFrente,
        esSimulada,
        QuienEstaAdelante.sobreOtraApp(this),
      )
    ) {
      Log.i(TAG, "escena no dibujada: hay algo adelante que no conviene tapar")
      cerrarVisita()
      return
    }
    // A visit by someone else shortens a running excursion so the pet heads home.
    if (estaDePaseo && visits.any { !it.iAmThere }) volverYa()

    // Reuses the open scene; if adding a new scene window fails, nothing else is set up.
    val ventana = this.visitView ?: abrirVisita() ?: return

    mainHandler.removeCallbacks(vencimientoDeVisita)
    // Timeout from the smallest secondsLeft and the overlay speed, restarted on every update.
    mainHandler.postDelayed(
      vencimientoDeVisita,
      VisitaVencimiento.plazoMs(segundosRestantes(visits), OverlayBus.velocidad),
    )

    val mascota = petView
    if (mascota != null) {
      // Gives the scene the pet's current screen center and width as the hostess start point.
      val ubicacion = IntArray(2)
      mascota.getLocationOnScreen(ubicacion)
      ventana.hostX = ubicacion[0] + mascota.width / 2f
      ventana.hostY = ubicacion[1] + mascota.height / 2f
      ventana.tamañoNatural = mascota.width
    }

    ventana.setHostState(OverlayBus.lastState)
    ventana.setVisits(visits)
    ventana.secondsLeft = segundosRestantes(visits)

    // True when one of the visits has the owner's own pet present; then the pet is told it has no
    // visitors.
    val miVisitaPropia = visits.any { v -> v.iAmThere }

    // Callbacks are set again on every update; each assignment replaces the previous one.
    ventana.reaccionDeLaAnfitriona = { petView?.reaccionEnCurso() }
    ventana.onGritoDeGol = { capa ->
      voz.decir(Intencion.Alegria, capa, false, true)
    }
    ventana.onGritoDePelea = { intencion, capa, urgencia ->
      voz.decir(intencion, capa, false, true, urgencia = urgencia)
    }
    ventana.onVisitanteExpulsado = { id -> quitarAgarre(id) }
    // During an excursion the scene may not hide or show the pet; the excursion step controls it.
    ventana.onAnfitrionaVisible = { donde ->
      if (!estaDePaseo) {
        petView?.laDibujaLaEscena = false
        when (donde) {
          EscenaAnfitriona.Ausente -> {
            petView?.cuadroDeLaEscena = null
            // Ausente hides the pet window because the scene does not draw the hostess.
            verLaMascota(View.INVISIBLE)
          }
          EscenaAnfitriona.EnLaEscena -> verLaMascota(View.VISIBLE)
          // EnSuVentana restores the natural size and clears scene offsets so the pet draws
          // normally in its window.
          EscenaAnfitriona.EnSuVentana -> {
            verLaMascota(View.VISIBLE)
            petView?.cuadroDeLaEscena = null
            petView?.desfaseEnLaEscena = 0f to 0f
            devolverTamañoNatural()
          }
        }
      }
    }
    ventana.onCuadroDeLaAnfitriona = { cuadro, miraALaDerecha, centroX, centroY, tamaño ->
      petView?.miraALaDerechaEnLaEscena = miraALaDerecha
      petView?.cuadroDeLaEscena = cuadro
      ajustarTamañoDeLaMascota(tamaño, centroX, centroY)
    }
    // Each hostess frame moves the pet window to follow the drawn hostess.
    ventana.onAnfitrionaDibujada = { centroX, centroY -> seguirConLaVentana(centroX, centroY) }
    ventana.onVisitantesDibujados = { centros ->
      ultimoDibujoDeLaEscena = SystemClock.uptimeMillis()
      acomodarAgarres(centros)
    }
    // A visitor thrown out loses its touch window at once.
    ventana.onVisitanteLanzado = { id -> quitarAgarre(id) }
    ventana.onPostalDibujada = { centro ->
      ultimoDibujoDeLaEscena = SystemClock.uptimeMillis()
      acomodarLaPostal(centro)
    }
    mascota?.conVisitas = !miVisitaPropia
    ventana.onPhaseChanged = null
  }

  /**
   * MAX_VALUE for an empty list; aplicarVisita returns on an empty list before any call here.
   */
  private fun segundosRestantes(visits: List<PetVisit>): Float = visits.minOfOrNull { it.secondsLeft } ?: Float.MAX_VALUE

  private fun acomodarAgarres(
    centros: List<Triple<String, Float, Float>>,
    soloEstos: Boolean = true,
  ) {
    val utiles = centros.map { it.first }.toSet()
    // Removes windows for ids no longer reported, always keeping the hostess.
    if (soloEstos) {
      for (id in agarres.keys.filter { it !in utiles && it != ANFITRIONA }) quitarAgarre(id)
    }

    val ahora = SystemClock.uptimeMillis()
    // Moves of existing windows happen at most once per PAUSA_ENTRE_ACOMODOS; a call inside that
    // gap skips moves but still opens windows for new ids.
    val saltame = ahora - ultimoAcomodo < PAUSA_ENTRE_ACOMODOS
    if (!saltame) ultimoAcomodo = ahora

    // Falls back to 99 dp in px while the pet view has no width yet.
    val ladoMascota = petView?.width?.takeIf { it > 0 } ?: (PET_SIZE_DP * resources.displayMetrics.density).toInt()
    val lado = (ladoMascota * LADO_DEL_AGARRE).toInt()
    for ((id, x, y) in centros) {
      // Center to top-left corner: center (500, 800) with a 138 px side gives (431, 731).
      val ventanaX = (x - lado / 2f).toInt()
      val ventanaY = (y - lado / 2f).toInt()
      val existente = agarres[id]
      if (existente != null) {
        if (saltame) continue
        // The stored position is updated before the layout check, so it stays current even when
        // the window does not move.
        existente.ventanaX = ventanaX.toFloat()
        existente.ventanaY = ventanaY.toFloat()
        val lp = existente.layoutParams as? WindowManager.LayoutParams ?: continue
        // Identical positions skip the window update.
        if (lp.x == ventanaX && lp.y == ventanaY) continue
        lp.x = ventanaX
        lp.y = ventanaY
        try {
          windowManager.updateViewLayout(existente, lp)
        } catch (e: Exception) {
          Log.w(TAG, "No se pudo mover el agarre de $id", e)
        }
        continue
      }

      // Drags, releases and taps are routed by id: the hostess moves the pet window, any other id
      // moves the visitor in the scene.
      val remoto =
        AgarreDeVisitante(
          this,
          id,
          lado.toFloat(),
          { quien, xEnCasa, yEnCasa ->
            if (quien == ANFITRIONA) {
              arrastrarAnfitriona(xEnCasa, yEnCasa)
            } else {
              visitView?.agarrarVisitante(quien, xEnCasa, yEnCasa)
            }
          },
          { quien, vx, vy ->
            if (quien == ANFITRIONA) {
              soltarAnfitriona()
            } else {
              visitView?.soltarVisitante(quien, vx, vy)
            }
          },
          { quien ->
            if (quien == ANFITRIONA) {
              petView?.reaccionarAToqueExterno()
              OverlayBus.notifyTapped()
            }
          },
        )
      remoto.ventanaX = ventanaX.toFloat()
      remoto.ventanaY = ventanaY.toFloat()

      val lp = parametrosDeAgarre(lado, lado, ventanaX, ventanaY)
      try {
        windowManager.addView(remoto, lp)
        // New windows take the hidden state at birth, so they stay hidden while ocultarTodo is in
        // force.
        naceEscondida(remoto)
        // Stored and watched only once attached; a failed addView leaves no entry, so the next
        // frame tries again.
        agarres[id] = remoto
        vigilarAgarres()
      } catch (e: Exception) {
        Log.w(TAG, "No se pudo abrir el agarre de $id", e)
      }
    }
  }

  /** A touch window of that size at (x, y) on screen, over other apps and never focused. */
  private fun parametrosDeAgarre(
    ancho: Int,
    alto: Int,
    x: Int,
    y: Int,
  ) = WindowManager.LayoutParams(
    ancho,
    alto,
    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
      WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
    PixelFormat.TRANSLUCENT,
  ).apply {
    // Top-start gravity makes x and y plain offsets from the screen's top-left corner.
    gravity = Gravity.TOP or Gravity.START
    this.x = x
    this.y = y
  }

  private fun quitarAgarre(id: String) {
    // Removed from the map before removeView, so even a failed removal forgets the window.
    val remoto = agarres.remove(id) ?: return
    try {
      windowManager.removeView(remoto)
    } catch (e: Exception) {
      Log.w(TAG, "El agarre de $id ya no estaba adjunto", e)
    }
  }

  private fun quitarTodosLosAgarres() {
    for (id in agarres.keys.toList()) quitarAgarre(id)
    quitarLaPostal()
    // With no windows left the watcher has nothing to check.
    mainHandler.removeCallbacks(vigilanteDeAgarres)
  }

  /**
   * Keeps the postcard's touch window over the drawn postcard, opening it on the first frame that
   * reports one. An empty rect means no postcard is drawn, so the window goes.
   */
  private fun acomodarLaPostal(donde: RectF) {
    if (donde.isEmpty) {
      quitarLaPostal()
      return
    }
    // Rect edges truncated to whole pixels for the window layout.
    val x = donde.left.toInt()
    val y = donde.top.toInt()
    val ancho = donde.width().toInt()
    val alto = donde.height().toInt()
    val existente = ventanaDeLaPostal
    if (existente != null) {
      existente.ventanaX = x.toFloat()
      existente.ventanaY = y.toFloat()
      val lp = existente.layoutParams as? WindowManager.LayoutParams ?: return
      // Unchanged position and size skip the window update.
      if (lp.x == x && lp.y == y && lp.width == ancho && lp.height == alto) return
      lp.x = x
      lp.y = y
      lp.width = ancho
      lp.height = alto
      try {
        windowManager.updateViewLayout(existente, lp)
      } catch (e: Exception) {
        Log.w(TAG, "No se pudo mover la viñeta", e)
      }
      return
    }

    // The drag reports the finger in screen coordinates and the release its speed in postcard
    // widths per second.
    val postal =
      AgarreDeVisitante(
        this,
        POSTAL,
        donde.width(),
        { _, dedoX, dedoY -> moverLaPostal(dedoX, dedoY) },
        { _, vx, vy -> soltarLaPostal(vx, vy) },
        { tocarLaPostal() },
      )
    postal.ventanaX = x.toFloat()
    postal.ventanaY = y.toFloat()
    val lp = parametrosDeAgarre(ancho, alto, x, y)
    try {
      windowManager.addView(postal, lp)
      // Takes the hidden state at birth like the other touch windows.
      naceEscondida(postal)
      ventanaDeLaPostal = postal
      vigilarAgarres()
    } catch (e: Exception) {
      Log.w(TAG, "No se pudo abrir la ventana de la viñeta", e)
    }
  }

  private fun moverLaPostal(
    x: Float,
    y: Float,
  ) {
    val escena = visitView ?: return
    // Example: in a scene 1080 px wide, a finger at x 700 gives a horizontal offset of 160.
    corrimientoDeLaPostal = (x - escena.width / 2f) to (y - anclaDeLaPostal(escena))
    escena.moverPostal(corrimientoDeLaPostal.first, corrimientoDeLaPostal.second)
  }

  private fun soltarLaPostal(
    vx: Float,
    vy: Float,
  ) {
    val (dx, dy) = corrimientoDeLaPostal
    // Removed when dragged farther than half its window width or released faster than
    // VELOCIDAD_PARA_SACAR_LA_POSTAL; a 300 px window with offsets 120 and 100 gives 156 > 150, so
    // it goes.
    val lejos = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() > distanciaParaSacarLaPostal()
    val franco = Math.hypot(vx.toDouble(), vy.toDouble()).toFloat() > VELOCIDAD_PARA_SACAR_LA_POSTAL
    // Reset before the branch so the next drag starts from the anchor.
    corrimientoDeLaPostal = 0f to 0f
    if (!lejos && !franco) {
      // A short slow release sends the postcard back to its place.
      visitView?.devolverPostal()
    } else {
      Log.i(TAG, "el dueño sacó la viñeta (lejos=$lejos franco=$franco)")
      visitView?.descartarPostal()
      quitarLaPostal()
    }
  }

  private fun tocarLaPostal() {
    Log.i(TAG, "el dueño tocó la viñeta: se va")
    visitView?.descartarPostal()
    quitarLaPostal()
  }

  private fun quitarLaPostal() {
    // Cleared before removeView so a failed removal still forgets the window.
    val ventana = ventanaDeLaPostal ?: return
    ventanaDeLaPostal = null
    try {
      windowManager.removeView(ventana)
    } catch (e: Exception) {
      Log.w(TAG, "La viñeta ya no estaba adjunta", e)
    }
  }

  /**
   * Half the postcard window's width, or half the full pet size when no window exists.
   */
  private fun distanciaParaSacarLaPostal(): Float = (ventanaDeLaPostal?.width ?: tamañoPlenoPx()) * 0.5f

  /**
   * Anchor height in the scene: the scene's height times the view's ALTURA_DE_LA_POSTAL fraction.
   */
  private fun anclaDeLaPostal(v: PetVisitView): Float = v.height * v.ALTURA_DE_LA_POSTAL

  private fun vigilarAgarres() {
    // Restarts the watcher's period from now.
    mainHandler.removeCallbacks(vigilanteDeAgarres)
    mainHandler.postDelayed(vigilanteDeAgarres, PASO_DEL_VIGILANTE)
  }

  /**
   * Natural size includes the discreet scale; tamañoPlenoPx below does not.
   */
  private fun tamañoNaturalPx(): Int = (PET_SIZE_DP * resources.displayMetrics.density * escalaDiscreta()).toInt()

  private fun tamañoPlenoPx(): Int = (PET_SIZE_DP * resources.displayMetrics.density).toInt()

  private fun escalaDiscreta(): Float =
    TamanoDiscreto.escala(SystemClock.uptimeMillis(), ultimaAtencion)

  private fun acomodarPorElTeclado(topeDelTeclado: Int?) {
    // Keyboard top null means it closed: the pet goes back from the saved y through
    // NoTaparElTeclado.
    val lp = params ?: return
    val mascota = petView ?: return
    // Needs a measured height to know where the pet's bottom is.
    if (mascota.height <= 0) return
    if (topeDelTeclado == null) {
      val origen = yAntesDelTeclado ?: return
      yAntesDelTeclado = null
      lp.y = NoTaparElTeclado.yAlVolver(origen, lp.y, mascota.height, screenHeight())
      safeUpdate(lp)
      return
    }
    // 8 dp margin above the keyboard, e.g. 21 px at density 2.625.
    val margen = (8 * resources.displayMetrics.density).toInt()
    val nuevo = NoTaparElTeclado.yQueNoTapa(lp.y, mascota.height, topeDelTeclado, margen)
    if (nuevo != lp.y) {
      // Only the first y is saved, so several pushes still return to where the pet was before the
      // keyboard.
      if (yAntesDelTeclado == null) yAntesDelTeclado = lp.y
      Log.i(TAG, "Apareció el teclado: la mascota se corre de ${lp.y} a $nuevo")
      lp.y = nuevo
      safeUpdate(lp)
    }
  }

  /**
   * The IME insets of the pet's window tell how much of it the keyboard covers, which gives the
   * keyboard's top on screen. Android 11 and later report the keyboard to overlay windows.
   */
  private fun mirarElTeclado(insets: WindowInsets) {
    // Below Android 11 the keyboard is not read at all.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    if (!insets.isVisible(WindowInsets.Type.ime())) {
      acomodarPorElTeclado(null)
      return
    }
    val lp = params ?: return
    val mascota = petView ?: return
    val tapado = insets.getInsets(WindowInsets.Type.ime()).bottom
    // Nothing covered: the pet is already above the keyboard.
    if (tapado <= 0) return
    // Keyboard top is the window's bottom minus the covered part: y 1500, height 260 and 100
    // covered give 1660.
    acomodarPorElTeclado(lp.y + mascota.height - tapado)
  }

  private fun leEstanPrestandoAtencion() {
    // Resets the discreet timer and runs the size step now rather than after a delay.
    ultimaAtencion = SystemClock.uptimeMillis()
    Log.i(TAG, "La están tocando: vuelve a su tamaño entero")
    pasoDelTamano.run()
  }

  private fun aplicarTamanoDiscreto() {
    // The scene and the excursion control the window size while they run.
    if (visitView != null || estaDePaseo) return
    val lp = params ?: return
    val objetivo = tamañoNaturalPx()
    // Differences under 3 px are ignored so rounding does not cause endless updates.
    if (Math.abs(lp.width - objetivo) < 3) return
    // Keeps the center: 260 px at x 100 has center 230, so a 200 px target gives x 130.
    val centroX = lp.x + lp.width / 2f
    val centroY = lp.y + lp.height / 2f
    lp.width = objetivo
    lp.height = objetivo
    lp.x = (centroX - objetivo / 2f).toInt()
    lp.y = (centroY - objetivo / 2f).toInt()
    safeUpdate(lp)
  }

  private fun ajustarTamañoDeLaMascota(
    tamañoEnPantalla: Float,
    centroX: Float,
    centroY: Float,
  ) {
    if (arrastrandoAnfitriona || estaDePaseo) return
    val lp = params ?: return
    val mascota = petView ?: return
    // Clamped between a third of the natural size and the natural size.
    val tamaño = tamañoEnPantalla.toInt().coerceIn(tamañoNaturalPx() / 3, tamañoNaturalPx())
    // Late when the size is off by 4 px or more, or the view is not measured yet.
    val lleganTarde = Math.abs(lp.width - tamaño) >= 4 || mascota.width <= 0
    val seCorrioMucho =
      Math.abs(centroX - (lp.x + lp.width / 2f)) > MARGEN_DEL_DIBUJO ||
        Math.abs(centroY - (lp.y + lp.height / 2f)) > MARGEN_DEL_DIBUJO
    // Within tolerance the window stays put and the drawing is shifted by the offset instead.
    if (!lleganTarde && !seCorrioMucho) {
      mascota.desfaseEnLaEscena = centroX - (lp.x + lp.width / 2f) to centroY - (lp.y + lp.height / 2f)
      return
    }
    lp.width = tamaño
    lp.height = tamaño
    lp.x = (centroX - tamaño / 2f).toInt()
    lp.y = (centroY - tamaño / 2f).toInt()
    safeUpdate(lp)
    // After the window moves onto the center, no drawing offset is left.
    mascota.desfaseEnLaEscena = 0f to 0f
  }

  /**
   * Resizes around the current center, like aplicarTamanoDiscreto.
   */
  private fun devolverTamañoNatural() {
    val lp = params ?: return
    val natural = tamañoNaturalPx()
    if (lp.width == natural) return
    val centroX = lp.x + lp.width / 2f
    val centroY = lp.y + lp.height / 2f
    lp.width = natural
    lp.height = natural
    lp.x = (centroX - natural / 2f).toInt()
    lp.y = (centroY - natural / 2f).toInt()
    safeUpdate(lp)
  }

  private fun seguirConLaVentana(
    centroX: Float,
    centroY: Float,
  ) {
    if (arrastrandoAnfitriona || estaDePaseo) return
    // The hostess touch window goes whenever the scene draws the hostess for the pet window and no
    // drag or excursion is running.
    quitarAgarre(ANFITRIONA)
    val lp = params ?: return
    val mascota = petView ?: return
    val anchoMascota = mascota.width
    if (anchoMascota <= 0) return
    val ventanaX = (centroX - anchoMascota / 2f).toInt()
    val ventanaY = (centroY - mascota.height / 2f).toInt()
    // Moves only when off by a quarter of the pet's size or more: 65 px for a 260 px pet.
    if (Math.abs(lp.x - ventanaX) < anchoMascota / 4 && Math.abs(lp.y - ventanaY) < mascota.height / 4) return
    lp.x = ventanaX
    lp.y = ventanaY
    safeUpdate(lp)
  }

  private fun arrastrarAnfitriona(
    centroX: Float,
    centroY: Float,
  ) {
    // Set before the guards, so the scene stops steering the pet even if the window is missing.
    arrastrandoAnfitriona = true
    visitView?.moverAnfitriona(centroX, centroY)
    val lp = params ?: return
    val mascota = petView ?: return
    val ventanaX = (centroX - mascota.width / 2f).toInt()
    val ventanaY = (centroY - mascota.height / 2f).toInt()
    // Half the pet may leave the screen on each side.
    lp.x = ventanaX.coerceIn(-mascota.width / 2, screenWidth() - mascota.width / 2)
    lp.y = ventanaY.coerceIn(-mascota.height / 2, screenHeight() - mascota.height / 2)
    safeUpdate(lp)
  }

  private fun soltarAnfitriona() {
    arrastrandoAnfitriona = false
    // Saves the final spot; scene-driven moves resume now that the flag is cleared.
    persistPosition()
  }

  /**
   * True from a throw until the excursion's EnCasa step.
   */
  val estaDePaseo: Boolean get() = revoleadaEn != 0L

  // Corre el reloj de la excursión hacia atrás para que pase directo a la vuelta a casa.
  private fun volverYa() {
    if (revoleadaEn == 0L) return
    // Uses the recorded flight time, or Excursion.DESPEGUE_MS when the pet had not left the screen
    // yet.
    val lanzamientoMs = vueloMs.takeIf { it > 0L } ?: Excursion.DESPEGUE_MS
    // Places the start so the elapsed time now equals Excursion.AFUERA_MS plus the launch time.
    revoleadaEn = SystemClock.uptimeMillis() - (Excursion.AFUERA_MS + lanzamientoMs)
    vueloMs = lanzamientoMs
    Log.i(TAG, "Llegó visita: la traigo de vuelta.")
  }

  private fun revolear(
    velocidadX: Float,
    velocidadY: Float,
  ) {
    val lp = params ?: return
    val mascota = petView ?: return
    // A throw during an excursion is ignored.
    if (revoleadaEn != 0L) return
    // Home is where the drag that ended in the throw began.
    casaX = dragOriginX
    casaY = dragOriginY
    arrastrandoAnfitriona = false
    revoleadaEn = SystemClock.uptimeMillis()
    ultimoPasoDelVuelo = revoleadaEn
    vueloMs = 0L
    // Flight position in pet sizes: x 400 with a 200 px pet gives (400 + 100) / 200 = 2.5.
    val tamaño = (mascota.width.takeIf { it > 0 } ?: tamañoNaturalPx()).toFloat()
    vuelo =
      Vuelo(
        (lp.x + tamaño / 2f) / tamaño,
        (lp.y + tamaño / 2f) / tamaño,
        velocidadX,
        velocidadY,
        0f,
      )
    Log.i(TAG, "La mandaron a dar una vuelta: vuelve en 60s")

    mainHandler.removeCallbacks(pasoDeLaExcursion)
    // Removed before posting so only one excursion chain runs.
    mainHandler.post(pasoDeLaExcursion)
  }

  private val pasoDeLaExcursion =
    object : Runnable {
      override fun run() {
        val lp = params ?: return
        val mascota = petView ?: return
        if (revoleadaEn == 0L) return

        val ahora = SystemClock.uptimeMillis()
        val t = ahora - revoleadaEn
        val tamaño = (mascota.width.takeIf { it > 0 } ?: tamañoNaturalPx()).toFloat()
        // Until the pet leaves the screen, Long.MAX_VALUE stands for an unknown launch length.
        val lanzamiento = vueloMs.takeIf { it > 0L } ?: Long.MAX_VALUE

        when (Excursion.fase(t, lanzamiento, OverlayBus.velocidad)) {
          Excursion.Fase.Despegue -> {
            mascota.llevaCapa = true
            mascota.giroDelVuelo = 0f
            mascota.despegue = Excursion.avanceDelDespegue(t, OverlayBus.velocidad)
            ultimoPasoDelVuelo = ahora
          }

          Excursion.Fase.Volando -> {
            mascota.despegue = 0f
            val estado = vuelo ?: return
            // Step time clamped to 0..100 ms, so a stalled frame advances the flight by at most
            // 0.1 s.
            val dt = (ahora - ultimoPasoDelVuelo).coerceIn(0L, 100L) / 1000f
            ultimoPasoDelVuelo = ahora
            val siguiente = Lanzamiento.paso(estado, dt)
            vuelo = siguiente
            mascota.giroDelVuelo = siguiente.giro
            mascota.llevaCapa = true

            // Back from pet sizes to the window's top-left pixel.
            lp.x = (siguiente.x * tamaño - tamaño / 2f).toInt()
            lp.y = (siguiente.y * tamaño - tamaño / 2f).toInt()
            safeUpdate(lp)

            // Screen size is given in pet sizes to match the flight position.
            val entroAlPortal =
              Lanzamiento.estaAfuera(
                siguiente.x,
                siguiente.y,
                screenWidth() / tamaño,
                screenHeight() / tamaño,
              )
            if (entroAlPortal) {
              // Records when the pet left the screen; later phases time the portal from it.
              vueloMs = t
              verLaMascota(View.INVISIBLE)
              mascota.llevaCapa = false
              mascota.giroDelVuelo = 0f
            }
          }

          Excursion.Fase.Afuera -> {
            verLaMascota(View.INVISIBLE)
          }

          Excursion.Fase.Portal,
          Excursion.Fase.Llegando,
          -> {
            // Puts the window at home, clamped on screen and at natural size, and shows the pet
            // coming out of the portal.
            val lado = tamañoNaturalPx()
            lp.x = casaX.coerceIn(0, (screenWidth() - lado).coerceAtLeast(0))
            lp.y = casaY.coerceIn(0, (screenHeight() - lado).coerceAtLeast(0))
            if (lp.width != tamañoNaturalPx()) devolverTamañoNatural()
            safeUpdate(lp)
            verLaMascota(View.VISIBLE)

            mascota.portal = Excursion.aperturaDelPortal(t, vueloMs, OverlayBus.velocidad)
            mascota.salidaDelPortal = Excursion.cuantoSalio(t, vueloMs, OverlayBus.velocidad)
          }

          Excursion.Fase.EnCasa -> {
            // Home: every flight effect is reset and the chain ends without rescheduling.
            revoleadaEn = 0L
            vuelo = null
            mascota.portal = 0f
            mascota.salidaDelPortal = 1f
            mascota.llevaCapa = false
            mascota.giroDelVuelo = 0f
            mascota.despegue = 0f
            traerlaSiQuedoAfuera()
            verLaMascota(View.VISIBLE)
            persistPosition()
            Log.i(TAG, "Volvió de la vuelta.")
            return
          }
        }

        // Frames every 33 ms with the screen on, every 300 ms with it off.
        val proximoLatido = if (pantallaApagada) 300L else 33L
        mainHandler.postDelayed(this, proximoLatido)
      }
    }

  private fun abrirVisita(): PetVisitView? {
    visitView?.let { return it }
    val escena = PetVisitView(this)
    val lp =
      WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        PixelFormat.TRANSLUCENT,
      )
    lp.gravity = Gravity.TOP or Gravity.START
    lp.alpha = OpacidadQueDejaTocar.ALPHA
    try {
      windowManager.addView(escena, lp)
      naceEscondida(escena)
    } catch (error: Exception) {
      Log.w(TAG, "No se pudo mostrar la visita", error)
      // Null makes aplicarVisita stop without setting up the scene.
      return null
    }
    visitView = escena
    return escena
  }

  private fun cerrarVisita() {
    // The timeout and touch windows go even when no scene is open.
    mainHandler.removeCallbacks(vencimientoDeVisita)
    quitarTodosLosAgarres()
    val escena = visitView ?: return
    // Cleared before removal, so a failed removeView still forgets the scene.
    visitView = null
    verLaMascota(View.VISIBLE)
    petView?.laDibujaLaEscena = false
    // Without visits she goes back to choosing on her own when the current animation ends.
    petView?.conVisitas = false
    try {
      windowManager.removeView(escena)
    } catch (error: Exception) {
      Log.w(TAG, "No se pudo cerrar la visita", error)
    }
  }

  private fun abrirMenu(
    bocaX: Float,
    bocaY: Float,
  ) {
    // Only one menu at a time; a second open request is ignored.
    if (menuView != null) return
    val menu = PetMenuView(this)
    menu.corazones = OverlayBus.lastState.corazones
    this.bocaX = bocaX
    // Food target sits above the given point by a fraction of the radius: 0.16 × 300 px = 48 px.
    this.bocaY = bocaY - menu.radiusPx * BOCA_SOBRE_EL_CENTRO
    // CentroDelMenu picks the center from the point, the radius and the screen size.
    val (centroX, centroY) = CentroDelMenu.donde(bocaX, bocaY, menu.radiusPx, screenWidth().toFloat(), screenHeight().toFloat())
    menu.centerX = centroX
    menu.centerY = centroY

    val lp =
      WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        PixelFormat.TRANSLUCENT,
      )
    lp.gravity = Gravity.TOP or Gravity.START
    lp.alpha = OpacidadQueDejaTocar.ALPHA

    try {
      windowManager.addView(menu, lp)
      naceEscondida(menu)
    } catch (error: Exception) {
      Log.w(TAG, "No se pudo abrir el menú", error)
      return
    }
    // Stored and timed only after the window is attached.
    menuView = menu
    menuOpenedAt = SystemClock.uptimeMillis()
    cancelarAperturaDeGrupo()
    animarApertura()
    programarCierreDeSeguridad()
  }

  private fun programarCierreDeSeguridad() {
    mainHandler.removeCallbacks(cierreDeSeguridad)
    mainHandler.postDelayed(cierreDeSeguridad, MENU_SE_CIERRA_SOLO_MS)
  }

  private fun animarApertura() {
    val menu = menuView ?: return
    val transcurrido = SystemClock.uptimeMillis() - menuOpenedAt
    // Openness from elapsed time: 70 ms of MENU_ANIM_MS 140 gives 0.5; frames repeat every 16 ms
    // until it reaches 1.
    menu.openness = (transcurrido / MENU_ANIM_MS.toFloat()).coerceIn(0f, 1f)
    if (menu.openness < 1f) {
      mainHandler.postDelayed({ animarApertura() }, 16L)
    }
  }

  private fun moverEnMenu(
    x: Float,
    y: Float,
  ) {
    val menu = menuView ?: return
    // Hit test in coordinates relative to the menu center.
    val index = PetMenu.hitTest(x - menu.centerX, y - menu.centerY, menu.radiusPx, menu.level)
    menu.highlight = index
    val item = if (index == PetMenu.NONE) null else PetMenu.itemsFor(menu.level)[index]
    // Moving off a group cancels any pending group opening.
    if (item == null || item.kind != PetMenuItem.Kind.Group) {
      cancelarAperturaDeGrupo()
      return
    }
    // Staying on the same group keeps its timer running.
    if (apuntando == index) return
    cancelarAperturaDeGrupo()
    apuntando = index
    // Hovering a group for ABRIR_GRUPO_MS opens its level and restarts the auto-close timer.
    val porAbrir =
      Runnable {
        val view = menuView ?: return@Runnable
        PetMenu.levelFor(item)?.let { view.level = it }
        apuntando = -1
        programarCierreDeSeguridad()
      }
    mainHandler.postDelayed(porAbrir, ABRIR_GRUPO_MS)
    abrirGrupoRunnable = porAbrir
  }

  private fun cancelarAperturaDeGrupo() {
    abrirGrupoRunnable?.let { mainHandler.removeCallbacks(it) }
    abrirGrupoRunnable = null
    apuntando = -1
  }

  private fun soltarEnMenu(
    x: Float,
    y: Float,
  ) {
    val menu = menuView
    // Without a menu the level falls back to Root and the hit test gives NONE.
    val nivel = menu?.level ?: PetMenuLevel.Root
    val index =
      menu?.let { PetMenu.hitTest(x - it.centerX, y - it.centerY, it.radiusPx, it.level) }
        ?: PetMenu.NONE
    val item = if (index == PetMenu.NONE) null else PetMenu.itemsFor(nivel)[index]

    // Releasing on a group opens its level and keeps the menu open.
    if (item != null && item.kind == PetMenuItem.Kind.Group) {
      cancelarAperturaDeGrupo()
      PetMenu.levelFor(item)?.let { menu?.level = it }
      petView?.hayMenuAbierto = true
      programarCierreDeSeguridad()
      return
    }

    // Food flies from its button to the mouth before the menu closes.
    if (item != null && item.kind == PetMenuItem.Kind.Food && menu != null) {
      lanzarElBocado(item, index, menu)
    }

    cerrarMenu()
    if (item != null) {
      // Chewing starts now so mostrarLaCara can wait for it to finish.
      masticandoDesde = SystemClock.uptimeMillis()
      petView?.playAnimation(reaccionDe(item), MASTICAR_MS)
      val actual = OverlayBus.lastState
      // Hearts are updated locally before the server answers.
      OverlayBus.lastState =
        actual.copy(
          corazones = PetMenu.corazonMasLleno(actual.corazones, item),
        )
      // The option is sent off the main thread; its result comes back through aplicar.
      syncExecutor.execute { ejecutarOpcion(item) }
    }
  }

  private fun lanzarElBocado(
    item: PetMenuItem,
    indice: Int,
    menu: PetMenuView,
  ) {
    // Start point is the item's position around the menu center.
    val (dx, dy) = PetMenu.positionOf(indice, menu.radiusPx, menu.level)
    val vuelo =
      VueloDeLaComidaView(
        this,
        item,
        menu.centerX + dx,
        menu.centerY + dy,
        bocaX,
        bocaY,
        BURBUJA_DP * resources.displayMetrics.density,
      )
    val lp =
      WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
          WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        PixelFormat.TRANSLUCENT,
      )
    lp.gravity = Gravity.TOP or Gravity.START
    lp.alpha = OpacidadQueDejaTocar.ALPHA
    // The flight window removes itself when it arrives.
    vuelo.alLlegar = {
      try {
        windowManager.removeView(vuelo)
      } catch (error: Exception) {
        Log.w(TAG, "No se pudo quitar el vuelo del bocado", error)
      }
    }
    try {
      windowManager.addView(vuelo, lp)
    } catch (error: Exception) {
      Log.w(TAG, "No se pudo dibujar el vuelo del bocado", error)
    }
  }

  private fun mostrarLaCara(bocado: PetStateFetcher.Bocado) {
    val gesto =
      when {
        bocado.leGusta -> PetAnimation.Praised
        bocado.loRechaza -> PetAnimation.Corrected
        else -> return
      }
    val duracion = if (bocado.seDescubrio) CARA_DESCUBRIMIENTO_MS else CARA_MS
    // Waits for chewing to end: started at 1000 and now 2000 gives 1200 ms, clamped to
    // 0..MASTICAR_MS.
    val esperar = (masticandoDesde + MASTICAR_MS) - SystemClock.uptimeMillis()
    mainHandler.postDelayed(
      { petView?.playAnimation(gesto, duracion) },
      esperar.coerceIn(0L, MASTICAR_MS),
    )
  }

  /**
   * Reaction chosen by item id; any id not listed plays Eating.
   */
  private fun reaccionDe(item: PetMenuItem): PetAnimation =
    when (item.id) {
      "praise" -> PetAnimation.Praised
      "pet" -> PetAnimation.BeingPetted
      "play" -> PetAnimation.Playing
      "correct" -> PetAnimation.Corrected
      else -> PetAnimation.Eating
    }

  private fun reaccionDeQueNoLlego(item: PetMenuItem): PetAnimation =
    if (item.kind == PetMenuItem.Kind.Food) {
      PetAnimation.RequestingFood
    } else {
      PetAnimation.RequestingAttention
    }

  private fun mostrarQueNoLlego(animacion: PetAnimation) {
    // Posted so the executor can call it.
    mainHandler.post {
      petView?.playAnimation(animacion, 1_800L)
    }
  }

  private fun cerrarMenu() {
    cancelarAperturaDeGrupo()
    // The auto-close timer is cancelled even when no menu is open.
    mainHandler.removeCallbacks(cierreDeSeguridad)
    petView?.hayMenuAbierto = false
    val menu = menuView ?: return
    menuView = null
    // The press that opened the menu ends without a drag once the menu closes.
    arrastrandoAnfitriona = false
    try {
      windowManager.removeView(menu)
    } catch (error: Exception) {
      Log.w(TAG, "No se pudo cerrar el menú", error)
    }
  }

  /**
   * Runs on syncExecutor. Every failure, including no session, shows the pet asking again.
   */
  private fun ejecutarOpcion(item: PetMenuItem) {
    val config = PetSyncConfig.load(this)
    if (config == null) {
      Log.w(TAG, "Sin sesión del overlay: la opción del menú no se pudo mandar")
      mostrarQueNoLlego(reaccionDeQueNoLlego(item))
      return
    }
    val result =
      conSesionRenovada(config) { sesion ->
        when (item.kind) {
          PetMenuItem.Kind.Food -> PetStateFetcher.feed(sesion, item.id)
          PetMenuItem.Kind.Action -> PetStateFetcher.action(sesion, item.id)
          // In this inline lambda, return leaves ejecutarOpcion itself, so a group sends nothing
          // and shows nothing.
          PetMenuItem.Kind.Group -> return
        }
      }
    when (result) {
      is PetStateFetcher.Result.Ok -> {
        aplicar(result.state)
        // Only the answer to a bite shows a face, after chewing.
        result.bocado?.let { mostrarLaCara(it) }
        mostrarMonedas(result.monedasGanadas)
      }
      PetStateFetcher.Result.Unauthorized -> {
        Log.w(TAG, "La opción del menú no llegó: sesión no autorizada")
        mostrarQueNoLlego(reaccionDeQueNoLlego(item))
      }
      is PetStateFetcher.Result.Failed -> {
        Log.w(TAG, "La opción del menú no llegó: ${result.reason}")
        mostrarQueNoLlego(reaccionDeQueNoLlego(item))
      }
    }
  }

  private fun mandarTrato(trato: Trato) {
    val accion =
      when (trato) {
        Trato.Caricia -> "pet"
        Trato.Reto -> "correct"
        // A plain tap sends nothing to the server.
        Trato.Toque -> return
      }
    val ahora = SystemClock.uptimeMillis()
    // Strokes and scolds within PAUSA_ENTRE_TRATOS of the last one are dropped.
    if (ahora - ultimoTratoAt < PAUSA_ENTRE_TRATOS) return
    // Stamped before sending, so a failed send still blocks the next for 3 s.
    ultimoTratoAt = ahora
    Log.i(TAG, "trato: $trato -> $accion")
    syncExecutor.execute {
      val config = PetSyncConfig.load(this)
      if (config == null) {
        Log.w(TAG, "Sin sesión del overlay: el trato no se pudo mandar")
        mostrarQueNoLlego(PetAnimation.RequestingAttention)
        return@execute
      }
      when (val result = conSesionRenovada(config) { PetStateFetcher.action(it, accion) }) {
        is PetStateFetcher.Result.Ok -> aplicar(result.state)
        PetStateFetcher.Result.Unauthorized -> {
          Log.w(TAG, "El trato no llegó: sesión no autorizada")
          mostrarQueNoLlego(PetAnimation.RequestingAttention)
        }
        is PetStateFetcher.Result.Failed -> {
          Log.w(TAG, "El trato no llegó: ${result.reason}")
          mostrarQueNoLlego(PetAnimation.RequestingAttention)
        }
      }
    }
  }

  private fun contarToqueParaDespertar() {
    val ahora = SystemClock.uptimeMillis()
    // Counting window starts at the first tap: taps at 0, 1000 and 2000 ms wake the pet; a tap at
    // 3000 restarts the count at 1.
    if (ahora - primerToqueAt > VENTANA_TOQUES_MS) {
      toques = 0
      primerToqueAt = ahora
    }
    toques += 1
    // Wakes only when the count is reached and the pet sleeps; if she is awake the count keeps
    // growing until the window ends.
    if (toques < TOQUES_PARA_DESPERTAR || OverlayBus.lastState.mood != PetMood.Sleeping) return
    toques = 0
    syncExecutor.execute {
      val config = PetSyncConfig.load(this) ?: return@execute
      when (val result = conSesionRenovada(config) { PetStateFetcher.wake(it) }) {
        is PetStateFetcher.Result.Ok -> aplicar(result.state)
        PetStateFetcher.Result.Unauthorized -> Log.d(TAG, "No se pudo despertar: sesión no autorizada")
        is PetStateFetcher.Result.Failed -> Log.d(TAG, "No se pudo despertar: ${result.reason}")
      }
    }
  }

  private fun startSync(immediate: Boolean) {
    // Without a saved config nothing starts and syncEnabled is left as it was.
    val config = PetSyncConfig.load(this) ?: return
    syncEnabled = true
    // Removes any pending round so only one chain runs.
    mainHandler.removeCallbacks(syncRunnable)
    mainHandler.postDelayed(syncRunnable, if (immediate) 0L else config.intervalMinutes * 60_000L)
  }

  private fun stopSync() {
    syncEnabled = false
    mainHandler.removeCallbacks(syncRunnable)
  }

  fun onSyncConfigChanged() {
    // Restarts sync with an immediate round that reads the new config.
    stopSync()
    startSync(immediate = true)
  }

  override fun onCreate() {
    super.onCreate()
    windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // Registers this instance for code that reaches the service through OverlayBus.
    OverlayBus.service = this
    val filter =
      IntentFilter().apply {
        addAction(Intent.ACTION_SCREEN_OFF)
        addAction(Intent.ACTION_SCREEN_ON)
      }
    registerReceiver(screenReceiver, filter)
    // Audio polling starts with the service, before any window exists.
    empezarAMirar()
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    when (intent?.action) {
      ACTION_STOP -> {
        stopSelfCleanly()
        return START_NOT_STICKY
      }
      ACTION_OCULTAR -> {
        ocultarTodo()
        return START_STICKY
      }
      ACTION_MOSTRAR -> {
        mostrarTodo()
        return START_STICKY
      }
    }
    // Reached for ACTION_START and for a null action; the stop, hide and show actions never enter
    // the foreground here.
    startForegroundSafely()

    if (!Settings.canDrawOverlays(this)) {
      Log.w(TAG, "Sin permiso de superposición; deteniendo el overlay.")
      stopSelfCleanly()
      return START_NOT_STICKY
    }
    // Repeated starts keep a single pet window.
    if (petView == null) addOverlayView()
    if (intent?.getBooleanExtra(EXTRA_ESCONDIDA, false) == true) {
      Log.i(TAG, "Vuelvo escondida: acaba de actualizarse la app y el cartel del instalador todavía puede estar en pantalla.")
      // Starting hidden waits 25 s instead of the default ESCONDIDA_MAX_MS.
      ocultarTodo(esperaMs = 25_000L)
    }
    OverlayBus.notifyRunningChanged(true)
    return START_STICKY
  }

  private fun addOverlayView() {
    val overlaySizePx = tamañoNaturalPx()
    val view = PetOverlayView(this)
    view.visualState = OverlayBus.lastState

    val container =
      FrameLayout(this).apply {
        addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
      }

    // Render engine read from settings and resolved; the fallback reason is published on
    // OverlayBus.
    val motor = MotorDeRender.resolver(MotorDeRender.leer(this), false)
    view.motor = motor
    OverlayBus.motorEnUso = motor
    OverlayBus.motivoDeRive = MotorDeRender.motivoDeLaCaida(MotorDeRender.leer(this))

    // Placed below, from the saved position.
    val layoutParams = parametrosDeAgarre(overlaySizePx, overlaySizePx, 0, 0)

    val restored =
      when {
        OverlayBus.lastRelativeX != null && OverlayBus.lastRelativeY != null ->
          OverlayBus.lastRelativeX!! to OverlayBus.lastRelativeY!!
        else -> PetOverlayPosition.load(this)
      }
    if (restored != null) {
      // Relative position over the free space: 0.5 on a 1080 px screen with a 260 px pet gives x
      // 410.
      layoutParams.x = ((screenWidth() - overlaySizePx) * restored.first).toInt()
      layoutParams.y = ((screenHeight() - overlaySizePx) * restored.second).toInt()
    } else {
      // Without any saved position: centered horizontally, two thirds down.
      layoutParams.x = screenWidth() / 2 - overlaySizePx / 2
      layoutParams.y = screenHeight() * 2 / 3
    }

    // Each walk step moves the window; the result tells the view whether it hit an edge.
    view.onWalkStep = { dx -> moveHorizontally(dx) }
    // Every drag starts from the window's current position.
    view.onDragStart = {
      dragOriginX = params?.x ?: 0
      dragOriginY = params?.y ?: 0
      arrastrandoAnfitriona = true
    }
    view.onDrag = { dx, dy ->
      dragTo(dragOriginX + dx.toInt(), dragOriginY + dy.toInt())
    }
    // A finished drag clears the flag and saves the spot.
    view.onDragEnd = {
      arrastrandoAnfitriona = false
      persistPosition()
    }
    view.onTap = {
      OverlayBus.notifyTapped()
      contarToqueParaDespertar()
    }
    view.onAnimacionPedida = { animacion ->
      SonidoDeLaAnimacion.de(animacion)?.let { intencion ->
        voz.decir(intencion, OverlayBus.lastState?.voiceSeed ?: 0, true)
      }
    }
    view.onVidaPropia = { animacion ->
      SonidoDeLaAnimacion.de(animacion)?.let { intencion ->
        voz.decir(intencion, OverlayBus.lastState?.voiceSeed ?: 0, false, propia = true)
      }
    }
    view.onTrato = { trato ->
      // A press that ends as a tap, stroke or scold ends the drag that onDragStart began.
      arrastrandoAnfitriona = false
      PoliticaDeSonido.queDice(trato).let { intencion ->
        voz.decir(intencion, OverlayBus.lastState?.voiceSeed ?: 0)
        tacto.contestar(intencion, OverlayBus.lastState?.voiceSeed ?: 0)
      }
      mandarTrato(trato)
    }
    // An undone drag puts the window back where the drag began.
    view.onArrastreDeshecho = {
      arrastrandoAnfitriona = false
      params?.let {
        it.x = dragOriginX
        it.y = dragOriginY
        safeUpdate(it)
      }
    }
    view.onLanzada = { velx, vely -> revolear(velx, vely) }
    view.onAtencion = { leEstanPrestandoAtencion() }
    view.onMenuOpen = { x, y -> abrirMenu(x, y) }
    view.onMenuMove = { x, y -> moverEnMenu(x, y) }
    view.onMenuRelease = { x, y -> soltarEnMenu(x, y) }
    view.onMenuCancel = { cerrarMenu() }
    // The window's insets say when a keyboard covers the pet.
    container.setOnApplyWindowInsetsListener { v, insets ->
      mirarElTeclado(insets)
      // Insets are passed on to the default handling after the keyboard check.
      v.onApplyWindowInsets(insets)
    }

    try {
      windowManager.addView(container, layoutParams)
      naceEscondida(container)
    } catch (error: Exception) {
      Log.e(TAG, "No se pudo agregar la ventana del overlay", error)
      // Without a pet window the service ends.
      stopSelfCleanly()
      return
    }

    // Fields set only after the window is attached, so a failed addView leaves them null.
    petView = view
    petContainer = container
    this.params = layoutParams
    view.start()
    // Sync starts with the window, with an immediate first round.
    startSync(immediate = true)
  }

  fun rearmarVentana() {
    mainHandler.post {
      // Rebuilds the pet window only if one exists.
      if (petContainer == null) return@post
      removeOverlayView()
      addOverlayView()
    }
  }

  private fun removeOverlayView() {
    petView?.stop()
    petContainer?.let { container ->
      try {
        windowManager.removeView(container)
      } catch (error: Exception) {
        Log.w(TAG, "La ventana ya no estaba adjunta", error)
      }
    }
    // Saved before params and petView are cleared, because persistPosition needs both.
    persistPosition()
    petView = null
    petContainer = null
    params = null
  }

  private fun moveHorizontally(dx: Float): Boolean {
    // Without a window the walk is told it reached an edge.
    val lp = params ?: return true
    val view = petView ?: return true
    val maxX = screenWidth() - view.width
    val nextX = (lp.x + dx.toInt()).coerceIn(0, maxX.coerceAtLeast(0))
    // Edge when clamped: x 10 with dx -20 gives 0 instead of -10.
    val reachedEdge = nextX != lp.x + dx.toInt()
    if (nextX != lp.x) {
      lp.x = nextX
      safeUpdate(lp)
    }
    return reachedEdge
  }

  private fun dragTo(
    x: Int,
    y: Int,
  ) {
    val lp = params ?: return
    val view = petView ?: return

    // Deja salir media mascota por cada borde.
    val mitad = view.width / 2
    // With a 260 px pet on a 1080 px screen, x ranges over -130..950.
    lp.x = x.coerceIn(-mitad, screenWidth() - view.width + mitad)
    lp.y = y.coerceIn(-mitad, screenHeight() - view.height + mitad)
    safeUpdate(lp)
    // Keeps the scene's hostess on the dragged pet.
    visitView?.moverAnfitriona(
      lp.x + view.width / 2f,
      lp.y + view.height / 2f,
    )
  }

  internal fun safeUpdate(lp: WindowManager.LayoutParams) {
    // Updates only the pet's container window; without it nothing happens.
    val container = petContainer ?: return
    try {
      windowManager.updateViewLayout(container, lp)
    } catch (error: Exception) {
      Log.w(TAG, "updateViewLayout falló", error)
    }
  }

  private fun persistPosition() {
    val lp = params ?: return
    val view = petView ?: return
    // At least 1 so a pet as wide as the screen does not divide by zero.
    val maxX = (screenWidth() - view.width).coerceAtLeast(1)
    val maxY = (screenHeight() - view.height).coerceAtLeast(1)
    // Relative 0..1: x 410 over 820 free px gives 0.5.
    val relativeX = (lp.x.toFloat() / maxX).coerceIn(0f, 1f)
    val relativeY = (lp.y.toFloat() / maxY).coerceIn(0f, 1f)
    OverlayBus.lastRelativeX = relativeX
    OverlayBus.lastRelativeY = relativeY
    PetOverlayPosition.save(this, relativeX, relativeY)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    val lp = params ?: return
    val view = petView ?: return
    // Relative position re-applied to the new screen size; 0.5 and 0.66 are used when none was
    // saved.
    val relativeX = OverlayBus.lastRelativeX ?: 0.50f
    val relativeY = OverlayBus.lastRelativeY ?: 0.66f
    lp.x = ((screenWidth() - view.width) * relativeX).toInt().coerceIn(0, (screenWidth() - view.width).coerceAtLeast(0))
    lp.y = ((screenHeight() - view.height) * relativeY).toInt().coerceIn(0, (screenHeight() - view.height).coerceAtLeast(0))
    safeUpdate(lp)
  }

  private fun traerlaSiQuedoAfuera() {
    val lp = params ?: return
    val view = petView ?: return
    // Clamps the window fully on screen and saves only when it moved.
    val maxX = (screenWidth() - view.width).coerceAtLeast(0)
    val maxY = (screenHeight() - view.height).coerceAtLeast(0)
    val x = lp.x.coerceIn(0, maxX)
    val y = lp.y.coerceIn(0, maxY)
    if (x == lp.x && y == lp.y) return
    Log.i(
      TAG,
      "La mascota había quedado fuera de la pantalla (${lp.x},${lp.y}): " +
        "vuelve a ($x,$y)",
    )
    lp.x = x
    lp.y = y
    safeUpdate(lp)
    persistPosition()
  }

  /**
   * Current display size in px from the resources' metrics.
   */
  private fun screenWidth(): Int = resources.displayMetrics.widthPixels

  private fun screenHeight(): Int = resources.displayMetrics.heightPixels

  fun applyState(state: PetVisualState) {
    mainHandler.post {
      // Like aplicar: the service's own mirada wins over the state that JS sends.
      petView?.visualState = state.copy(mirandoLaPantalla = mirada.mirando)
      // Skipped during a flight, where the pet is meant to leave the screen.
      if (vuelo == null) traerlaSiQuedoAfuera()
      aplicarVisita(state.visits)
    }
  }

  fun playAnimation(
    animation: PetAnimation,
    durationMs: Long?,
  ) {
    // Posted so callers off the main thread can use it.
    mainHandler.post { petView?.playAnimation(animation, durationMs) }
  }

  fun mostrarMonedas(cuantas: Int) {
    mainHandler.post { petView?.mostrarMonedas(cuantas) }
  }

  fun entrarALaCasa() {
    mainHandler.post { ocultarTodo() }
  }

  fun entrarALaCasaCaminando(
    izquierda: Int,
    ancho: Int,
    alLlegar: () -> Unit,
  ) {
    mainHandler.post {
      val lp = params
      val view = petView
      // Without a window the pet hides at once and alLlegar still runs.
      if (lp == null || view == null) {
        ocultarTodo()
        alLlegar()
        return@post
      }
      // Walks to the side of the door nearer the pet: door at 400 wide 200 (center 500) and pet
      // center 230 go left, to x 400 - 260 = 140.
      val haciaLaPuertaIzquierda = (lp.x + view.width / 2) <= (izquierda + ancho / 2)
      val center = if (haciaLaPuertaIzquierda) izquierda - view.width else izquierda + ancho
      // Target clamped so the pet may sit just off either screen edge.
      val targetX = center.coerceIn(-view.width, screenWidth())
      view.caminarHacia(haciaLaPuertaIzquierda, CAMINATA_A_LA_PUERTA_MS)
      val startX = lp.x
      val t0 = SystemClock.uptimeMillis()
      mainHandler.post(
        PasoCaminandoAEntrar(this, alLlegar, t0, startX, targetX),
      )
    }
  }

  fun salirDeLaCasa() {
    mainHandler.post { mostrarTodo() }
  }

  private fun startForegroundSafely() {
    createChannel()
    // Tapping the notification opens the app's launch activity.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    val contentIntent =
      launchIntent?.let {
        PendingIntent.getActivity(
          this,
          0,
          it,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
      }

    val notification =
      Notification.Builder(this, CHANNEL_ID)
        .setContentTitle(OverlayBus.lastState.name)
        .setContentText("Está viviendo en tu pantalla")
        .setSmallIcon(R.drawable.ic_pet_notification)
        .setOngoing(true)
        .setContentIntent(contentIntent)
        .build()

    try {
      // Android 14 and later get the special-use foreground type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
    } catch (error: Exception) {
      Log.e(TAG, "startForeground falló", error)
      // A failed foreground start ends the service.
      stopSelfCleanly()
    }
  }

  private fun createChannel() {
    val manager = getSystemService(NotificationManager::class.java) ?: return
    // The channel is created only once.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return
    val channel =
      NotificationChannel(
        CHANNEL_ID,
        "Mascota en pantalla",
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = "Mantiene la mascota visible sobre otras aplicaciones."
        setShowBadge(false)
        enableVibration(false)
        setSound(null, null)
      }
    manager.createNotificationChannel(channel)
  }

  private fun stopSelfCleanly() {
    // Windows go before the foreground notification and the service itself.
    removerTodasLasVentanas()
    OverlayBus.notifyRunningChanged(false)
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun removerTodasLasVentanas() {
    // Scene, menu and pet window in turn, plus any pending reappearance.
    cerrarVisita()
    cerrarMenu()
    removeOverlayView()
    mainHandler.removeCallbacks(reaparecer)
  }

  /**
   * Hides every window and brings them back after esperaMs, 180 s by default; touch windows are
   * removed rather than hidden.
   */
  internal fun ocultarTodo(esperaMs: Long = ESCONDIDA_MAX_MS) {
    escondida = true
    verLaMascota(View.GONE)
    visitView?.visibility = View.GONE
    menuView?.visibility = View.GONE
    quitarTodosLosAgarres()
    mainHandler.removeCallbacks(reaparecer)
    // A new hide replaces the previous timer.
    mainHandler.postDelayed(reaparecer, esperaMs)
  }

  private fun mostrarTodo() {
    mainHandler.removeCallbacks(reaparecer)
    // The visible state is cleared before views ask Escondite.visibilidad.
    escondida = false
    verLaMascota(View.VISIBLE)
    visitView?.visibility = View.VISIBLE
    menuView?.visibility = View.VISIBLE
  }

  private fun verLaMascota(pideLaEscena: Int) {
    // The scene's request only shows through when the pet is not hidden.
    petContainer?.visibility = Escondite.visibilidad(escondida, pideLaEscena)
  }

  private fun naceEscondida(vista: View) {
    // Every new window starts hidden while the pet is hidden.
    vista.visibility = Escondite.visibilidad(escondida, View.VISIBLE)
  }

  private val reaparecer =
    Runnable {
      Log.i(TAG, "Se venció el escondite: la mascota vuelve sola.")
      mostrarTodo()
    }

  override fun onDestroy() {
    stopSync()
    // Pending network work is dropped before the windows go.
    syncExecutor.shutdownNow()
    removerTodasLasVentanas()
    voz.soltar()
    mainHandler.removeCallbacks(latidoDeLaMirada)
    try {
      unregisterReceiver(screenReceiver)
    } catch (error: IllegalArgumentException) {
      Log.w(TAG, "El receiver de pantalla ya estaba dado de baja", error)
    }
    // Clears the bus only if it still points at this instance.
    if (OverlayBus.service === this) OverlayBus.service = null
    OverlayBus.notifyRunningChanged(false)
    super.onDestroy()
  }

  /**
   * Created by entrarALaCasaCaminando; each run sets only x and leaves y as it was.
   */
  private inner class PasoCaminandoAEntrar(
    private val servicio: PetOverlayService,
    private val alLlegar: () -> Unit,
    private val empezoEn: Long,
    private val desde: Int,
    private val hasta: Int,
  ) : Runnable {
    // Mueve el overlay de `desde` a `hasta` en 700 ms, un paso cada 16 ms.
    override fun run() {
      // Without params the walk ends at once: it hides and calls alLlegar.
      val lp = servicio.params ?: run {
        servicio.ocultarTodo()
        alLlegar()
        return
      }
      // Progress comes from the clock, not the step count. For example, from 100 to 500 at 350 ms
      // gives x=300.
      val pasado = SystemClock.uptimeMillis() - empezoEn
      val avance = (pasado.toFloat() / CAMINATA_A_LA_PUERTA_MS).coerceIn(0f, 1f)
      lp.x = (desde + (hasta - desde) * avance).toInt()
      servicio.safeUpdate(lp)
      if (pasado >= CAMINATA_A_LA_PUERTA_MS) {
        // Llegó al destino: oculta todo y avisa.
        servicio.ocultarTodo()
        alLlegar()
      } else {
        servicio.mainHandler.postDelayed(this, 16L)
      }
    }
  }

  fun simularVisita(
    kind: String,
    segundos: Float,
    cuantas: Int = 1,
    seFue: Boolean = false,
  ) {
    val visitas =
      EscenaDePrueba.visitasInventadas(
        kind,
        segundos,
        cuantas,
        seFue,
        OverlayBus.lastState.species,
        OverlayBus.lastState.growthStage,
        (SystemClock.uptimeMillis() / 1_000L).toInt(),
      )

    // Speed floored at 0.05: 30 s at speed 2 reserves 15 s of clock.
    val reloj = segundos / OverlayBus.velocidad.coerceAtLeast(0.05f)
    // Blocks sync visit lists for the reserved time.
    simulacionHasta = SystemClock.uptimeMillis() + (reloj * 1_000f).toLong()
    Log.i(TAG, "visita simulada: $kind, ${visitas.size} visitante(s) por ${segundos}s (reservado ${reloj.toInt()}s de reloj)")
    // Simulated lists pass the demo check in aplicarVisita.
    aplicarVisita(visitas, esSimulada = true)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val TAG = "PetOverlayService"
    const val ACTION_OCULTAR = "expo.modules.petoverlay.OCULTAR"
    const val ACTION_MOSTRAR = "expo.modules.petoverlay.MOSTRAR"

    const val EXTRA_ESCONDIDA = "expo.modules.petoverlay.ESCONDIDA"
    /**
     * Longest a default hide lasts before the pet reappears on her own.
     */
    private const val ESCONDIDA_MAX_MS = 180_000L

    fun ocultar(context: Context) = enviar(context, ACTION_OCULTAR)

    fun mostrar(context: Context) = enviar(context, ACTION_MOSTRAR)

    /**
     * startService can throw; the failure is only logged.
     */
    private fun enviar(
      context: Context,
      accion: String,
    ) {
      try {
        context.startService(Intent(context, PetOverlayService::class.java).setAction(accion))
      } catch (error: Exception) {
        Log.w(TAG, "No se pudo enviar $accion", error)
      }
    }
    private const val CHANNEL_ID = "pet_overlay"
    private const val NOTIFICATION_ID = 4711
    private const val BURBUJA_DP = 25f
    private const val PET_SIZE_DP = 99f
    private const val CARA_MS = 1_400L
    private const val CARA_DESCUBRIMIENTO_MS = 2_200L
    private const val MASTICAR_MS = 2_200L

    private const val TOQUES_PARA_DESPERTAR = 3

    private const val VENTANA_TOQUES_MS = 2_500L
    private const val BOCA_SOBRE_EL_CENTRO = 0.16f

    /**
     * Id of the hostess's touch window; acomodarAgarres never removes it as stale.
     */
    private const val ANFITRIONA = "\u0000anfitriona"

    private const val CADA_CUANTO_SE_REVISA_EL_AUDIO_MS = 2_000L

    private const val CAMINATA_A_LA_PUERTA_MS = 700L

    const val ACTION_START = "expo.modules.petoverlay.START"
    const val ACTION_STOP = "expo.modules.petoverlay.STOP"

    const val MENU_SE_CIERRA_SOLO_MS = 6_000L

    private const val ABRIR_GRUPO_MS = 260L

    private const val MENU_ANIM_MS = 140L

    fun start(
      context: Context,
      escondida: Boolean = false,
    ) {
      val intent =
        Intent(context, PetOverlayService::class.java)
          .setAction(ACTION_START)
          .putExtra(EXTRA_ESCONDIDA, escondida)
      // Started as a foreground service, which onStartCommand answers through
      // startForegroundSafely.
      context.startForegroundService(intent)
    }

    fun stop(context: Context) {
      val intent =
        Intent(context, PetOverlayService::class.java)
          .setAction(ACTION_STOP)
      try {
        // If the stop intent cannot be sent, the service is stopped directly without its cleanup
        // path.
        context.startService(intent)
      } catch (error: Exception) {
        Log.w(TAG, "No se pudo enviar STOP; deteniendo directamente", error)
        context.stopService(Intent(context, PetOverlayService::class.java))
      }
    }
  }
}
