package expo.modules.petoverlay

import android.os.SystemClock

class PetOverlayServiceEntrarALaCasaCaminando1Paso1(
  private val service: PetOverlayService,
  private val onArrive: () -> Unit,
  private val startTime: Long,
  private val from: Int,
  private val to: Int,
) : Runnable {
  // Mueve el overlay de `from` a `to` en 700 ms, un paso cada 16 ms.
  override fun run() {
    // Without params the walk ends at once, and ocultarTodo is not called.
    val wm = service.params ?: run { onArrive(); return }
    val elapsed = SystemClock.uptimeMillis() - startTime
    // Progress comes from the clock, not the step count. For example, 350 ms gives 0.5, and from 0
    // to 200 gives x=100.
    val progress = (elapsed / 700f).coerceIn(0f, 1f)
    wm.x = (from + (to - from) * progress).toInt()
    service.safeUpdate(wm)
    if (progress < 1f) {
      service.mainHandler.postDelayed(this, 16L)
    } else {
      // Llegó al destino: oculta todo y avisa.
      service.ocultarTodo()
      onArrive()
    }
  }
}
