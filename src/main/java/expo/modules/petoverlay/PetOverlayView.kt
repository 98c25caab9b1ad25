/*
 * Animates a pet in a native Android view. A main-thread Handler loop advances walking, blinking
 * and behavior timing, and onDraw turns that state into a SpriteFrame that PetSprite paints. Touch
 * events are sorted into drag, fling, long-press menu, live petting or a finished gesture, and
 * each outcome reaches the host through the nullable callback properties. Requested and reactive
 * animations set reactionUntil, which stops reconsiderBehavior from replacing them until it
 * passes. When the current duration runs out, the behavior engine picks the next animation. start
 * must be called for the loop to run, and stop or detaching clears everything queued on the
 * handler.
 */
package expo.modules.petoverlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * Renders the pet natively: sprite + idle behavior + micro-walks + eye blink.
 * The pose of each frame comes from [PetPose] and is drawn by [PetSprite].
 * JS supplies [visualState] and reacts to [onAnimacionCambiada] / [onWalkStep].
 */
class PetOverlayView(context: Context) : View(context) {

  private val sprite = PetSprite()
  private val behavior = PetBehaviorEngine()
  /**
   * Main-looper handler shared by the frame loop and the long-press timer, so stop() clears both
   * at once.
   */
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Slop in pixels: a drag starts beyond it, and half of it is the minimum horizontal step counted
   * when detecting direction changes.
   */
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  /**
   * Scales walking speed, so full speed moves 26 density-independent pixels per second regardless
   * of screen density.
   */
  private val density = context.resources.displayMetrics.density

  /**
   * Incoming state is normalized by coerced(). reconsiderBehavior still does nothing while a
   * reaction is active, so a new state only changes the animation once reactions have ended.
   */
  var visualState: PetVisualState = PetVisualState()
    set(value) {
      field = value.coerced()
      // Mientras se arrastra, el comportamiento no se replantea.
      if (!isDragging) {
        reconsiderBehavior()
      }
      invalidate()
    }

  /**
   * Together, animStartedAt and animDurationMs decide when tick asks for a new behavior.
   * animStartedAt is also the zero point for pose time and for the pose blend.
   */
  private var animation: PetAnimation = PetAnimation.Idle
  private var animStartedAt: Long = SystemClock.uptimeMillis()
  private var animDurationMs: Long = 2_000
  private var facingRight: Boolean = true

  /**
   * A preview requested while the view is hidden is dropped if the view becomes visible more than
   * 60 seconds after the request.
   */
  private val ESPERA_MAXIMA_DEL_PREVIEW = 60_000L

  /**
   * Zero means no blink in progress; tick ends a blink on the first frame more than BLINK_MS after
   * it started.
   */
  private var blinkStartedAt: Long = 0L
  /**
   * Uptime at which the next blink may start, provided canBlink() allows it then.
   */
  private var nextBlinkAt: Long = 0L
  private companion object {
    /**
     * A gesture classified as a tap only produces a reaction if the finger stayed down at most
     * this long.
     */
    const val TAP_MAX_MS = 400L
    const val LONG_PRESS_MS = 380L
    const val BLINK_MS = 140L
    // Mezcla entre la pose anterior y la nueva.
    const val MEZCLA_MS = 180L
    const val REACTION_MS = 1500L
    /**
     * Per-frame smoothing factors: each buildFrame moves the tail follower 18% and the ear
     * follower 26% of the way toward the current hop and tilt. For example, a tilt jump from 0 to
     * 10 leaves the ears at 2.6 after one frame, a lag of 7.4.
     */
    const val ARRASTRE_COLA = 0.18f
    const val ARRASTRE_OREJAS = 0.26f
    /**
     * A borrowed frame older than this is dropped in onDraw, so the scene must keep reassigning it
     * to keep it on screen.
     */
    const val CUADRO_PRESTADO_VENCE_MS = 500L
    // Duración de cada reacción mientras la mano sigue encima.
    const val DURACION_EN_VIVO_MS = 700L
    // Qué tan rápido la velocidad de caminata alcanza su objetivo.
    const val INERCIA_CAMINATA = 2.6f
    // Ventana para contar toques seguidos.
    const val SEGUIDILLA_MS = 2200L
  }

  /**
   * Uptime until which reconsiderBehavior does nothing. During this time buildFrame shows a happy
   * mood and a wellbeing of at least 70.
   */
  private var reactionUntil: Long = 0L
  /**
   * Body simulation for being carried. It is stepped every tick with the hand velocity, and its
   * stretch and tilt drive the pose while dragging and while it relaxes afterwards.
   */
  private val arrastre = ArrastreRelajado()
  /**
   * The poseAnterior values are the blend start, captured by setAnimation from the last drawn
   * ultimo values, so a change of animation never jumps.
   */
  private var poseAnteriorSquash = 1f
  private var ultimoSquash = 1f
  private var poseAnteriorHop = 0f
  private var ultimoHop = 0f
  private var poseAnteriorTilt = 0f
  private var ultimoTilt = 0f
  /**
   * Lagging followers of hop and tilt; their distance from the live value becomes tailLag and
   * earLag.
   */
  private var colaSeguida = 0f
  private var orejasSeguidas = 0f
  /**
   * Observes the pressure at each touch-down and the peak pressure at each release; its esUtil()
   * result goes into the gesture.
   */
  private val presiones = MedidorDePresion()
  private val ganasDeJugar = GanasDeJugar()
  /**
   * Uptime the next frame is aimed at; zero forces esperaHastaElProximo to resynchronize with the
   * clock.
   */
  private var siguienteCuadro = 0L
  private var paused = false
  private var lastFrameAt = 0L
  /** Cuando hay menú abierto, un toque nuevo arranca directamente como parte del menú. */
  var hayMenuAbierto: Boolean = false

  /**
   * Setting true makes the next behavior pass choose LookingAround, unless a reaction is still
   * active; setting false only stores the flag.
   */
  var conVisitas: Boolean = false
    set(value) {
      field = value
      if (value) {
        reconsiderBehavior()
      }
    }

  /**
   * Equal values are ignored, so redraws happen only on a real change; with Rive selected, onDraw
   * paints nothing.
   */
  var motor: MotorDeRender = MotorDeRender.PREDETERMINADO
    set(value) {
      if (field == value) {
        return
      }
      field = value
      invalidate()
    }

  var onAnimacionCambiada: ((PetAnimation) -> Unit)? = null
  var onAnimacionPedida: ((PetAnimation) -> Unit)? = null
  /**
   * Receives whole pixels to move. Returning true means the pet is blocked that way, which turns
   * it around; a null callback counts as not blocked.
   */
  var onWalkStep: ((deltaPx: Float) -> Boolean)? = null
  var onDragStart: (() -> Unit)? = null
  /**
   * Receives the total raw-pixel offset since touch-down, not the change since the previous move.
   */
  var onDrag: ((dxPx: Float, dyPx: Float) -> Unit)? = null
  /** Suelta sin impulso suficiente para una lanzada. */
  var onDragEnd: (() -> Unit)? = null
  /** Suelta con impulso: velocidades en anchos de la vista por segundo. */
  var onLanzada: ((velocidadXPorSeg: Float, velocidadYPorSeg: Float) -> Unit)? = null
  /**
   * Menú contextual por pulsación larga: se abre, sigue al dedo y se
   * resuelve al soltar o se cancela.
   */
  var onMenuOpen: ((x: Float, y: Float) -> Unit)? = null
  var onMenuMove: ((x: Float, y: Float) -> Unit)? = null
  var onMenuRelease: ((x: Float, y: Float) -> Unit)? = null
  var onMenuCancel: (() -> Unit)? = null
  /**
   * Fired when a drag in progress turns into petting after the finger reverses direction twice.
   */
  var onArrastreDeshecho: (() -> Unit)? = null
  var onTrato: ((Trato) -> Unit)? = null
  /** Se avisa en cada toque que empieza. */
  var onAtencion: (() -> Unit)? = null
  var onTap: (() -> Unit)? = null
  /** Se avisa cuando la mascota elige sola su siguiente animación. */
  var onVidaPropia: ((PetAnimation) -> Unit)? = null

  private var downRawX = 0f
  private var downRawY = 0f
  private var downAt = 0L
  /**
   * True only between crossing the touch slop and release or cancel; while true, tick skips
   * walking, blinking and behavior changes.
   */
  private var isDragging = false

  /**
   * Created on each touch-down (recycling any leftover) and read by velocidadAlSoltar at release.
   */
  private var tracker: VelocityTracker? = null
  private var running = false

  /**
   * dt is clamped to 0 to 250 ms, so a 2-second stall advances motion by only a quarter second.
   * The runnable reposts itself only while running and not paused.
   */
  private val frameRunnable = object : Runnable {
    override fun run() {
      if (running && !paused) {
        val now = SystemClock.uptimeMillis()
        val dt = (now - lastFrameAt).coerceIn(0L, 250L) / 1000f
        lastFrameAt = now
        tick(now, dt)
        invalidate()
        handler.postDelayed(this, esperaHastaElProximo(frameIntervalFor(animation)))
      }
    }
  }

  // Monedas que suben sobre la mascota.
  private var monedasCuantas = 0
  /**
   * The burst start begins far in the past; mostrarMonedas sets it together with a positive count.
   */
  private var monedasDesde = Long.MIN_VALUE / 2

  /**
   * Paths and paints are kept as fields and reset or recoloured per draw instead of being
   * allocated in onDraw.
   */
  private val capaPath = Path()
  private val recorteDelPortal = Path()
  private val capaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD83A45.toInt() }
  private val portalPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val monedaPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val monedaBordePaint = Paint(Paint.ANTI_ALIAS_FLAG)

  init {
    monedaPaint.color = Color.parseColor("#F0BE3E")
    monedaBordePaint.color = Color.parseColor("#A87F18")
    monedaBordePaint.style = Paint.Style.STROKE
  }

  /**
   * Opens the menu at the view's centre in screen coordinates, not at the finger. Posted on
   * touch-down unless a menu is already open, and removed by a drag, by petting, by release or by
   * cancel.
   */
  private val longPressRunnable = Runnable {
    if (!isDragging) {
      menuOpen = true
      isDragging = false
      val loc = IntArray(2)
      getLocationOnScreen(loc)
      onMenuOpen?.invoke(loc[0] + width / 2f, loc[1] + height / 2f)
    }
  }
  /**
   * While true, moves go to onMenuMove and the release goes to onMenuRelease instead of drag or
   * gesture handling.
   */
  private var menuOpen = false

  // Cuadro prestado por la escena, que se dibuja en lugar del propio.
  var cuadroDeLaEscena: SpriteFrame? = null
    set(value) {
      // Each assignment of a frame renews its 500 ms lease; assigning null only clears it.
      field = value
      if (value != null) {
        cuadroDeLaEscenaAt = SystemClock.uptimeMillis()
      }
      invalidate()
    }
  private var cuadroDeLaEscenaAt = 0L
  /**
   * When false, the borrowed frame is mirrored around the view centre; desfaseEnLaEscena is a
   * pixel translation applied before that.
   */
  var miraALaDerechaEnLaEscena = true
  var desfaseEnLaEscena: Pair<Float, Float> = 0f to 0f

  // Cuando la dibuja la escena, esta vista no pinta el cuerpo.
  var laDibujaLaEscena = false
    set(value) {
      if (field == value) {
        return
      }
      field = value
      invalidate()
    }
  // Dónde está la mano sobre la mascota mientras acaricia.
  private var manoEn: Float? = null
  /**
   * manoEn is the hand's height as a fraction from the top (0 to 1), and manoLateral runs from -1
   * at the left edge to 1 at the right; they are null and 0 when no hand is petting.
   */
  private var manoLateral = 0f

  /**
   * Last live classification. Repeated moves with the same result only extend the reaction instead
   * of restarting it.
   */
  private var tratoEnVivo: Trato? = null

  /**
   * velocidadCaminata eases between 0 and 1. walkPhase is the gait cycle in [0, 1). walkRemainder
   * carries sub-pixel movement between ticks.
   */
  private var velocidadCaminata = 0f
  private var walkPhase = 0f
  private var walkRemainder = 0f

  var llevaCapa: Boolean = false
    set(value) {
      if (field != value) {
        field = value
        invalidate()
      }
    }

  /**
   * Rotation of the caped body in degrees; it is only drawn when llevaCapa is set, so other
   * changes skip the redraw.
   */
  var giroDelVuelo: Float = 0f
    set(value) {
      field = value
      if (llevaCapa) {
        invalidate()
      }
    }

  // 0 = sin portal, 1 = portal completo.
  var portal: Float = 0f
    set(value) {
      field = value
      invalidate()
    }

  /**
   * Drawn through sin(despegue·π): 0 and 1 give no stretch, and 0.5 gives the peak of 88% width
   * and 118% height.
   */
  var despegue: Float = 0f
    set(value) {
      field = value
      invalidate()
    }

  // Cuánto salió del portal: 0 = adentro, 1 = afuera del todo.
  var salidaDelPortal: Float = 1f
    set(value) {
      field = value
      invalidate()
    }
  /**
   * Per-gesture statistics, reset at touch-down and read when the gesture is classified.
   */
  private var recorridoPx = 0f
  private var cambiosDeSentido = 0
  private var sentido = 0
  private var acariciando = false
  private var toquesSeguidos = 0
  private var ultimoToqueAt = 0L
  private var ultimoMovimientoAt = 0L
  private var ultimoX = 0f
  private var ultimoY = 0f
  private var vManoX = 0f
  private var vManoY = 0f
  private var presionMaxima = 0f

  /** Ms hasta el próximo cuadro que le toca a esta animación. */
  private fun esperaHastaElProximo(intervalo: Long): Long {
    val ahora = SystemClock.uptimeMillis()
    if (siguienteCuadro == 0L || ahora - siguienteCuadro > intervalo * 4) {
      siguienteCuadro = ahora
    }
    siguienteCuadro += intervalo
    return (siguienteCuadro - SystemClock.uptimeMillis()).coerceIn(0, intervalo)
  }

  /**
   * Calling it again while running does nothing. It resets lastFrameAt so the first dt is near
   * zero, then schedules a blink and picks a behavior before posting the loop.
   */
  fun start() {
    if (running) {
      return
    }
    running = true
    lastFrameAt = SystemClock.uptimeMillis()
    scheduleNextBlink()
    reconsiderBehavior()
    handler.post(frameRunnable)
  }

  /**
   * Removes every pending callback on the handler, including a pending long press; the running
   * flag stops any further reposting.
   */
  fun stop() {
    running = false
    handler.removeCallbacksAndMessages(null)
  }

  /**
   * Pausing removes only the frame runnable. Resuming resets lastFrameAt so the gap is not counted
   * as motion, and posts only if start() has run.
   */
  fun setPaused(value: Boolean) {
    if (paused == value) {
      return
    }
    paused = value
    if (value) {
      handler.removeCallbacks(frameRunnable)
    } else if (running) {
      lastFrameAt = SystemClock.uptimeMillis()
      handler.post(frameRunnable)
    }
  }

  /** Muestra unas monedas que suben sobre la mascota. */
  fun mostrarMonedas(cuantas: Int) {
    if (cuantas <= 0) {
      return
    }
    monedasCuantas = cuantas
    monedasDesde = SystemClock.uptimeMillis()
    if (running && !paused) {
      handler.removeCallbacks(frameRunnable)
      handler.post(frameRunnable)
    }
    invalidate()
  }

  /** Camina hacia un lado durante [duracionMs]. */
  fun caminarHacia(derecha: Boolean, duracionMs: Long) {
    facingRight = derecha
    playAnimation(PetAnimation.Walking, duracionMs)
  }

  /**
   * Pide una animación. Sin durationMs se usa la duración natural de la
   * pose en [PetPose], o la del ciclo. Si la vista no se ve, queda pendiente.
   */
  fun playAnimation(next: PetAnimation, durationMs: Long? = null) {
    val ms = durationMs ?: defaultDurationFor(next)
    if (!isShown()) {
      previewPendiente = Preview(next, ms, SystemClock.uptimeMillis())
      return
    }
    reactionUntil = SystemClock.uptimeMillis() + ms
    setAnimation(next, ms)
    onAnimacionPedida?.invoke(next)
    if (running && !paused) {
      handler.removeCallbacks(frameRunnable)
      handler.post(frameRunnable)
    }
    invalidate()
  }

  /**
   * pedidaEn is the request time, used to drop stale previews.
   */
  private data class Preview(val animacion: PetAnimation, val duracion: Long, val pedidaEn: Long)
  private var previewPendiente: Preview? = null

  /**
   * A pending request is cleared on the first visible notification and replayed only if it is at
   * most 60 seconds old; its duration then counts from the replay.
   */
  override fun onVisibilityAggregated(isVisible: Boolean) {
    super.onVisibilityAggregated(isVisible)
    if (isVisible) {
      previewPendiente?.let { p ->
        previewPendiente = null
        if (SystemClock.uptimeMillis() - p.pedidaEn <= ESPERA_MAXIMA_DEL_PREVIEW) {
          playAnimation(p.animacion, p.duracion)
        }
      }
    }
  }

  fun currentAnimation(): PetAnimation = animation

  /** La reacción en curso, o null si ya terminó. */
  fun reaccionEnCurso(): PetAnimation? =
      if (SystemClock.uptimeMillis() < reactionUntil) {
        animation
      } else {
        null
      }

  /**
   * Steps run in a fixed order: decay the hand velocity, step the drag body, stop early while
   * dragging, then walk, blink and behavior timeout.
   */
  private fun tick(now: Long, dt: Float) {
    // Si la mano pausó antes de soltar, la velocidad ya quedó vieja.
    if (now - ultimoMovimientoAt > 90) {
      vManoX = 0f
      vManoY = 0f
    }
    arrastre.paso(vManoX, vManoY, dt, isDragging)
    if (isDragging) {
      invalidate()
      return
    }

    val rumbeaParaAlLado = animation == PetAnimation.Walking
    // Eases toward 1 while walking and 0 otherwise at a rate of 2.6 per second. At a 33 ms tick,
    // each step covers about 8.6% of the remaining gap.
    velocidadCaminata +=
        ((if (rumbeaParaAlLado) 1f else 0f) - velocidadCaminata) *
            (INERCIA_CAMINATA * dt).coerceAtMost(1f)
    if (velocidadCaminata > 0.02f) {
      // At full speed the gait completes 2.2 cycles per second.
      walkPhase = (walkPhase + 2.2f * dt * velocidadCaminata) % 1f
      // For example, density 2.625, full speed and dt 0.033 give about 2.25 px. toInt truncates
      // toward zero, so 2 px are sent and 0.25 is carried to the next tick in either direction.
      val exacto = density * 26f * velocidadCaminata * dt *
          (if (facingRight) 1f else -1f) + walkRemainder
      val paso = exacto.toInt()
      walkRemainder = exacto - paso
      if (paso != 0) {
        // true: no pudo seguir para ese lado, así que se da vuelta.
        val topo = onWalkStep?.invoke(paso.toFloat()) ?: false
        if (topo) {
          facingRight = !facingRight
          walkRemainder = 0f
        }
      }
    }

    // A blink starts only when it is due, none is in progress, and the pet is not sleeping by
    // animation or mood.
    if (now >= nextBlinkAt && blinkStartedAt == 0L && canBlink()) {
      blinkStartedAt = now
    }
    if (blinkStartedAt != 0L && now - blinkStartedAt > BLINK_MS) {
      blinkStartedAt = 0L
      scheduleNextBlink()
    }

    // reconsiderBehavior may return early while a reaction lasts; in that case this check repeats
    // on later ticks until it takes effect.
    if (now - animStartedAt >= animDurationMs) {
      reconsiderBehavior()
    }
  }

  /**
   * Priority is an active reaction, then visitors, then forced sleep, then the behavior engine.
   * Only the engine's choice fires onVidaPropia. The engine gets the local hour, and entering a
   * walk picks a random direction and restarts the gait.
   */
  private fun reconsiderBehavior() {
    if (SystemClock.uptimeMillis() < reactionUntil) {
      return
    }
    if (conVisitas) {
      setAnimation(PetAnimation.LookingAround, 3_000)
      return
    }
    if (behavior.mustSleep(visualState)) {
      setAnimation(PetAnimation.Sleeping, 12_000)
      return
    }
    val hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val next = behavior.next(visualState, animation, hora)
    if (next == PetAnimation.Walking && animation != PetAnimation.Walking) {
      facingRight = Random.nextBoolean()
      walkPhase = 0f
    }
    setAnimation(next, defaultDurationFor(next))
    onVidaPropia?.invoke(next)
  }

  /**
   * Snapshots the last drawn pose so buildFrame blends from there, and restarts the timing used by
   * tick and buildFrame.
   */
  private fun setAnimation(next: PetAnimation, durationMs: Long) {
    // La pose nueva arranca desde la última que se dibujó.
    poseAnteriorSquash = ultimoSquash
    poseAnteriorHop = ultimoHop
    poseAnteriorTilt = ultimoTilt
    animation = next
    animDurationMs = durationMs
    animStartedAt = SystemClock.uptimeMillis()
    onAnimacionCambiada?.invoke(next)
  }

  /** La duración natural de la pose en [PetPose] si la tiene; si no, la del ciclo. */
  private fun defaultDurationFor(anim: PetAnimation): Long =
      PetPose.duracionNatural(anim)?.let { (it * 1000f).toLong() } ?: duracionDeCiclo(anim)

  /**
   * Random ranges include the lower bound and exclude the upper one. Animations not listed last
   * 2000 ms.
   */
  private fun duracionDeCiclo(anim: PetAnimation): Long = when (anim) {
    PetAnimation.Idle -> Random.nextLong(1_800, 4_500)
    PetAnimation.Walking -> Random.nextLong(2_000, 5_000)
    PetAnimation.Sitting -> Random.nextLong(3_000, 8_000)
    PetAnimation.Sleeping -> 12_000
    PetAnimation.LookingAround -> Random.nextLong(1_800, 3_200)
    PetAnimation.RequestingAttention -> 2_400
    PetAnimation.RequestingFood -> 2_800
    PetAnimation.Talking -> 2_600
    PetAnimation.Scuffling -> 2_200
    PetAnimation.Hugging -> 2_800
    PetAnimation.Grooming -> 2_600
    PetAnimation.BeingPetted -> 2_000
    PetAnimation.Playing -> 1_800
    PetAnimation.Eating -> 2_600
    // Micro-comportamientos con duración variable para que el ritmo no se repita.
    PetAnimation.Wary -> Random.nextLong(2_000, 3_500)
    PetAnimation.Cuddling -> Random.nextLong(3_000, 6_000)
    PetAnimation.Alert -> Random.nextLong(2_500, 4_500)
    PetAnimation.Zoomies -> Random.nextLong(2_200, 4_000)
    PetAnimation.Sniffing -> Random.nextLong(2_500, 4_500)
    PetAnimation.Digging -> Random.nextLong(2_000, 3_500)
    PetAnimation.Dancing -> Random.nextLong(3_000, 6_000)
    PetAnimation.Preening -> Random.nextLong(2_500, 5_000)
    PetAnimation.Basking -> Random.nextLong(6_000, 14_000)
    else -> 2_000
  }

  /** Cada pose repinta a su ritmo: las quietas más espaciado, las vivas más fluido. */
  private fun frameIntervalFor(anim: PetAnimation): Long = when (anim) {
    PetAnimation.Idle, PetAnimation.Sitting -> 80L
    PetAnimation.LookingAround, PetAnimation.Sniffing, PetAnimation.Wary,
    PetAnimation.Preening, PetAnimation.RequestingFood, PetAnimation.Peeking -> 45L
    PetAnimation.Cuddling, PetAnimation.Alert, PetAnimation.Basking -> 80L
    PetAnimation.Sleeping -> 120L
    PetAnimation.WatchingScreen -> 120L
    PetAnimation.Walking, PetAnimation.RequestingAttention, PetAnimation.Talking,
    PetAnimation.Scuffling, PetAnimation.Hugging, PetAnimation.Grooming,
    PetAnimation.BeingPetted, PetAnimation.Playing, PetAnimation.Eating,
    PetAnimation.Zoomies, PetAnimation.Digging, PetAnimation.Dancing,
    PetAnimation.Praised, PetAnimation.Corrected,
    PetAnimation.Arriving, PetAnimation.Greeting, PetAnimation.Leaving,
    PetAnimation.Stretching, PetAnimation.Yawning, PetAnimation.Scratching,
    PetAnimation.ShakingOff, PetAnimation.Sneezing, PetAnimation.Pouncing, PetAnimation.Rolling,
    PetAnimation.Startled, PetAnimation.ChasingTail, PetAnimation.Hiccup,
    PetAnimation.Stumbling, PetAnimation.Kicking, PetAnimation.Blocking,
    PetAnimation.Volleying -> 33L
  }

  /** Velocidad del dedo al soltar, en anchos de la vista por segundo. Sin tracker o sin ancho son 0. */
  private fun velocidadAlSoltar(event: MotionEvent): Pair<Float, Float> {
    val tr = tracker ?: return 0f to 0f
    tr.addMovement(event)
    tr.computeCurrentVelocity(1_000)
    val ancho = width.takeIf { it > 0 }?.toFloat() ?: return 0f to 0f
    val resultado = tr.xVelocity / ancho to tr.yVelocity / ancho
    tr.recycle()
    tracker = null
    return resultado
  }

    /** La capa detrás del cuerpo, con los faldones que ondean según el giro del vuelo. */
    private fun dibujarCapa(canvas: Canvas) {
        val paso = Math.min(width, height) / 100f
        val centroX = width / 2f
        val suelo = height * 0.44f
        val punta = height * 0.92f
        val aire = sin(Math.toRadians(giroDelVuelo.toDouble() * 2)).toFloat()
        capaPath.reset()
        capaPath.moveTo(centroX - 15f * paso, suelo)
        capaPath.lineTo(centroX + 15f * paso, suelo)
        capaPath.quadTo(
            centroX + 26f * paso, suelo + (punta - suelo) * 0.6f,
            centroX + 12f * paso + aire * 4f * paso, punta,
        )
        capaPath.quadTo(
            centroX, punta - 6f * paso + aire * -5f * paso,
            centroX - 12f * paso + aire * 4f * paso, punta,
        )
        capaPath.quadTo(
            centroX - 26f * paso, suelo + (punta - suelo) * 0.6f,
            centroX - 15f * paso, suelo,
        )
        capaPath.close()
        canvas.drawPath(capaPath, capaPaint)
    }

  /**
   * Ring radii are 34, 25 and 16 units times the portal amount, and each oval's height is 0.62 of
   * its width. Each ring's own alpha is also scaled by that amount, so at 0.5 each ring is half as
   * opaque. The largest ring is drawn first, so smaller rings lie on top.
   */
  private fun dibujarPortal(canvas: Canvas) {
    // Tres anillos escalonados que crecen con el portal.
    val p = Math.min(width, height) / 100f
    val cx = width / 2f
    val cy = height / 2f
    val t = portal.coerceIn(0f, 1f)
    val capas = arrayOf(0x66A16BE8L, 0x9963C8F5L, 0xCCFFFFFFL)
    for (i in capas.indices) {
      val r = (34f - i * 9f) * p * t
      if (r <= 0f) {
        continue
      }
      portalPaint.color = capas[i].toInt()
      portalPaint.alpha = (portalPaint.alpha * t).toInt().coerceIn(0, 255)
      canvas.drawOval(cx - r, cy - r * 0.62f, cx + r, cy + r * 0.62f, portalPaint)
    }
  }

  private fun canBlink(): Boolean = animation != PetAnimation.Sleeping && visualState.mood != PetMood.Sleeping

  /**
   * Low energy (under 30) blinks more often, and Alert or Wary blinks less often. One time in
   * five, the gap is only 180 to 320 ms, which gives a quick second blink.
   */
  private fun scheduleNextBlink() {
    val baseDelay = when {
      visualState.energy < 30 -> Random.nextLong(1_200, 3_000)
      animation == PetAnimation.Alert || animation == PetAnimation.Wary -> Random.nextLong(4_500, 9_000)
      else -> Random.nextLong(2_600, 6_500)
    }
    nextBlinkAt = SystemClock.uptimeMillis() + if (Random.nextInt(5) == 0) Random.nextLong(180, 320) else baseDelay
  }

  /**
   * Paths are checked in order: Rive draws nothing, then a borrowed frame, then scene-drawn, then
   * portal rings, then the cape, then emerging from the portal, then the plain body. Coins appear
   * only on the plain path.
   */
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Con el motor Rive dibuja otra vista.
    if (motor == MotorDeRender.Rive) {
      return
    }
    // Los cuadros prestados por la escena vencen solos.
    cuadroDeLaEscena?.let {
      // The lease is checked here, so an expired frame is dropped at the next draw; clearing it
      // through the setter also requests another redraw.
      if (SystemClock.uptimeMillis() - cuadroDeLaEscenaAt > CUADRO_PRESTADO_VENCE_MS) {
        cuadroDeLaEscena = null
      }
    }
    cuadroDeLaEscena?.let { prestado ->
      canvas.save()
      canvas.translate(desfaseEnLaEscena.first, desfaseEnLaEscena.second)
      if (!miraALaDerechaEnLaEscena) {
        canvas.scale(-1f, 1f, width / 2f, height / 2f)
      }
      sprite.draw(canvas, width, height, prestado)
      canvas.restore()
      return
    }
    if (laDibujaLaEscena) {
      return
    }
    if (portal > 0f) {
      dibujarPortal(canvas)
    }
    if (llevaCapa) {
      // Al despegar el cuerpo se estira hacia arriba y se afina.
      canvas.save()
      // The stretch pivots at 75% of the height, so the lower body stays roughly in place while
      // the top rises.
      val despegue = despegue
      if (despegue > 0f) {
        val venida = sin(despegue * Math.PI).toFloat()
        canvas.scale(1f - 0.12f * venida, 1f + 0.18f * venida, width / 2f, height * 0.75f)
      }
      // The rotation applies to both the cape and the body, since both are drawn inside the same
      // save and restore.
      canvas.rotate(giroDelVuelo, width / 2f, height / 2f)
      dibujarCapa(canvas)
      sprite.draw(canvas, width, height, buildFrame())
      canvas.restore()
      return
    }
    if (salidaDelPortal < 1f) {
      if (salidaDelPortal <= 0f) {
        // When fully inside the portal, no body is drawn; rings already painted for a positive
        // portal remain.
        return
      }
      val t = salidaDelPortal.coerceIn(0f, 1f)
      canvas.save()
      val u = Math.min(width, height) / 100f
      val cx = width / 2f
      val cy = height / 2f
      // The clip radius follows the portal size but never drops below 0.4 of it; portal 0 still
      // gives 13.6 units. The clip runs from the ring's top edge to the bottom of the view.
      val radio = 34f * u * portal.coerceAtLeast(0.4f)
      recorteDelPortal.reset()
      recorteDelPortal.addRect(cx - radio, cy - radio * 0.62f, cx + radio, height.toFloat(), Path.Direction.CW)
      canvas.clipPath(recorteDelPortal)
      // Sube desde el portal y crece a medida que sale.
      canvas.translate(0f, height * 0.16f * (1f - t))
      val esc = 0.72f + 0.28f * t
      canvas.scale(esc, esc, cx, cy)
      sprite.draw(canvas, width, height, buildFrame())
      canvas.restore()
      return
    }
    sprite.draw(canvas, width, height, buildFrame())
    dibujarMonedas(canvas)
  }

  /** Las monedas suben desde la cabeza de la mascota y se desvanecen. */
  private fun dibujarMonedas(canvas: Canvas) {
    if (monedasCuantas <= 0) {
      return
    }
    // Once progress passes 1, the burst ends and the count goes back to zero.
    val avance = MonedasQueSuben.avance(monedasDesde, SystemClock.uptimeMillis())
    if (avance > 1f) {
      monedasCuantas = 0
      return
    }
    val frame = buildFrame()
    // The origin sits just above the head, found from the frame's vertical axis scaled by the box
    // that the equipped cosmetics need. It is shifted sideways by the pose's dx.
    val escala = Math.min(width, height) / Cosmeticos.cajaQueNecesita(frame.equipado)
    val eje = ejeVerticalDe(frame)
    val alturaCabeza = eje.cuello - (eje.coronilla - eje.cuello) * 0.08f
    val origenY = height - alturaCabeza * escala
    val cuerpoPx = 62f * escala * frame.squash * frame.growthStage.bodyScale *
        frame.growthStage.headRatio
    val origenX = width / 2f + frame.dx * cuerpoPx
    for (moneda in MonedasQueSuben.cuadro(avance, monedasCuantas, origenX, origenY, escala)) {
      monedaPaint.alpha = moneda.alfa
      monedaBordePaint.alpha = moneda.alfa
      monedaBordePaint.strokeWidth = moneda.radio * 0.26f
      canvas.drawCircle(moneda.x, moneda.y, moneda.radio, monedaPaint)
      canvas.drawCircle(moneda.x, moneda.y, moneda.radio, monedaBordePaint)
    }
    // Requests another frame on the next display frame until the burst ends, independent of the
    // pose's frame interval.
    postInvalidateOnAnimation()
  }

  /**
   * animFrame is seconds since the animation started, times OverlayBus.velocidad. The pose comes
   * from one of three sources: the drag body, the walk gait, or PetPose.
   */
  private fun buildFrame(): SpriteFrame {
    val now = SystemClock.uptimeMillis()
    val animFrame = ((now - animStartedAt) / 1000f) * OverlayBus.velocidad
    val blink = if (blinkStartedAt != 0L) 1f else 0f
    val respiracion = PetPose.respiracion(animation, animFrame, visualState.energy, visualState.wellbeing)
    val squashObjetivo: Float
    val hopObjetivo: Float
    val tiltObjetivo: Float
    val rotacion: Float
    val dx: Float
    // The drag pose stays in charge after release until stretch falls below 0.001 and tilt below
    // 0.05.
    if (isDragging || arrastre.estiramiento > 0.001f || abs(arrastre.inclinacion) > 0.05f) {
      // Mientras la mano la lleva (o el cuerpo todavía se relaja), manda el arrastre.
      squashObjetivo = arrastre.squash
      tiltObjetivo = arrastre.inclinacionDeLaCabeza
      rotacion = arrastre.inclinacion
      hopObjetivo = 0f
      dx = 0f
    } else if (animation == PetAnimation.Walking) {
      squashObjetivo = respiracion + 1f
      // Hop is the absolute sine of the gait phase, so there are two bumps per cycle with peaks of
      // 0.18 at full speed. Tilt is 3.5 against the facing direction.
      hopObjetivo = abs(sin(walkPhase * 2f * PI.toFloat())) * 0.18f * velocidadCaminata
      tiltObjetivo = velocidadCaminata * (if (facingRight) -3.5f else 3.5f)
      rotacion = 0f
      dx = 0f
    } else {
      val pose = PetPose.conMicroMovimientos(PetPose.de(animation, animFrame, respiracion), animation, animFrame)
      squashObjetivo = pose.squash
      hopObjetivo = pose.hop
      tiltObjetivo = pose.headTilt
      rotacion = pose.rotacion
      dx = pose.dx
    }
    // While dragging, the frame shows Playing but the stored animation is left unchanged.
    val anim = if (isDragging) PetAnimation.Playing else animation
    val reaccionando = now < reactionUntil
    val mood = if (reaccionando) PetMood.Happy else visualState.mood
    val bienestar = if (reaccionando) max(visualState.wellbeing, 70) else visualState.wellbeing
    // Mezcla suave entre la pose anterior y la actual.
    val paso = ((now - animStartedAt) / MEZCLA_MS.toFloat()).coerceIn(0f, 1f)
    // Smoothstep over 180 ms: at 90 ms the linear 0.5 stays 0.5, and at 45 ms 0.25 becomes about
    // 0.156.
    val s = paso * paso * (3f - 2f * paso)
    val squash = poseAnteriorSquash + (squashObjetivo - poseAnteriorSquash) * s
    val hop = poseAnteriorHop + (hopObjetivo - poseAnteriorHop) * s
    val tilt = poseAnteriorTilt + (tiltObjetivo - poseAnteriorTilt) * s
    ultimoSquash = squash
    ultimoHop = hop
    ultimoTilt = tilt
    // Cola y orejas siguen al cuerpo con atraso.
    colaSeguida += (hop - colaSeguida) * ARRASTRE_COLA
    orejasSeguidas += (tilt - orejasSeguidas) * ARRASTRE_OREJAS
    val miraPantalla = anim == PetAnimation.WatchingScreen
    val retrasoCola = hop - colaSeguida
    val retrasoOrejas = tilt - orejasSeguidas
    val globito = GlobitoDePensamiento.de(visualState.corazones, anim == PetAnimation.Sleeping)
    return SpriteFrame(
        mood,
        anim,
        animFrame,
        facingRight,
        miraPantalla,
        blink,
        walkPhase,
        squash,
        hop,
        tilt,
        globito = globito,
        manoEn = manoEn,
        manoLateral = manoLateral,
        growthStage = visualState.growthStage,
        marcas = visualState.marcas,
        wellbeing = bienestar,
        species = visualState.species,
        appearanceVariant = visualState.appearanceVariant,
        tailLag = retrasoCola,
        earLag = retrasoOrejas,
        rotacion = rotacion,
        dx = dx,
        equipado = visualState.equipado,
        pelo = visualState.pelo,
        colorPrincipal = visualState.colorPrincipal,
        genoma = visualState.genoma,
        intensidadDelAdn = visualState.intensidadDelAdn,
    )
  }

  /**
   * The four handled actions all return true, so this view keeps the whole gesture.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      // Resets every gesture statistic, the tracker and the drag body. Menu mode is taken from
      // hayMenuAbierto. onAtencion and onDragStart fire on each touch-down, even if the gesture
      // later proves to be a tap.
      MotionEvent.ACTION_DOWN -> {
        onAtencion?.invoke()
        downRawX = event.rawX
        downRawY = event.rawY
        downAt = SystemClock.uptimeMillis()
        isDragging = false
        // Con el menú abierto, el toque nuevo es parte del menú.
        menuOpen = hayMenuAbierto
        recorridoPx = 0f
        cambiosDeSentido = 0
        sentido = 0
        acariciando = false
        ultimoX = event.rawX
        ultimoY = event.rawY
        presionMaxima = event.pressure
        presiones.observar(event.pressure)
        tracker?.recycle()
        tracker = VelocityTracker.obtain().apply { addMovement(event) }
        arrastre.reiniciar()
        vManoX = 0f
        vManoY = 0f
        ultimoMovimientoAt = downAt
        if (!menuOpen) {
          handler.postDelayed(longPressRunnable, LONG_PRESS_MS)
        }
        onDragStart?.invoke()
        return true
      }

      MotionEvent.ACTION_MOVE -> {
        tracker?.addMovement(event)
        run {
          val ahora = SystemClock.uptimeMillis()
          // dt is at least 1 ms, so two events in the same millisecond do not divide by zero. Hand
          // velocity is in view widths per second.
          val dt = (ahora - ultimoMovimientoAt).coerceAtLeast(1).toFloat() / 1000f
          val ancho = width.takeIf { it > 0 }?.toFloat() ?: 1f
          vManoX = (event.rawX - ultimoX) / ancho / dt
          vManoY = (event.rawY - ultimoY) / ancho / dt
          ultimoMovimientoAt = ahora
        }
        val totalX = event.rawX - downRawX
        val totalY = event.rawY - downRawY
        val paso = event.rawX - ultimoX
        val pasoY = event.rawY - ultimoY
        recorridoPx += hypot(paso, pasoY)
        ultimoX = event.rawX
        ultimoY = event.rawY
        presionMaxima = max(presionMaxima, event.pressure)
        // Cuenta los cambios de sentido horizontal para detectar la caricia.
        if (abs(paso) > touchSlop / 2f) {
          val s = if (paso > 0f) 1 else -1
          if (sentido != 0 && s != sentido) {
            cambiosDeSentido++
          }
          sentido = s
        }
        // Two reversals, such as right then left then right, mark petting for the rest of the
        // gesture. Petting cancels a drag through onArrastreDeshecho and also cancels the long
        // press.
        if (!acariciando && cambiosDeSentido >= 2) {
          acariciando = true
          if (isDragging) {
            isDragging = false
            onArrastreDeshecho?.invoke()
          }
          handler.removeCallbacks(longPressRunnable)
        }
        if (acariciando) {
          responderEnVivo(event)
        }
        if (menuOpen) {
          onMenuMove?.invoke(event.rawX, event.rawY)
          return true
        }
        if (acariciando) {
          return true
        }
        // A drag starts when the total offset exceeds the slop on either axis. Restarting
        // animStartedAt blends the drag pose in over 180 ms.
        if (!isDragging && (abs(totalX) > touchSlop || abs(totalY) > touchSlop)) {
          isDragging = true
          handler.removeCallbacks(longPressRunnable)
          animStartedAt = SystemClock.uptimeMillis()
          if (running && !paused) {
            handler.removeCallbacks(frameRunnable)
            handler.post(frameRunnable)
          }
        }
        if (isDragging) {
          onDrag?.invoke(totalX, totalY)
        }
        return true
      }

      // Release is handled in priority order: an open menu, then a drag, then gesture
      // classification. A drag ending without enough speed hands control back to the behavior
      // engine.
      MotionEvent.ACTION_UP -> {
        handler.removeCallbacks(longPressRunnable)
        val duracion = SystemClock.uptimeMillis() - downAt
        val (velocidadX, velocidadY) = velocidadAlSoltar(event)
        if (menuOpen) {
          menuOpen = false
          onMenuRelease?.invoke(event.rawX, event.rawY)
        } else if (isDragging) {
          isDragging = false
          walkRemainder = 0f
          if (Lanzamiento.esLanzamiento(velocidadX, velocidadY)) {
            onLanzada?.invoke(velocidadX, velocidadY)
          } else {
            onDragEnd?.invoke()
            reconsiderBehavior()
          }
        } else {
          resolverTrato(duracion, event)
        }
        return true
      }

      // No gesture is classified here. Live petting and hand position are cleared, an open menu is
      // cancelled, and a drag ends through onDragEnd without a fling.
      MotionEvent.ACTION_CANCEL -> {
        handler.removeCallbacks(longPressRunnable)
        tracker?.recycle()
        tracker = null
        tratoEnVivo = null
        manoEn = null
        manoLateral = 0f
        acariciando = false
        if (menuOpen) {
          menuOpen = false
          onMenuCancel?.invoke()
        }
        if (isDragging) {
          isDragging = false
          onDragEnd?.invoke()
        }
        return true
      }
    }
    return super.onTouchEvent(event)
  }

  /**
   * Reacción mientras la mano acaricia: rápido es un reto, despacio una
   * caricia. Si el trato no cambia, solo se estira la reacción en curso.
   */
  private fun responderEnVivo(event: MotionEvent) {
    val ancho = width.takeIf { it > 0 }?.toFloat() ?: 1f
    val duracion = (SystemClock.uptimeMillis() - downAt).coerceAtLeast(1L)
    val velocidad = recorridoPx / ancho / (duracion / 1000f)
    val trato = when {
      velocidad >= 3f -> Trato.Reto
      else -> Trato.Caricia
    }
    val altura = if (height > 0) {
      (event.y / height).coerceIn(0f, 1f)
    } else {
      0.5f
    }
    manoEn = altura
    manoLateral = if (width > 0) {
      (event.x / width * 2f - 1f).coerceIn(-1f, 1f)
    } else {
      0f
    }
    invalidate()
    if (trato != tratoEnVivo) {
      tratoEnVivo = trato
      val pose = if (trato == Trato.Reto) {
        PetReaccion.alReto(visualState)
      } else {
        PetReaccion.aLaCaricia(visualState, altura)
      }
      playAnimation(pose, DURACION_EN_VIVO_MS)
    } else {
      reactionUntil = SystemClock.uptimeMillis() + DURACION_EN_VIVO_MS
    }
  }

  /**
   * Builds the gesture from path length in view widths, reversals, speed, the tap count this tap
   * would reach, and peak pressure. Caricia and Toque stamp OverlayBus.ultimoAlientoMs; Reto does
   * not. A Toque held longer than TAP_MAX_MS produces no reaction or callbacks.
   */
  private fun resolverTrato(duracion: Long, event: MotionEvent) {
    tratoEnVivo = null
    manoEn = null
    manoLateral = 0f
    val ancho = width.takeIf { it > 0 }?.toFloat() ?: 1f
    val recorridoEnAnchos = recorridoPx / ancho
    // At least 1 ms, so a zero duration still gives a finite speed.
    val segundos = (duracion / 1000f).coerceAtLeast(0.001f)
    presiones.observar(presionMaxima)
    val gesto = Gesto(
        duracionMs = duracion,
        recorrido = recorridoEnAnchos,
        idasYVueltas = cambiosDeSentido,
        velocidad = recorridoEnAnchos / segundos,
        seguidos = toquesSeguidosAhora(),
        presion = presionMaxima,
        presionUtil = presiones.esUtil(),
    )
    val trato = LecturaDelGesto.clasificar(gesto)
    val altura = if (height > 0) (event.y / height).coerceIn(0f, 1f) else 0.5f
    when (trato) {
      Trato.Caricia -> {
        playAnimation(PetReaccion.aLaCaricia(visualState, altura))
        OverlayBus.ultimoAlientoMs = SystemClock.uptimeMillis()
        onTrato?.invoke(Trato.Caricia)
      }
      Trato.Reto -> playAnimation(PetReaccion.alReto(visualState)).also { onTrato?.invoke(Trato.Reto) }
      Trato.Toque -> if (duracion <= TAP_MAX_MS) {
        val dondeY = if (height > 0) event.y / height else 0.5f
        reactToTap(dondeY)
        OverlayBus.ultimoAlientoMs = SystemClock.uptimeMillis()
        // Varios toques seguidos, con la mascota libre y despierta, arrancan la práctica.
        val libre = !laDibujaLaEscena && !hayMenuAbierto && visualState.mood != PetMood.Sleeping
        // When ganasDeJugar reports enough taps while the pet is free, it sets a practice on
        // OverlayBus and asks the service, if present, for a visit.
        if (ganasDeJugar.toque(SystemClock.uptimeMillis(), libre)) {
          Log.i("PetOverlayView", "toc-toc-toc: arranca la pr\u00e1ctica")
          OverlayBus.practica = Practica(2)
          OverlayBus.service?.simularVisita("Chased", 10f, 1, false)
        }
        onTrato?.invoke(Trato.Toque)
        onTap?.invoke()
      }
    }
  }

  /** Cuántos toques seguidos sumaría uno nuevo ahora. */
  private fun toquesSeguidosAhora() = if (SystemClock.uptimeMillis() - ultimoToqueAt < SEGUIDILLA_MS) toquesSeguidos + 1 else 1

  /** Un toque que llegó por fuera de la vista: misma reacción, misma cuenta. */
  fun reaccionarAToqueExterno(dondeY: Float = 0.5f) = reactToTap(dondeY)

  /**
   * Unlike playAnimation, this does not fire onAnimacionPedida and is not deferred while hidden.
   * The duration comes from PetReaccion.
   */
  private fun reactToTap(dondeY: Float) {
    val now = SystemClock.uptimeMillis()
    toquesSeguidos = if (now - ultimoToqueAt < SEGUIDILLA_MS) toquesSeguidos + 1 else 1
    ultimoToqueAt = now
    val next = PetReaccion.alToque(visualState, dondeY, toquesSeguidos)
    val duration = PetReaccion.duracionMs(next)
    reactionUntil = now + duration
    setAnimation(next, duration)
    // Repinta enseguida en vez de esperar al próximo cuadro.
    if (running && !paused) {
      handler.removeCallbacks(frameRunnable)
      handler.post(frameRunnable)
    }
  }

  /**
   * stop() runs first, so no frame or long-press callback fires after detaching.
   */
  override fun onDetachedFromWindow() {
    stop()
    super.onDetachedFromWindow()
  }
}
