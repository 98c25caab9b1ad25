package expo.modules.petoverlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.os.SystemClock
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * El parque: el plano de `parque/plano.json`, las mascotas que recorren el sendero y se
 * desvían a los lugares ([Paseo]), la luz de la [hora] ([LuzDelDia], [Fogon]), los bichos y
 * el agua ([EfectosDelParque]) y los partidos de las canchas con su marcador en el piso.
 *
 * Se dibuja con Canvas en una proyección oblicua simple de las coordenadas del plano (x, z en
 * el piso, y hacia arriba), mirada desde una cámara que obedece [zoom], [seguir] y [enfocar]
 * sin salirse de [LimitesDeCamara].
 */
class ParqueView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  /** Cuántas mascotas pasean. */
  var cantidad = 1

  /** La hora del día, en horas (0..24); manda la luz y el fogón. */
  var hora = 12.0

  /** Si la cámara sigue a la primera mascota. */
  var seguir = false

  /** Acerca (más de 1) o aleja (menos de 1) la cámara. */
  var zoom = 1.0

  /** El nombre de un lugar del plano al que mira la cámara; manda sobre [seguir]. */
  var enfocar: String? = null

  private val sprite = PetSprite()

  private var species = PetSpecies.Original
  private var appearanceVariant = PetAppearanceVariant.Other
  private var growthStage = PetGrowthStage.Adult
  private var colorPrincipal = 0
  private var pelo: String? = null
  private var equipado: Equipado = Equipado.NADA
  private var genoma: Genoma? = null
  private var intensidadDelAdn = 0f

  /** El plano desde los assets; null si no se puede leer. */
  private val plano: Parque.Plano? = runCatching {
    context.assets.open("parque/plano.json").bufferedReader().use { Parque.deJson(it.readText()) }
  }.getOrNull()

  /** En qué punto del sendero sale cada paseo, calculado una vez. */
  private val salidas: Map<Paseo, Float> =
    plano?.let { p -> Paseo.TODOS.associateWith { it.dondeEnElSendero(p) } } ?: emptyMap()

  private val canchas: List<EnLaCancha> =
    plano?.canchas?.mapIndexed { i, c -> EnLaCancha(c, i + 1) } ?: emptyList()

  private val mascotas = ArrayList<Mascota>()

  private val desde = SystemClock.uptimeMillis()
  private var ultimoMs = 0L
  /** Segundos desde que se creó la vista. */
  private var t = 0f

  // ── La cámara ─────────────────────────────────────────────────────────

  private var camX = 0f
  private var camZ = 0f
  private var camGiro = GIRO_INICIAL
  private var camDistancia = DISTANCIA_BASE

  /** Píxeles por unidad del plano en este cuadro. */
  private var escala = 1f
  private var px = 0f
  private var py = 0f

  private val pincel = Paint(Paint.ANTI_ALIAS_FLAG)
  private val pincelDeTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
  private val pincelDeLuz = Paint()
  private val trazo = Path()

  private val cuadro = object : Runnable {
    override fun run() {
      invalidate()
      if (isAttachedToWindow) postOnAnimation(this)
    }
  }

  init {
    // View groups skip onDraw by default.
    setWillNotDraw(false)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    postOnAnimation(cuadro)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    removeCallbacks(cuadro)
  }

  fun setAspecto(
    species: String?,
    variant: String?,
    stage: String?,
    color: Int,
    pelo: String?,
    equipment: String?,
    genoma: String?,
    intensidad: Double,
  ) {
    this.species = PetSpecies.fromJs(species)
    appearanceVariant = PetAppearanceVariant.fromJs(variant)
    growthStage = if (stage == null) PetGrowthStage.Adult else PetGrowthStage.fromJs(stage)
    colorPrincipal = color
    this.pelo = pelo?.ifBlank { null }
    equipado = Equipado.deTexto(equipment)
    this.genoma = Genoma.deJson(genoma)
    intensidadDelAdn = intensidad.toFloat().coerceIn(0f, 1f)
    invalidate()
  }

  // ── Las mascotas ──────────────────────────────────────────────────────

  /** Una mascota del parque: por dónde va del sendero, de paseo o en la ronda del fogón. */
  private class Mascota(val indice: Int, var recorrido: Float) {
    var paseo: Paseo? = null
    var paseoDesde = 0f
    var paseos = 0
    var enLaRonda = false
    var volviendo = false
    var rondaDesde = 0f
    var desdeX = 0f
    var desdeZ = 0f

    var x = 0f
    var y = 0f
    var z = 0f
    var rumboX = 0f
    var rumboZ = 1f
    var visible = true
    var animacion = PetAnimation.Walking
    var objeto: String? = null
  }

  private fun moverMascota(m: Mascota, p: Parque.Plano, dt: Float) {
    val paseo = m.paseo
    if (paseo != null) {
      val s = t - m.paseoDesde
      val d = paseo.desvio(s)
      if (d != null) {
        m.x = d.x; m.y = d.y; m.z = d.z; m.rumboX = d.rumboX; m.rumboZ = d.rumboZ
        m.visible = d.visible
        m.animacion = if (paseo.quietaEnElLugar(s)) PetAnimation.Idle else PetAnimation.Walking
        m.objeto = paseo.objetos.takeIf { it.isNotEmpty() && paseo.llevaObjeto(s) }
        return
      }
      // Terminó el paseo: sigue por el sendero desde donde lo dejó.
      m.paseo = null
    }
    m.visible = true
    m.objeto = null
    m.y = 0f

    // La ronda del fogón: mientras está prendido va a su asiento; al apagarse vuelve al sendero.
    if (Fogon.encendido(hora.toFloat()) && !m.enLaRonda) {
      m.enLaRonda = true; m.volviendo = false
      m.desdeX = m.x; m.desdeZ = m.z; m.rondaDesde = t
    }
    if (m.enLaRonda) {
      if (!m.volviendo && !Fogon.encendido(hora.toFloat())) {
        m.volviendo = true
        m.desdeX = m.x; m.desdeZ = m.z; m.rondaDesde = t
      }
      val asiento = Fogon.asiento(m.indice, mascotas.size)
      val destino = if (m.volviendo) p.posicionEn(m.recorrido).punto else Parque.Punto(asiento.x, asiento.z)
      val paso = Fogon.enCamino(m.desdeX, m.desdeZ, destino.x, destino.z, t - m.rondaDesde)
      m.x = paso.x; m.z = paso.z
      if (!paso.llego) {
        m.rumboX = paso.rumboX; m.rumboZ = paso.rumboZ
        m.animacion = PetAnimation.Walking
        return
      }
      if (!m.volviendo) {
        m.rumboX = asiento.rumboX; m.rumboZ = asiento.rumboZ
        m.animacion = PetAnimation.Sitting
        return
      }
      m.enLaRonda = false
    }

    // El sendero: al pasar frente a la salida del paseo que le toca, se desvía si hay cupo.
    val antes = m.recorrido
    m.recorrido += VELOCIDAD * dt
    val siguiente = Paseo.TODOS.first { it.turno == (m.paseos + m.indice) % Paseo.TODOS.size }
    val salida = salidas.getValue(siguiente)
    if (Paseo.pasaPorEnfrente(antes, m.recorrido, p.largo, salida) &&
      mascotas.count { it.paseo === siguiente } < Paseo.CUPO
    ) {
      m.recorrido = salida
      m.paseo = siguiente
      m.paseoDesde = t
      m.paseos++
      moverMascota(m, p, 0f)
      return
    }
    val paso = p.posicionEn(m.recorrido)
    m.x = paso.punto.x; m.z = paso.punto.z
    m.rumboX = paso.rumboX; m.rumboZ = paso.rumboZ
    m.animacion = PetAnimation.Walking
  }

  // ── Las canchas ───────────────────────────────────────────────────────

  /**
   * Una cancha del plano con su partido (fútbol, vóley o pádel); otra cancha tiene un peloteo
   * entre sus dos jugadores. Un partido terminado muestra el final un rato y vuelve a empezar.
   */
  private class EnLaCancha(val cancha: Parque.Cancha, private var semilla: Int) {
    var futbol: PartidoDeFutbol? = null
    var voley: PartidoDeVoley? = null
    var padel: PartidoDePadel? = null
    val peloteo: Peloteo? = if (cancha.nombre in DEPORTES) null else Peloteo(
      cancha.paraLaFisica(), cancha.radioPelota, cancha.jugadores,
      Peloteo.Estilo.entries.firstOrNull { it.name.equals(cancha.pelota, ignoreCase = true) }
        ?: Peloteo.Estilo.Futbol,
      semilla,
    )
    private var terminadoDesde = -1f

    init { empezar() }

    private fun empezar() {
      val s = semilla
      // Quién se lleva el punto (o el gol) número n: sorteado con la semilla del partido.
      val quien: (Int) -> PartidoDePadel.Equipo = { n ->
        if (Random(s * 131 + n).nextBoolean()) PartidoDePadel.Equipo.A else PartidoDePadel.Equipo.B
      }
      when (cancha.nombre) {
        "futbol" -> futbol = PartidoDeFutbol(cancha, s, quien)
        "voley" -> voley = PartidoDeVoley(cancha, s, quien)
        "padel" -> padel = PartidoDePadel(cancha, s, quien)
      }
    }

    val terminado: Boolean get() = futbol?.terminado ?: voley?.terminado ?: padel?.terminado ?: false

    val jugadoras: List<PartidoDePadel.Jugadora>
      get() = futbol?.jugadoras ?: voley?.jugadoras ?: padel?.jugadoras ?: emptyList()

    /** La pelota del partido, en coordenadas de la cancha; la del peloteo ya está en el mundo. */
    val pelota: Fisica.Bola?
      get() = futbol?.pelota ?: voley?.pelota ?: padel?.pelota ?: peloteo?.donde

    fun aMundo(lx: Float, lz: Float): Parque.Punto =
      futbol?.aMundo(lx, lz) ?: voley?.aMundo(lx, lz) ?: padel?.aMundo(lx, lz) ?: Parque.Punto(lx, lz)

    /** Cuánto se levanta una jugadora: el salto del golpe y el festejo del final. */
    fun alto(j: PartidoDePadel.Jugadora, t: Float): Float =
      futbol?.festejo(j, t) ?: voley?.let { it.salto(j) + it.festejo(j, t) } ?: padel?.festejo(j, t) ?: 0f

    val texto: MarcadorDelPiso.Texto?
      get() = futbol?.let {
        MarcadorDelPiso.textoDeFutbol(it.marcador, PartidoDeFutbol.GOLES_PARA_GANAR, it.ganador)
      } ?: voley?.let {
        MarcadorDelPiso.textoDeVoley(it.marcador, PartidoDeVoley.PUNTOS_PARA_GANAR, it.ganador)
      } ?: padel?.let {
        MarcadorDelPiso.texto(it.tanteo, PartidoDePadel.JUEGOS_PARA_GANAR, it.enPuntoDeOro, it.ganador)
      }

    fun avanzar(dt: Float, t: Float) {
      futbol?.avanzar(dt); voley?.avanzar(dt); padel?.avanzar(dt); peloteo?.avanzar(dt)
      if (!terminado) return
      if (terminadoDesde < 0f) terminadoDesde = t
      else if (t - terminadoDesde > PAUSA_DEL_FINAL) {
        terminadoDesde = -1f
        semilla++
        empezar()
      }
    }
  }

  // ── El cuadro ─────────────────────────────────────────────────────────

  /** Avanza todo hasta ahora: mascotas, partidos y cámara. */
  private fun avanzar() {
    val p = plano ?: return
    val ahora = SystemClock.uptimeMillis()
    // The first frame moves nothing; a stall counts as at most 0.1 s.
    val dt = if (ultimoMs == 0L) 0f else ((ahora - ultimoMs) / 1000f).coerceIn(0f, 0.1f)
    ultimoMs = ahora
    t = (ahora - desde) / 1000f

    val cuantas = cantidad.coerceAtLeast(0)
    while (mascotas.size > cuantas) mascotas.removeAt(mascotas.lastIndex)
    // Cada nueva arranca un poco detrás de la anterior.
    while (mascotas.size < cuantas) {
      val m = Mascota(mascotas.size, -mascotas.size * SEPARACION)
      val donde = p.posicionEn(m.recorrido).punto
      m.x = donde.x; m.z = donde.z
      mascotas.add(m)
    }
    for (m in mascotas) moverMascota(m, p, dt)
    for (c in canchas) c.avanzar(dt, t)
    moverCamara(p, dt)
  }

  private fun moverCamara(p: Parque.Plano, dt: Float) {
    val lugar = enfocar?.let { p.lugares[it] }
    val primera = mascotas.firstOrNull()
    val (ox, oz) = when {
      lugar != null -> lugar.punto.x to lugar.punto.z
      seguir && primera != null -> primera.x to primera.z
      else -> 0f to 0f
    }
    val k = (dt * 3f).coerceAtMost(1f)
    val x = camX + (ox - camX) * k
    val z = camZ + (oz - camZ) * k
    // El giro va por el lado más corto.
    var dg = ((lugar?.mira ?: GIRO_INICIAL) - camGiro) % (2f * PI.toFloat())
    if (dg > PI) dg -= 2f * PI.toFloat()
    if (dg < -PI) dg += 2f * PI.toFloat()
    val giro = camGiro + dg * k
    val distancia = DISTANCIA_BASE / zoom.toFloat()
    // Si el zoom pide una distancia fuera de los límites, se mueve con la que tenía; si ni así
    // queda en un lugar válido, no se mueve.
    for (d in listOf(distancia, camDistancia)) {
      val h = sin(ELEVACION) * d
      val ojoX = x - cos(ELEVACION) * d * sin(giro)
      val ojoZ = z - cos(ELEVACION) * d * cos(giro)
      if (LimitesDeCamara.valida(ojoX, h, ojoZ, x, 0f, z)) {
        camX = x; camZ = z; camGiro = giro; camDistancia = d
        return
      }
    }
  }

  /** Lleva (x, y, z) del plano a la pantalla, en [px] y [py]. */
  private fun proyectar(x: Float, y: Float, z: Float) {
    val dx = x - camX
    val dz = z - camZ
    val fondo = dx * sin(camGiro) + dz * cos(camGiro)
    val lado = -dx * cos(camGiro) + dz * sin(camGiro)
    px = width / 2f + lado * escala
    py = height * 0.55f - (fondo * sin(ELEVACION) + y * cos(ELEVACION)) * escala
  }

  /** Qué tan lejos de la cámara queda (x, z): lo más lejano se pinta primero. */
  private fun profundidad(x: Float, z: Float): Float =
    (x - camX) * sin(camGiro) + (z - camZ) * cos(camGiro)

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (width <= 0 || height <= 0) return
    avanzar()
    val p = plano ?: return
    escala = min(width, height) / (camDistancia * 0.9f)
    val luz = LuzDelDia.para(hora.toFloat())

    // El cielo y la niebla del fondo.
    pincel.shader = LinearGradient(0f, 0f, 0f, height.toFloat(),
      color(luz.cieloR, luz.cieloG, luz.cieloB), color(luz.nieblaR, luz.nieblaG, luz.nieblaB), Shader.TileMode.CLAMP)
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), pincel)
    pincel.shader = null

    // Todo el parque pasa por la luz de la hora: brillo del ambiente, color del sol y saturación.
    val brillo = 0.3f + 0.7f * ((luz.ambiente - 3500f) / 22500f).coerceIn(0f, 1f)
    val matriz = ColorMatrix().apply { setSaturation(LuzDelDia.saturacion(luz)) }
    matriz.postConcat(ColorMatrix().apply { setScale(brillo * luz.solR, brillo * luz.solG, brillo * luz.solB, 1f) })
    pincelDeLuz.colorFilter = ColorMatrixColorFilter(matriz)
    canvas.saveLayer(null, pincelDeLuz)
    dibujarElPiso(canvas, p)
    dibujarLoQueSeParaba(canvas, p, luz.faroles)
    for (i in 0 until EfectosDelParque.NUBES) {
      val n = EfectosDelParque.nube(t, i)
      proyectar(n.x, n.y, n.z)
      pincel.color = Color.argb(200, 255, 255, 255)
      canvas.drawOval(px - n.escala * escala, py - n.escala * escala * 0.4f,
        px + n.escala * escala, py + n.escala * escala * 0.4f, pincel)
    }
    if (luz.faroles < 0.5f) for (i in 0 until 3) {
      val v = EfectosDelParque.pajaro(t, i)
      proyectar(v.x, v.y, v.z)
      dibujarAlas(canvas, v.aleteo, 0.5f, Color.rgb(60, 60, 70))
    }
    canvas.restore()

    // Las luces de la noche, encima de la penumbra.
    if (luz.faroles > 0f) dibujarLuces(canvas, p, luz.faroles)
  }

  private fun dibujarElPiso(c: Canvas, p: Parque.Plano) {
    pincel.style = Paint.Style.FILL
    pincel.color = Color.rgb(96, 160, 80)
    elipse(0f, 0f, p.radio, p.radio); c.drawPath(trazo, pincel)

    // El estanque bajo el puente, con su espuma corriéndose.
    pincel.color = Color.rgb(70, 130, 200)
    elipse(0f, Paseo.PUENTE_Z, Paseo.PUENTE_MEDIO_LARGO - 0.7f, 1.8f); c.drawPath(trazo, pincel)
    pincel.color = Color.argb(170, 235, 245, 255)
    pincel.strokeWidth = 0.06f * escala
    for (i in 0 until 4) {
      val x = -2.4f + ((EfectosDelParque.corrimiento(t, EfectosDelParque.DERIVA_DEL_AGUA) + i * 0.29f) % 1f) * 4.2f
      val z = Paseo.PUENTE_Z + (i - 1.5f) * 0.75f
      proyectar(x, EfectosDelParque.espuma(t, i), z); val x0 = px; val y0 = py
      proyectar(x + 0.6f, EfectosDelParque.espuma(t, i), z)
      c.drawLine(x0, y0, px, py, pincel)
    }

    // El sendero.
    pincel.style = Paint.Style.STROKE
    pincel.strokeWidth = 0.9f * escala
    pincel.strokeJoin = Paint.Join.ROUND
    pincel.color = Color.rgb(214, 190, 140)
    trazo.reset()
    p.camino.forEachIndexed { i, q ->
      proyectar(q.x, 0f, q.z)
      if (i == 0) trazo.moveTo(px, py) else trazo.lineTo(px, py)
    }
    trazo.close()
    c.drawPath(trazo, pincel)
    pincel.style = Paint.Style.FILL

    // El puente, los canteros, la tarima del escenario y el fogón.
    pincel.color = Color.rgb(150, 100, 60)
    rectangulo(0f, Paseo.PUENTE_Z, Paseo.PUENTE_MEDIO_LARGO, 0.7f, 0f, Paseo.PUENTE_ALTO * 0.5f)
    c.drawPath(trazo, pincel)
    for (q in EfectosDelParque.CANTEROS) {
      pincel.color = Color.rgb(120, 80, 50)
      elipse(q.x, q.z, 0.8f, 0.8f); c.drawPath(trazo, pincel)
      pincel.color = Color.rgb(230, 90, 140)
      for (k in 0 until 5) {
        proyectar(q.x + cos(k * 1.26f) * 0.45f, 0.1f, q.z + sin(k * 1.26f) * 0.45f)
        c.drawCircle(px, py, 0.12f * escala, pincel)
      }
    }
    val adentro = mascotas.count { m -> m.paseo === Paseo.ESCENARIO && Paseo.ESCENARIO.quietaEnElLugar(t - m.paseoDesde) }
    pincel.color = Color.rgb(120, 70, 110)
    rectangulo(Paseo.ESCENARIO_X, Paseo.ESCENARIO_Z, 1.3f, 1.1f, 0f, Paseo.ALTO_DE_LA_TARIMA)
    c.drawPath(trazo, pincel)
    pincel.color = Color.argb((Paseo.resplandor(adentro, t) * 150).toInt(), 255, 240, 170)
    elipse(Paseo.ESCENARIO_X, Paseo.ESCENARIO_Z, 1.0f, 0.9f, Paseo.ALTO_DE_LA_TARIMA); c.drawPath(trazo, pincel)
    pincel.color = Color.rgb(110, 110, 110)
    elipse(Fogon.CENTRO.x, Fogon.CENTRO.z, 0.5f, 0.5f); c.drawPath(trazo, pincel)

    // Las canchas, sus redes o arcos y el marcador en el piso.
    for (e in canchas) {
      val cancha = e.cancha
      pincel.color = when (cancha.nombre) {
        "futbol" -> Color.rgb(60, 140, 70)
        "voley" -> Color.rgb(220, 190, 130)
        else -> Color.rgb(60, 110, 170)
      }
      rectangulo(cancha.centro.x, cancha.centro.z, cancha.largo / 2f, cancha.ancho / 2f, cancha.giro, 0f)
      c.drawPath(trazo, pincel)
      pincel.style = Paint.Style.STROKE
      pincel.strokeWidth = 0.05f * escala
      pincel.color = Color.WHITE
      c.drawPath(trazo, pincel)
      pincel.style = Paint.Style.FILL
      val (mx, mz) = MarcadorDelPiso.dondeEnLaCancha(cancha)
      val texto = e.texto ?: continue
      val donde = e.aMundo(mx, mz)
      pincel.color = Color.rgb(30, 30, 40)
      rectangulo(donde.x, donde.z, MarcadorDelPiso.ANCHO / 2f, MarcadorDelPiso.FONDO / 2f, cancha.giro, MarcadorDelPiso.ALTURA)
      c.drawPath(trazo, pincel)
      proyectar(donde.x, MarcadorDelPiso.ALTURA, donde.z)
      pincelDeTexto.color = Color.WHITE
      pincelDeTexto.textSize = MarcadorDelPiso.FONDO / 4f * escala
      c.drawText(texto.puntos, px, py - pincelDeTexto.textSize * 0.5f, pincelDeTexto)
      pincelDeTexto.textSize *= 0.7f
      c.drawText(texto.juegos, px, py + pincelDeTexto.textSize * 0.6f, pincelDeTexto)
      c.drawText(texto.nota, px, py + pincelDeTexto.textSize * 1.7f, pincelDeTexto)
    }
  }

  /** Lo que está parado sobre el piso, de lo más lejano a lo más cercano. */
  private fun dibujarLoQueSeParaba(c: Canvas, p: Parque.Plano, faroles: Float) {
    val cosas = ArrayList<Pair<Float, (Canvas) -> Unit>>()
    fun poner(x: Float, z: Float, dibujo: (Canvas) -> Unit) { cosas.add(profundidad(x, z) to dibujo) }

    // La roca con la boca de la cueva, y el kiosco.
    poner(0f, -3.0f) { cartel(it, 0f, -3.0f, 5.8f, 2.6f, Color.rgb(120, 115, 110)) }
    poner(Paseo.CUEVA.destino.x, Paseo.CUEVA.destino.z) {
      cartel(it, Paseo.CUEVA.destino.x, Paseo.CUEVA.destino.z, 0.9f, 0.9f, Color.rgb(35, 30, 30))
    }
    poner(-6.3f, -5.2f) { cartel(it, -6.3f, -5.2f, 1.4f, 1.6f, Color.rgb(230, 120, 60)) }

    for (q in p.faroles) poner(q.x, q.z) { cartel(it, q.x, q.z, 0.12f, 2.2f, Color.rgb(50, 50, 55)) }
    for ((x, y, z) in p.reflectores) poner(x, z) { cartel(it, x, z, 0.15f, y, Color.rgb(70, 70, 75)) }

    // Las llamas, que respiran, o los troncos apagados.
    if (Fogon.encendido(hora.toFloat())) {
      val (ancho, alto) = Fogon.llamas(t)
      for (l in Fogon.LENGUAS) {
        val x = Fogon.CENTRO.x + l.x
        val z = Fogon.CENTRO.z + l.z
        poner(x, z) { cartel(it, x, z, 0.3f * ancho, 0.7f * alto, Color.rgb(255, 150, 40)) }
      }
    } else {
      poner(Fogon.CENTRO.x, Fogon.CENTRO.z) { cartel(it, Fogon.CENTRO.x, Fogon.CENTRO.z, 0.7f, 0.15f, Color.rgb(90, 60, 40)) }
    }

    // Las redes o los arcos, las jugadoras y las pelotas.
    for (e in canchas) {
      val cancha = e.cancha
      if (cancha.nombre == "futbol") {
        for (lado in listOf(-1f, 1f)) {
          val a = e.aMundo(lado * cancha.largo / 2f, -PartidoDeFutbol.MEDIO_ARCO)
          val b = e.aMundo(lado * cancha.largo / 2f, PartidoDeFutbol.MEDIO_ARCO)
          poner((a.x + b.x) / 2f, (a.z + b.z) / 2f) { pared(it, a, b, cancha.alto, Color.argb(160, 255, 255, 255)) }
        }
      } else {
        val a = e.aMundo(0f, -cancha.ancho / 2f)
        val b = e.aMundo(0f, cancha.ancho / 2f)
        poner((a.x + b.x) / 2f, (a.z + b.z) / 2f) { pared(it, a, b, cancha.alto, Color.argb(120, 20, 20, 20)) }
      }
      for (j in e.jugadoras) {
        val donde = e.aMundo(j.x, j.z)
        val alto = e.alto(j, t)
        val tono = if (j.equipo == PartidoDePadel.Equipo.A) Color.rgb(60, 110, 230) else Color.rgb(220, 60, 60)
        poner(donde.x, donde.z) { jugadora(it, donde.x, alto, donde.z, tono) }
      }
      val peloteo = e.peloteo
      if (peloteo != null) for (q in cancha.jugadores) {
        poner(q.x, q.z) { jugadora(it, q.x, 0f, q.z, Color.rgb(240, 200, 60)) }
      }
      val b = e.pelota ?: continue
      val enElMundo = if (peloteo != null) Parque.Punto(b.x, b.z) else e.aMundo(b.x, b.z)
      poner(enElMundo.x, enElMundo.z) {
        proyectar(enElMundo.x, 0f, enElMundo.z)
        pincel.color = Color.argb(60, 0, 0, 0)
        it.drawCircle(px, py, cancha.radioPelota * escala, pincel)
        proyectar(enElMundo.x, b.y, enElMundo.z)
        pincel.color = when (cancha.pelota) {
          "voley" -> Color.rgb(250, 230, 90)
          "padel" -> Color.rgb(200, 240, 60)
          else -> Color.WHITE
        }
        it.drawCircle(px, py, cancha.radioPelota * escala * 1.3f, pincel)
      }
    }

    // Las mariposas de los canteros, de día.
    if (faroles < 0.5f) for (i in 0 until EfectosDelParque.CANTEROS.size * 2) {
      val v = EfectosDelParque.mariposa(t, i)
      poner(v.x, v.z) {
        proyectar(v.x, v.y, v.z)
        dibujarAlas(it, v.aleteo, 0.15f, Color.rgb(250, 170, 40))
      }
    }

    for (m in mascotas) if (m.visible) poner(m.x, m.z) { dibujarMascota(it, m) }

    cosas.sortByDescending { it.first }
    for ((_, dibujo) in cosas) dibujo(c)
  }

  private fun dibujarMascota(c: Canvas, m: Mascota) {
    val ojoX = camX - cos(ELEVACION) * camDistancia * sin(camGiro)
    val ojoZ = camZ - cos(ELEVACION) * camDistancia * cos(camGiro)
    val vista = Parque.comoSeVe(m.rumboX, m.rumboZ, m.x, m.z, ojoX, ojoZ)
    val elapsed = t + m.indice * 0.37f
    val respiracion = PetPose.respiracion(m.animacion, elapsed, 75, 75)
    val pose = PetPose.conMicroMovimientos(PetPose.de(m.animacion, elapsed, respiracion), m.animacion, elapsed)
    val frame = SpriteFrame(
      animation = m.animacion,
      elapsed = elapsed,
      facingRight = vista.miraDerecha,
      deEspaldas = vista.cara == Parque.Cara.Espalda,
      // Parpadea 120 ms cada 4 s.
      blink = if ((elapsed * 1000f) % 4000f < 120f) 1f else 0f,
      walkPhase = if (m.animacion == PetAnimation.Walking) 1.6f * elapsed % 1f else 0f,
      squash = pose.squash,
      hop = pose.hop,
      headTilt = pose.headTilt,
      rotacion = pose.rotacion,
      dx = pose.dx,
      growthStage = growthStage,
      wellbeing = 75,
      species = species,
      appearanceVariant = appearanceVariant,
      colorPrincipal = colorPrincipal,
      pelo = pelo,
      equipado = equipado,
      genoma = genoma,
      intensidadDelAdn = intensidadDelAdn,
    )
    val lado = CAJA_DE_LA_MASCOTA * escala
    // Los pies, medidos en el cuadro quieto, caen en el punto del piso.
    val eje = ejeVerticalDe(frame.copy(animation = PetAnimation.Idle, elapsed = 0f, squash = 1f, hop = 0f))
    val pie = lado - eje.piso * lado / CAJA_DEL_PROBADOR
    proyectar(m.x, m.y, m.z)
    val cx = px
    val cy = py
    c.save()
    c.translate(cx - lado / 2f, cy - pie)
    sprite.draw(c, lado.toInt(), lado.toInt(), frame, CAJA_DEL_PROBADOR)
    c.restore()

    // Lo que trae de vuelta del paseo.
    val objeto = m.objeto ?: return
    pincel.color = if (objeto == "helado") Color.rgb(250, 160, 190) else Color.rgb(240, 200, 40)
    c.drawCircle(cx + (if (vista.miraDerecha) 0.3f else -0.3f) * escala, cy - 0.5f * escala, 0.12f * escala, pincel)
  }

  /** Una jugadora de un partido: un cuerpito del color de su equipo. */
  private fun jugadora(c: Canvas, x: Float, alto: Float, z: Float, tono: Int) {
    proyectar(x, 0f, z)
    pincel.color = Color.argb(60, 0, 0, 0)
    c.drawOval(px - 0.25f * escala, py - 0.1f * escala, px + 0.25f * escala, py + 0.1f * escala, pincel)
    proyectar(x, alto + 0.45f, z)
    pincel.color = tono
    c.drawCircle(px, py, 0.25f * escala, pincel)
    proyectar(x, alto + 0.85f, z)
    pincel.color = Color.rgb(240, 210, 180)
    c.drawCircle(px, py, 0.16f * escala, pincel)
  }

  /** Alas abiertas según el aleteo, centradas en el último punto proyectado. */
  private fun dibujarAlas(c: Canvas, aleteo: Float, largo: Float, tono: Int) {
    pincel.style = Paint.Style.STROKE
    pincel.strokeWidth = (largo * 0.25f * escala).coerceAtLeast(1f)
    pincel.color = tono
    val a = largo * escala
    c.drawLine(px, py, px - a, py - a * aleteo, pincel)
    c.drawLine(px, py, px + a, py - a * aleteo, pincel)
    pincel.style = Paint.Style.FILL
  }

  /** Los faroles, los reflectores, el fogón y las luciérnagas, encendidos según [faroles]. */
  private fun dibujarLuces(c: Canvas, p: Parque.Plano, faroles: Float) {
    val alfa = (faroles * 255).toInt().coerceIn(0, 255)
    pincel.style = Paint.Style.FILL
    for (q in p.faroles) {
      pincel.color = Color.argb(alfa / 6, 255, 220, 140)
      elipse(q.x, q.z, 1.6f, 1.6f); c.drawPath(trazo, pincel)
      proyectar(q.x, 2.2f, q.z)
      pincel.color = Color.argb(alfa, 255, 230, 160)
      c.drawCircle(px, py, 0.18f * escala, pincel)
    }
    for ((x, y, z) in p.reflectores) {
      pincel.color = Color.argb(alfa / 6, 240, 245, 255)
      elipse(x, z, y * 0.8f, y * 0.8f); c.drawPath(trazo, pincel)
      proyectar(x, y, z)
      pincel.color = Color.argb(alfa, 250, 250, 255)
      c.drawCircle(px, py, 0.25f * escala, pincel)
    }
    if (Fogon.encendido(hora.toFloat())) {
      pincel.color = Color.argb(alfa / 3, 255, 140, 40)
      elipse(Fogon.CENTRO.x, Fogon.CENTRO.z, 2.2f, 2.2f); c.drawPath(trazo, pincel)
    }
    pincel.color = Color.argb(alfa, 230, 255, 120)
    for (i in 0 until EfectosDelParque.LUCIERNAGAS) {
      val v = EfectosDelParque.luciernaga(t, i)
      proyectar(v.x, v.y, v.z)
      c.drawCircle(px, py, 0.07f * escala, pincel)
    }
  }

  /** Un cartel parado en (x, z), de cara a la cámara. */
  private fun cartel(c: Canvas, x: Float, z: Float, ancho: Float, alto: Float, tono: Int) {
    proyectar(x, 0f, z)
    val abajo = py
    proyectar(x, alto, z)
    pincel.color = tono
    c.drawRect(px - ancho / 2f * escala, py, px + ancho / 2f * escala, abajo, pincel)
  }

  /** Una red o un arco: de pie entre [a] y [b], de [alto] de alto. */
  private fun pared(c: Canvas, a: Parque.Punto, b: Parque.Punto, alto: Float, tono: Int) {
    trazo.reset()
    proyectar(a.x, 0f, a.z); trazo.moveTo(px, py)
    proyectar(b.x, 0f, b.z); trazo.lineTo(px, py)
    proyectar(b.x, alto, b.z); trazo.lineTo(px, py)
    proyectar(a.x, alto, a.z); trazo.lineTo(px, py)
    trazo.close()
    pincel.color = tono
    c.drawPath(trazo, pincel)
  }

  /** Deja en [trazo] una elipse del piso a la altura [y]. */
  private fun elipse(x: Float, z: Float, rx: Float, rz: Float, y: Float = 0f) {
    trazo.reset()
    for (i in 0 until 24) {
      val a = i * 2f * PI.toFloat() / 24f
      proyectar(x + cos(a) * rx, y, z + sin(a) * rz)
      if (i == 0) trazo.moveTo(px, py) else trazo.lineTo(px, py)
    }
    trazo.close()
  }

  /** Deja en [trazo] un rectángulo del piso girado como una cancha, a la altura [y]. */
  private fun rectangulo(x: Float, z: Float, medioLargo: Float, medioAncho: Float, giro: Float, y: Float) {
    trazo.reset()
    val c = cos(giro)
    val s = sin(giro)
    for ((i, e) in listOf(-1f to -1f, 1f to -1f, 1f to 1f, -1f to 1f).withIndex()) {
      val lx = e.first * medioLargo
      val lz = e.second * medioAncho
      proyectar(x + lx * c + lz * s, y, z - lx * s + lz * c)
      if (i == 0) trazo.moveTo(px, py) else trazo.lineTo(px, py)
    }
    trazo.close()
  }

  private fun color(r: Float, g: Float, b: Float): Int =
    Color.rgb((r * 255).toInt().coerceIn(0, 255), (g * 255).toInt().coerceIn(0, 255), (b * 255).toInt().coerceIn(0, 255))

  companion object {
    /** Las canchas que juegan un partido; las demás pelotean. */
    private val DEPORTES = setOf("futbol", "voley", "padel")

    /** Segundos que se muestra el final antes del partido siguiente. */
    private const val PAUSA_DEL_FINAL = 6f

    /** Unidades por segundo por el sendero. */
    private const val VELOCIDAD = 1.1f

    /** Distancia por el sendero entre una mascota y la siguiente al llegar. */
    private const val SEPARACION = 1.6f

    /** El lado, en unidades del plano, del cuadro en que se dibuja cada mascota. */
    private const val CAJA_DE_LA_MASCOTA = 2.2f

    /** Distancia de la cámara al centro con zoom 1. */
    private const val DISTANCIA_BASE = 16f

    /** Cuánto mira hacia abajo la cámara, en radianes. */
    private const val ELEVACION = 0.9f

    /** Sin lugar enfocado, la cámara mira hacia -z. */
    private val GIRO_INICIAL = PI.toFloat()
  }
}
