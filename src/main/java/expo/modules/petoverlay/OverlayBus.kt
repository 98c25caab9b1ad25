package expo.modules.petoverlay

import android.os.Handler
import android.os.Looper

/**
 * Canal entre el Service del overlay y el Module (Expo).
 *
 * Estado + listener simple.
 */
object OverlayBus {
  @Volatile var service: PetOverlayService? = null
  @Volatile var isRunning: Boolean = false
    private set
  @Volatile var lastState: PetVisualState = PetVisualState()
    set(value) {
      // Si el llamador no trae voiceSeed pero el estado previo tenía uno,
      // heredamos la semilla previa.
      field = if (value.voiceSeed == 0 && field.voiceSeed != 0) {
        // A voiceSeed of 0 means none was given. Once set, a seed cannot be cleared back to 0
        // through this setter.
        value.copy(voiceSeed = field.voiceSeed)
      } else value
    }

  // Motor con el que está viva, y por qué no es el preferido si se cayó.
  @Volatile var motorEnUso: MotorDeRender = MotorDeRender.PREDETERMINADO
  var motivoDeRive: String = "todavía no se intentó cargar el arte"

  // 1 = velocidad normal.
  var velocidad: Float = 1f

  // Arrancan encendidos.
  @Volatile var sonido: Boolean = true
  @Volatile var tacto: Boolean = true

  var sonidoDeLaApp: Boolean = true

  @Volatile var practica: Practica? = null

  @Volatile var parlanchina: Boolean = false

  @Volatile var hayPartidoEnEscena: Boolean = false

  // Última vez que sopló. Muy en el pasado = nunca sopló en esta sesión.
  @Volatile var ultimoAlientoMs: Long = Long.MIN_VALUE / 2

  // ¿La app está al frente?
  @Volatile var appAlFrente: Boolean = false

  interface Listener {
    fun onRunningChanged(running: Boolean)
    fun onTapped()
  }

  @Volatile var listener: Listener? = null

  /**
   * Listener callbacks always run on the main thread, whichever thread notifies.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  // Últimas coords conocidas, sólo en memoria.
  /**
   * Coordenada X relativa al screen size desde la última vez que algún
   * shell persistió la posición. `null` mientras nadie se movió.
   */
  var lastRelativeX: Float? = null

  /** Coordenada Y relativa al screen size, mismo patrón que [lastRelativeX]. */
  @Volatile var lastRelativeY: Float? = null

  fun notifyTapped() {
    mainHandler.post { listener?.onTapped() }
  }

  fun notifyRunningChanged(running: Boolean) {
    // Only a real change is posted, so repeated calls with the same value notify once.
    if (isRunning == running) return
    isRunning = running
    mainHandler.post { listener?.onRunningChanged(running) }
  }
}
