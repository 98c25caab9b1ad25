package expo.modules.petoverlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.SystemClock
import android.view.Choreographer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.io.InputStream
import kotlin.math.min
import kotlin.random.Random

/**
 * Vista: la ceremonia del ADN. La foto se deshace en polvo, el polvo forma
 * una hélice hasta que llega el genoma (o se apaga si fracasa el guardado),
 * viaja a la mascota y la revela. Los tiempos los lleva [CeremoniaDelAdn];
 * al terminar se avisa una sola vez con `onTerminada`.
 */
class CeremoniaDelAdnView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  private val onTerminada by MapEventDispatcher()

  private val sprite = PetSprite()

  private val voz = VozDeLaMascota(context)

  private var species = PetSpecies.Original
  private var appearanceVariant = PetAppearanceVariant.Other
  private var growthStage = PetGrowthStage.Adult
  private var colorPrincipal = 0
  private var pelo: String? = null
  private var mood = PetMood.Neutral
  private var genoma: Genoma? = null
  private var intensidadDelAdn = 0f

  /** Semilla de la voz: los sonidos van en su tono. */
  private var semilla = 0

  private var foto: Bitmap? = null
  private var particulas: List<CeremoniaDelAdn.Particula> = polvo(null)

  /** El reloj de la ceremonia arranca con la vista. */
  private val inicioMs = SystemClock.uptimeMillis()
  private var llegoEnMs: Long? = null
  private var fracasoEnMs: Long? = null

  /** El último momento visto, para que cada sonido suene una vez. */
  private var ultimoTiempo: CeremoniaDelAdn.Tiempo? = null
  private var avisada = false

  private val pincelDelPolvo = Paint(Paint.ANTI_ALIAS_FLAG)
  private val pincelDeLaFoto = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  private val rectDeLaFoto = RectF()

  private val frameCallback = object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      avanzar()
      invalidate()
      if (isAttachedToWindow) Choreographer.getInstance().postFrameCallback(this)
    }
  }

  init {
    // View groups skip onDraw by default.
    setWillNotDraw(false)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    Choreographer.getInstance().postFrameCallback(frameCallback)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    Choreographer.getInstance().removeFrameCallback(frameCallback)
    voz.soltar()
  }

  // ── Setters ───────────────────────────────────────────────────────────

  fun setFotoUri(uri: String?) {
    // An unreadable photo is the same as none: plain particles.
    foto = uri?.takeIf { it.isNotBlank() }?.let { runCatching { decodificar(it) }.getOrNull() }
    particulas = polvo(foto)
    invalidate()
  }

  fun setGenoma(json: String?) {
    genoma = Genoma.deJson(json)
    // The save has arrived once a genome comes; only the first arrival counts.
    if (!json.isNullOrBlank() && llegoEnMs == null) llegoEnMs = transcurrido()
    invalidate()
  }

  fun setFracaso(on: Boolean) {
    if (on && fracasoEnMs == null) fracasoEnMs = transcurrido()
    invalidate()
  }

  fun setSpecies(v: String) {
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

  fun setColor(v: Int) { colorPrincipal = v; invalidate() }

  fun setPelo(v: String?) { pelo = v?.ifBlank { null }; invalidate() }

  fun setMood(v: String) {
    mood = runCatching { PetMood.valueOf(v) }.getOrDefault(PetMood.Neutral)
    invalidate()
  }

  fun setSemilla(v: Int) { semilla = v }

  fun setIntensidadHoy(v: Double) {
    intensidadDelAdn = v.toFloat().coerceIn(0f, 1f)
    invalidate()
  }

  // ── El tiempo ─────────────────────────────────────────────────────────

  private fun transcurrido() = SystemClock.uptimeMillis() - inicioMs

  private fun momento() = CeremoniaDelAdn.momento(transcurrido(), llegoEnMs, fracasoEnMs)

  /** Suena al entrar en cada momento que suena, y avisa una vez al terminar. */
  private fun avanzar() {
    val tiempo = momento().tiempo
    if (tiempo != ultimoTiempo) {
      ultimoTiempo = tiempo
      when (tiempo) {
        CeremoniaDelAdn.Tiempo.SE_DESHACE -> sonar(SonidoDeLaCeremonia.Momento.SE_DESHACE)
        CeremoniaDelAdn.Tiempo.SE_INCORPORA -> sonar(SonidoDeLaCeremonia.Momento.SE_INCORPORA)
        CeremoniaDelAdn.Tiempo.REVELACION -> sonar(SonidoDeLaCeremonia.Momento.REVELACION)
        else -> {}
      }
    }
    if (tiempo == CeremoniaDelAdn.Tiempo.TERMINADA && !avisada) {
      avisada = true
      onTerminada(emptyMap())
    }
  }

  /** Las muestras del momento, por la voz de la app y bajo la regla de los sonidos de la app. */
  private fun sonar(m: SonidoDeLaCeremonia.Momento) {
    voz.sonar("ceremonia: $m") { SonidoDeLaCeremonia.muestras(m, semilla) }
  }

  // ── La foto y el polvo ────────────────────────────────────────────────

  /** La foto desde una ruta, un `file://` o un `content://`, achicada a no más de ~512 px. */
  private fun decodificar(uri: String): Bitmap? {
    val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    abrir(uri).use { BitmapFactory.decodeStream(it, null, opt) }
    var muestra = 1
    while (maxOf(opt.outWidth, opt.outHeight) / (muestra * 2) >= LADO_DE_LA_FOTO) muestra *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = muestra }
    return abrir(uri).use { BitmapFactory.decodeStream(it, null, opts) }
  }

  private fun abrir(uri: String): InputStream = when {
    uri.startsWith("content://") -> context.contentResolver.openInputStream(Uri.parse(uri))
      ?: throw IllegalArgumentException("no se puede abrir $uri")
    uri.startsWith("file://") -> File(Uri.parse(uri).path ?: uri.removePrefix("file://")).inputStream()
    else -> File(uri).inputStream()
  }

  /**
   * Una partícula por celda de una grilla sobre la foto, con el color de la
   * foto en esa celda; sin foto, todas del mismo color claro.
   */
  private fun polvo(foto: Bitmap?): List<CeremoniaDelAdn.Particula> {
    val azar = Random(1)
    return List(CELDAS * CELDAS) { i ->
      val u = (i % CELDAS + 0.5f) / CELDAS
      val v = (i / CELDAS + 0.5f) / CELDAS
      val color = foto?.getPixel((u * foto.width).toInt(), (v * foto.height).toInt()) ?: COLOR_DEL_POLVO
      CeremoniaDelAdn.Particula(u, v, color, azar.nextFloat())
    }
  }

  // ── Pintado ───────────────────────────────────────────────────────────

  /** La foto encajada en un cuadrado centrado, y la mascota en el medio. */
  private fun lienzo(): CeremoniaDelAdn.Lienzo {
    val w = width.toFloat()
    val h = height.toFloat()
    val lado = min(w, h) * 0.7f
    val f = foto
    // The photo keeps its proportions inside the square; without one the square is the photo.
    val proporcion = if (f != null && f.height > 0) f.width.toFloat() / f.height else 1f
    val fotoAncho = if (proporcion >= 1f) lado else lado * proporcion
    val fotoAlto = if (proporcion >= 1f) lado / proporcion else lado
    return CeremoniaDelAdn.Lienzo(
      ancho = w,
      alto = h,
      fotoIzq = (w - fotoAncho) / 2f,
      fotoArriba = (h - fotoAlto) / 2f,
      fotoAncho = fotoAncho,
      fotoAlto = fotoAlto,
      mascotaCx = w / 2f,
      mascotaCy = h / 2f,
    )
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (width <= 0 || height <= 0) return

    val t = transcurrido()
    val m = momento()
    val l = lienzo()

    // La foto, limpia y después desvaneciéndose mientras se deshace.
    val alfaDeLaFoto = when (m.tiempo) {
      CeremoniaDelAdn.Tiempo.LA_FOTO -> 1f
      CeremoniaDelAdn.Tiempo.SE_DESHACE -> 1f - m.avance
      else -> 0f
    }
    foto?.takeIf { alfaDeLaFoto > 0f }?.let { f ->
      rectDeLaFoto.set(l.fotoIzq, l.fotoArriba, l.fotoIzq + l.fotoAncho, l.fotoArriba + l.fotoAlto)
      pincelDeLaFoto.alpha = (255 * alfaDeLaFoto).toInt()
      canvas.drawBitmap(f, null, rectDeLaFoto, pincelDeLaFoto)
    }

    // La mascota: aparece al incorporarse el polvo y queda revelada. Si
    // fracasó el guardado no aparece.
    val alfaDeLaMascota = when (m.tiempo) {
      CeremoniaDelAdn.Tiempo.SE_INCORPORA -> 0.5f * m.avance
      CeremoniaDelAdn.Tiempo.REVELACION -> 0.5f + 0.5f * m.avance
      CeremoniaDelAdn.Tiempo.TERMINADA -> if (fracasoEnMs == null) 1f else 0f
      else -> 0f
    }
    if (alfaDeLaMascota > 0f) dibujarMascota(canvas, l, t / 1000f, alfaDeLaMascota)

    // El polvo.
    val giro = CeremoniaDelAdn.giro(t)
    val radio = min(l.ancho, l.alto) * 0.009f
    for (p in particulas) {
      val punto = CeremoniaDelAdn.posicionDe(p, m, giro, l, radio)
      if (punto.alfa <= 0f) continue
      pincelDelPolvo.color = p.color
      pincelDelPolvo.alpha = (Color.alpha(p.color) * punto.alfa).toInt().coerceIn(0, 255)
      canvas.drawCircle(punto.x, punto.y, punto.radio, pincelDelPolvo)
    }
  }

  /** La mascota con su ADN, centrada en el punto del lienzo al que viaja el polvo. */
  private fun dibujarMascota(c: Canvas, l: CeremoniaDelAdn.Lienzo, segundos: Float, alfa: Float) {
    val respiracion = PetPose.respiracion(PetAnimation.Idle, segundos)
    val pose = PetPose.conMicroMovimientos(PetPose.de(PetAnimation.Idle, segundos, respiracion), PetAnimation.Idle, segundos)
    val frame = SpriteFrame(
      mood = mood,
      animation = PetAnimation.Idle,
      elapsed = segundos,
      squash = pose.squash,
      hop = pose.hop,
      headTilt = pose.headTilt,
      rotacion = pose.rotacion,
      dx = pose.dx,
      growthStage = growthStage,
      species = species,
      appearanceVariant = appearanceVariant,
      colorPrincipal = colorPrincipal,
      pelo = pelo,
      genoma = genoma,
      intensidadDelAdn = intensidadDelAdn,
    )
    val lado = min(l.ancho, l.alto) * 0.7f
    val escala = lado / CAJA_DEL_PROBADOR
    // The middle of the still silhouette goes on the point the dust flows into.
    val eje = ejeVerticalDe(frame.copy(elapsed = 0f, squash = 1f, hop = 0f))
    val capa = c.saveLayerAlpha(0f, 0f, l.ancho, l.alto, (255 * alfa).toInt().coerceIn(0, 255))
    c.translate(l.mascotaCx - lado / 2f, l.mascotaCy - (lado - eje.medioDeLaSilueta * escala))
    sprite.draw(c, lado.toInt(), lado.toInt(), frame, CAJA_DEL_PROBADOR)
    c.restoreToCount(capa)
  }

  private companion object {
    /** Partículas por lado de la grilla. */
    const val CELDAS = 28

    /** Lado mayor al que se achica la foto. */
    const val LADO_DE_LA_FOTO = 512

    /** El polvo sin foto. */
    const val COLOR_DEL_POLVO = 0xFFFFF1C9.toInt()
  }
}
