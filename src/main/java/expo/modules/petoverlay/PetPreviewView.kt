/*
 * Renders a standalone, continuously animated preview of the pet for an Expo native view. Prop
 * setters store each value and invalidate. A Choreographer callback reposts itself on every frame
 * while the view is attached and invalidates on every second one. Each onDraw works out elapsed
 * time, blink state and a kick-or-idle animation, and builds a SpriteFrame with fixed energia,
 * bienestar and wellbeing of 75. It hands that frame to the shared PetSprite, shifted so the
 * silhouette sits vertically centered.
 */
package expo.modules.petoverlay

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.Choreographer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlin.math.min

class PetPreviewView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  /**
   * One PetSprite is kept for the view's life because it caches its body gradient and reuses its
   * paints and paths between frames.
   */
  private val sprite = PetSprite()

  private var species = PetSpecies.Original
  private var appearanceVariant = PetAppearanceVariant.Other
  private var growthStage = PetGrowthStage.Adult
  private var marcas = RunasDeCrianza.Nivel.Limpia
  private var colorPrincipal = 0x000000
  private var pelo: String? = null
  private var mood = PetMood.Neutral
  private var deEspaldas = false
  private var siemprePeleando = false
  private var equipoTexto: String? = null
  private var preciadosTexto: String? = null
  private var equipado: Equipado = Equipado.NADA
  private var genoma: Genoma? = null
  private var intensidadDelAdn = 0.0f

  /**
   * Zero point for elapsed, which drives every time-based pose and effect; it is never reset, so
   * animations keep running across prop changes.
   */
  private val startedAt = SystemClock.uptimeMillis()
  /**
   * The first blink comes 2.5 s after creation; onDraw schedules the later ones.
   */
  private var nextBlinkAt = startedAt + 2500L
  /**
   * 0 means no blink is in progress.
   */
  private var blinkStartedAt = 0L
  private var saltaCuadro = false

  private val frameCallback = object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      // The flag is flipped each frame and the view invalidates only when it becomes false, so it
      // redraws on every second frame: about 30 times a second when callbacks arrive 60 times a
      // second.
      saltaCuadro = !saltaCuadro
      if (!saltaCuadro) invalidate()
      // Stops reposting once detached; onAttachedToWindow posts the callback again.
      if (isAttachedToWindow) {
        Choreographer.getInstance().postFrameCallback(this)
      }
    }
  }

  init {
    // Clears the will-not-draw flag so Android calls onDraw for this view.
    setWillNotDraw(false)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    Choreographer.getInstance().postFrameCallback(frameCallback)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    Choreographer.getInstance().removeFrameCallback(frameCallback)
  }

  fun setSpecies(v: String) {
    // valueOf matches names exactly, case included, and throws on anything else; runCatching turns
    // that into the fallback. The other enum setters work the same way.
    species = runCatching { PetSpecies.valueOf(v) }.getOrDefault(PetSpecies.Original)
    invalidate()
  }

  fun setVariant(v: String) {
    appearanceVariant =
      runCatching { PetAppearanceVariant.valueOf(v) }.getOrDefault(PetAppearanceVariant.Other)
    invalidate()
  }

  fun setStage(v: String) {
    growthStage = runCatching { PetGrowthStage.valueOf(v) }.getOrDefault(PetGrowthStage.Adult)
    invalidate()
  }

  fun setMarcas(v: String?) {
    marcas = RunasDeCrianza.Nivel.fromJs(v)
    invalidate()
  }

  fun setColor(v: Int) {
    colorPrincipal = v
    invalidate()
  }

  fun setPelo(v: String?) {
    // Blank strings are stored as null.
    pelo = v?.ifBlank { null }
    invalidate()
  }

  fun setMood(v: String) {
    mood = runCatching { PetMood.valueOf(v) }.getOrDefault(PetMood.Neutral)
    invalidate()
  }

  fun setEquipmentText(v: String?) {
    equipoTexto = v
    // Both equipment setters rebuild equipado from the two stored texts, so the two props can
    // arrive in either order.
    equipado = Equipado.deTexto(equipoTexto, preciadosTexto)
    invalidate()
  }

  fun setPreciados(v: String?) {
    preciadosTexto = v
    equipado = Equipado.deTexto(equipoTexto, preciadosTexto)
    invalidate()
  }

  fun setDeEspaldas(v: Boolean) {
    deEspaldas = v
    invalidate()
  }

  fun setSiemprePeleando(v: Boolean) {
    siemprePeleando = v
    invalidate()
  }

  fun setGenoma(v: String?) {
    genoma = Genoma.deJson(v)
    invalidate()
  }

  fun setIntensidad(v: Double) {
    // Clamped to 0..1, so 1.7 becomes 1.0.
    intensidadDelAdn = v.toFloat().coerceIn(0.0f, 1.0f)
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (width <= 0 || height <= 0) return

    val now = SystemClock.uptimeMillis()
    val elapsed = (now - startedAt) / 1000.0f
    // Starts a blink once the scheduled time has passed. This check runs only inside onDraw, so
    // the start and end of a blink snap to redraws.
    if (blinkStartedAt == 0L && now >= nextBlinkAt) {
      blinkStartedAt = now
    }
    // A blink lasts until the first draw more than 120 ms after it began; the next one is then
    // scheduled 2.5 to 5.2 s later.
    if (blinkStartedAt != 0L && now - blinkStartedAt > 120L) {
      blinkStartedAt = 0L
      nextBlinkAt = now + (2500L..5200L).random()
    }

    val blink = if (blinkStartedAt != 0L) 1f else 0f
    // With a back item that has an attack effect, the pet kicks all the time if siemprePeleando is
    // set. Otherwise it kicks during the last 2.5 s of each 5.5 s cycle: elapsed 8.7 gives 8.7 %
    // 5.5 = 3.2, which is over 3.0, so Kicking.
    val achuchando = Cosmeticos.tieneEfectoDeAtaque(equipado.lomo) &&
      (siemprePeleando || (elapsed % 5.5f) > 3.0f)
    val animation = if (achuchando) PetAnimation.Kicking else PetAnimation.Idle
    val respiracion = PetPose.respiracion(
      animation = animation,
      elapsed = elapsed,
      energia = 75,
      bienestar = 75,
    )
    val pose = PetPose.conMicroMovimientos(
      pose = PetPose.de(animation, elapsed, respiracion),
      animation = animation,
      elapsed = elapsed,
    )

    val frame = SpriteFrame(
      mood = mood,
      animation = animation,
      elapsed = elapsed,
      facingRight = true,
      deEspaldas = deEspaldas,
      blink = blink,
      squash = pose.squash,
      hop = pose.hop,
      headTilt = pose.headTilt,
      rotacion = pose.rotacion,
      dx = pose.dx,
      growthStage = growthStage,
      marcas = marcas,
      wellbeing = 75,
      species = species,
      appearanceVariant = appearanceVariant,
      colorPrincipal = colorPrincipal,
      pelo = pelo,
      equipado = equipado,
      genoma = genoma,
      intensidadDelAdn = intensidadDelAdn,
    )
    dibujarCentrada(canvas, frame)
  }

  private fun dibujarCentrada(canvas: Canvas, frame: SpriteFrame) {
    val scale = min(width, height) / CAJA_CON_ARMA
    // The vertical axis comes from a resting copy of the frame (Idle, time 0, no squash, no hop),
    // so the centering offset does not move with the animation.
    val eje = ejeVerticalDe(frame.copy(animation = PetAnimation.Idle, elapsed = 0f, squash = 1f, hop = 0f))
    val contentCenterY = height - eje.medioDeLaSilueta * scale
    // Example: a 268 px square gives scale 2. With a silhouette middle of 40 units, contentCenterY
    // is 268 − 80 = 188 and the offset is 134 − 188 = −54, which moves the drawing up 54 px.
    val offsetY = (height / 2f) - contentCenterY
    canvas.save()
    canvas.translate(0f, offsetY)
    // The forced box makes PetSprite scale by CAJA_DEL_PROBADOR whatever equipment is worn.
    sprite.draw(canvas, width, height, frame, CAJA_DEL_PROBADOR)
    canvas.restore()
  }
}
