package expo.modules.petoverlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import kotlin.math.abs

/**
 * La escena de la visita: una ventana a pantalla completa, sobre las demás apps, donde las amigas
 * llegan, saludan, juegan, se pelean o charlan, y se van. Cuando vuelve de su propia visita,
 * queda una postal.
 *
 * Todo lo que pasa sale del reloj de la escena ([VisitChoreography], [VisitInteraccion],
 * [VisitJuego], [Partido], [Pelea], [Dialogo]…); esta vista lleva el estado de cada amiga, pinta
 * con Canvas y [PetSprite] y avisa al servicio. A la anfitriona no la pinta: le presta el cuadro
 * a su propia ventana.
 */
class PetVisitView(context: Context) : View(context) {

  /** Centro de la ventana de la anfitriona en pantalla, en px. */
  var hostX = 0f
  var hostY = 0f

  /** Ancho natural de la mascota, en px: el tamaño de cada una antes de apretar la fila. */
  var tamañoNatural = 0

  /** Lo que le queda a la visita más corta, en segundos de escena. */
  var secondsLeft = Float.MAX_VALUE
    set(value) {
      field = value
      finDeLaEscena = reloj + value
    }

  /** La reacción en curso de la anfitriona (un toque, una caricia), que manda sobre la escena. */
  var reaccionDeLaAnfitriona: (() -> PetAnimation?)? = null

  /** A qué fracción del alto se ancla el centro de la postal. */
  val ALTURA_DE_LA_POSTAL = 0.24f

  /** Un gol o un punto: grita la anfitriona, con su semilla de voz. */
  var onGritoDeGol: ((Int) -> Unit)? = null

  /** Un grito de pelea: qué dice, la semilla de voz de quien grita y si no puede esperar. */
  var onGritoDePelea: ((Intencion, Int, Boolean) -> Unit)? = null

  /** Una amiga perdió la pelea y se fue de la escena. */
  var onVisitanteExpulsado: ((String) -> Unit)? = null

  /** Dónde está la anfitriona; se avisa sólo cuando cambia. */
  var onAnfitrionaVisible: ((EscenaAnfitriona) -> Unit)? = null

  /** El cuadro prestado de la anfitriona, si mira a la derecha, su centro y su tamaño en px. */
  var onCuadroDeLaAnfitriona: ((SpriteFrame?, Boolean, Float, Float, Float) -> Unit)? = null

  /** El centro de la anfitriona en la escena, para que su ventana la siga. */
  var onAnfitrionaDibujada: ((Float, Float) -> Unit)? = null

  /** Los centros de las amigas que se pueden agarrar, por id, en cada cuadro. */
  var onVisitantesDibujados: ((List<Triple<String, Float, Float>>) -> Unit)? = null

  /** Una amiga salió volando: ya no se la agarra. */
  var onVisitanteLanzado: ((String) -> Unit)? = null

  /** Dónde quedó la postal en pantalla, en cada cuadro en que se ve. */
  var onPostalDibujada: ((RectF) -> Unit)? = null

  /** La fase de la amiga que manda: llega, saluda, hace su número, se va. */
  var onPhaseChanged: ((PetAnimation) -> Unit)? = null

  /** Lo que se pinta de cada una en el cuadro; lo de abajo de [mira] se rehace en cada cuadro. */
  private class Figura(val fase: Float) {
    var slotX = Float.NaN
    var x = 0f
    var y = 0f
    var animacion = PetAnimation.Idle
    var animDesde = 0f
    var miraDerecha = true
    var cuadro: SpriteFrame? = null
    var mira = 0f
    var extra = Pose()
    var salto = 0f
    var animo: PetMood? = null
    var guardia = 0f
    var hablando: Float? = null
    var guantes = false
    var dice = QueDice.Nada
    var globo = 0f
    var paleta: Float? = null
    var marca: Marca? = null
    var fuerzaDeMarca = 0f

    fun reiniciar(centro: Float) {
      mira = centro
      extra = Pose()
      salto = 0f
      animo = null
      guardia = 0f
      hablando = null
      guantes = false
      dice = QueDice.Nada
      globo = 0f
      paleta = null
      marca = null
      fuerzaDeMarca = 0f
    }
  }

  private class Visitante(val id: String, var visita: PetVisit, val orden: Int, val llegada: Float, var fin: Float) {
    val figura = Figura(orden * 1.3f)
    var agarre: Pair<Float, Float>? = null
    var soltadaEn: Pair<Float, Float>? = null
    var soltadaMs = 0L
    var vuelo: Vuelo? = null
    var afuera = false
    var postalDada = false
  }

  private class Bola(
    val x: Float, val y: Float, val radio: Float, val giro: Float, val achatado: Float,
    val piso: Float, val sombra: Float, val opacidad: Float, val aspecto: PelotaDelJuego.Aspecto,
  )

  private class Postal(val visita: PetVisit, val desdeMs: Long) {
    var dx = 0f
    var dy = 0f
    var agarrada = false
    var opacidad = 1f
    val caja = RectF()
  }

  private val sprite = PetSprite()
  private val dp = resources.displayMetrics.density
  private var hostState = PetVisualState()
  private val visitantes = LinkedHashMap<String, Visitante>()
  private val anfitriona = Figura(0.6f)
  private var presentes: List<Visitante> = emptyList()
  private var llegadas = 0
  private var semilla = 0

  // El reloj de la escena, en segundos, a OverlayBus.velocidad.
  private var reloj = 0f
  private var finDeLaEscena = Float.MAX_VALUE
  private var ultimoCuadroMs = 0L

  private var centroX = Float.NaN
  private var centroY = Float.NaN
  private var anclaX = Float.NaN
  private var anclaY = Float.NaN
  private var desfaseDeElla = 0f
  private var tam = 0f
  private var donde: EscenaAnfitriona? = null
  private var fase: PetAnimation? = null

  private var juego = Juego.Ninguno
  private var participantes = 0
  private var juegoDesde = 0f
  private var peleaAntes: EnPelea? = null
  private var gritoAntes: Float? = null
  private var carrera: Carrera? = null

  // Lo que se pinta además de las figuras.
  private var bola: Bola? = null
  private var marcador: String? = null
  private var titulo: String? = null
  private var grito: Float? = null
  private var destello: Destello? = null
  private var destelloEn = 0f to 0f
  private var destelloDerecha = true
  private var izquierda = 0f
  private var derecha = 0f
  private var postal: Postal? = null

  private val relleno = Paint(Paint.ANTI_ALIAS_FLAG)
  private val trazo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
  }
  private val letra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textAlign = Paint.Align.CENTER
    isFakeBoldText = true
  }
  private val caja = RectF()

  private val alCuadro = object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      avanzar(SystemClock.uptimeMillis())
      invalidate()
      // Se vuelve a pedir sólo mientras la ventana está puesta.
      if (isAttachedToWindow) Choreographer.getInstance().postFrameCallback(this)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    Choreographer.getInstance().postFrameCallback(alCuadro)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    Choreographer.getInstance().removeFrameCallback(alCuadro)
    // Sin escena no hay partido, y la práctica termina con ella.
    OverlayBus.hayPartidoEnEscena = false
    OverlayBus.practica = null
  }

  fun setHostState(estado: PetVisualState) {
    hostState = estado
  }

  /**
   * Las visitas vigentes. Una nueva entra a su hora; una conocida renueva lo que le queda; la que
   * ya no viene se despide.
   */
  fun setVisits(visits: List<PetVisit>) {
    if (visitantes.isEmpty()) semilla = visits.fold(hostState.voiceSeed) { s, v -> s * 31 + v.otherName.hashCode() }
    val ids = visits.map { it.otherName }.toSet()
    for (v in visits) {
      val ya = visitantes[v.otherName]
      if (ya == null) {
        visitantes[v.otherName] = Visitante(v.otherName, v, llegadas++, reloj + v.secondsUntilStart, reloj + v.secondsLeft)
      } else {
        ya.visita = v
        ya.fin = reloj + v.secondsLeft
      }
    }
    visitantes.values.removeAll { it.id !in ids && reloj >= it.fin && (it.postalDada || !it.visita.iAmThere) }
    for (v in visitantes.values) {
      if (v.id !in ids) v.fin = minOf(v.fin, reloj + VisitChoreography.DESPEDIDA)
    }
  }

  /** El dedo lleva a una amiga: se pinta donde está el dedo. */
  fun agarrarVisitante(id: String, x: Float, y: Float) {
    val v = visitantes[id] ?: return
    if (v.vuelo == null) v.agarre = x to y
  }

  /**
   * La suelta con esa velocidad, en tamaños de mascota por segundo: si pasa el umbral de
   * [Lanzamiento] sale volando, si no vuelve a su lugar.
   */
  fun soltarVisitante(id: String, vx: Float, vy: Float) {
    val v = visitantes[id] ?: return
    v.agarre = null
    val f = v.figura
    if (Lanzamiento.esLanzamiento(vx, vy) && tam > 0f) {
      v.vuelo = Vuelo(f.x / tam, f.y / tam, vx, vy, 0f)
      onVisitanteLanzado?.invoke(id)
    } else {
      v.soltadaEn = f.x to f.y
      v.soltadaMs = SystemClock.uptimeMillis()
    }
  }

  /** La llevan a la anfitriona: la escena se ancla para que ella quede en ese punto. */
  fun moverAnfitriona(cx: Float, cy: Float) {
    anclaX = cx - desfaseDeElla
    anclaY = cy
  }

  /** Corre la postal desde su ancla mientras el dedo la lleva. */
  fun moverPostal(dx: Float, dy: Float) {
    val p = postal ?: return
    p.dx = dx
    p.dy = dy
    p.agarrada = true
  }

  /** La suelta sin sacarla: vuelve a su ancla. */
  fun devolverPostal() {
    postal?.agarrada = false
  }

  fun descartarPostal() {
    postal = null
  }

  private fun avanzar(ahoraMs: Long) {
    val dt = if (ultimoCuadroMs == 0L) 0f else (ahoraMs - ultimoCuadroMs).coerceIn(0L, 100L) / 1000f
    ultimoCuadroMs = ahoraMs
    reloj += dt * OverlayBus.velocidad
    val ancho = width.toFloat()
    val alto = height.toFloat()
    if (ancho <= 0f || alto <= 0f) return
    val natural = if (tamañoNatural > 0) tamañoNatural.toFloat() else 99f * dp

    // La propia visita que terminó deja su postal.
    for (v in visitantes.values) {
      if (v.visita.iAmThere && !v.postalDada && reloj >= v.fin) {
        v.postalDada = true
        postal = Postal(v.visita, ahoraMs)
      }
    }
    presentes = visitantes.values
      .filter { !it.visita.iAmThere && !it.afuera && it.vuelo == null && reloj >= it.llegada && reloj < it.fin }
      .sortedWith(compareBy(OrdenPorSemilla(semilla)) { it.orden })
    val ahora = when {
      visitantes.values.any { it.visita.iAmThere && reloj >= it.llegada && reloj < it.fin } -> EscenaAnfitriona.Ausente
      presentes.isNotEmpty() && reloj < finDeLaEscena -> EscenaAnfitriona.EnLaEscena
      else -> EscenaAnfitriona.EnSuVentana
    }
    if (ahora != donde) {
      donde = ahora
      onAnfitrionaVisible?.invoke(ahora)
    }
    val conElla = ahora == EscenaAnfitriona.EnLaEscena
    // Las invitadas primero y la anfitriona al final de la ronda.
    val figuras = presentes.map { it.figura } + if (conElla) listOf(anfitriona) else emptyList()
    val n = figuras.size
    val kind = presentes.firstOrNull()?.visita?.kind ?: ""
    val listas = presentes.isNotEmpty() && presentes.all {
      reloj - it.llegada >= VisitChoreography.LLEGADA + VisitChoreography.SALUDO &&
        it.fin - reloj >= VisitChoreography.DESPEDIDA
    }
    val elegido = if (listas) VisitJuego.elegir(n, kind, semilla) else Juego.Ninguno
    if (elegido != juego || n != participantes) {
      juego = elegido
      participantes = n
      juegoDesde = reloj
      peleaAntes = null
      gritoAntes = null
      carrera = null
    }
    val t = reloj - juegoDesde
    OverlayBus.hayPartidoEnEscena = Partido.hayMarcador(juego)

    // El lugar de cada una en la fila, alrededor de un centro que se acerca de a poco.
    val hayRed = VisitJuego.hayRed(juego)
    tam = natural * VisitJuego.compresion(n, hayRed, ancho, natural)
    desfaseDeElla = if (conElla) VisitJuego.formacion(n - 1, n, hayRed) * tam else 0f
    if (!conElla) anfitriona.slotX = Float.NaN else if (anfitriona.slotX.isNaN()) anfitriona.slotX = hostX
    val deseado = CentroDeEscena.deseado(anclaX, hostX - desfaseDeElla, ancho, juego == Juego.KungFu)
    centroX = CentroDeEscena.acercar(centroX, VisitJuego.centroQueEntra(deseado, ancho, n, hayRed, tam))
    centroY = CentroDeEscena.acercar(centroY, CentroDeEscena.deseadoY(anclaY, hostY, alto, Partido.hayMarcador(juego)))
    figuras.forEachIndexed { i, f ->
      f.slotX = CentroDeEscena.acercar(f.slotX, centroX + VisitJuego.formacion(i, n, hayRed) * tam)
      f.x = f.slotX
      f.y = centroY
      f.reiniciar(centroX)
    }
    // Cada una mira a las demás.
    val suma = figuras.sumOf { it.slotX.toDouble() }.toFloat()
    for (f in figuras) if (n > 1) f.mira = (suma - f.slotX) / (n - 1)
    izquierda = figuras.minOfOrNull { it.slotX } ?: centroX
    derecha = figuras.maxOfOrNull { it.slotX } ?: centroX

    val lider = presentes.firstOrNull()
    val faseLider = lider?.let { VisitChoreography.animacionDe(it.visita.kind, reloj - it.llegada, it.fin - reloj) }
    if (faseLider != null && faseLider != fase) {
      fase = faseLider
      onPhaseChanged?.invoke(faseLider)
    }

    bola = null
    marcador = null
    titulo = VisitJuego.titulo(juego, n)
    grito = null
    destello = null
    when {
      juego == Juego.KungFu && n == 2 -> pelear(figuras, t)
      VisitJuego.hayPelota(juego) -> jugar(figuras, t, ahoraMs)
      else -> convivir(figuras, t, kind, listas, faseLider)
    }

    // El dedo manda sobre el lugar; al soltarla vuelve a él.
    for (v in presentes) {
      val f = v.figura
      val agarre = v.agarre
      if (agarre != null) {
        f.x = agarre.first
        f.y = agarre.second
      } else v.soltadaEn?.let { (sx, sy) ->
        val a = Lanzamiento.avanceDelRegreso((ahoraMs - v.soltadaMs) / 1000f)
        f.x = sx + (f.x - sx) * a
        f.y = sy + (f.y - sy) * a
        if (a >= 1f) v.soltadaEn = null
      }
      if (f.mira != f.x) f.miraDerecha = f.mira > f.x
      f.cuadro = cuadroDe(f, v.visita)
    }
    // Las que salieron volando siguen su vuelo hasta pasar el borde.
    for (v in visitantes.values) {
      val vuelo = v.vuelo ?: continue
      if (v.afuera || tam <= 0f) continue
      val sigue = Lanzamiento.paso(vuelo, dt)
      v.vuelo = sigue
      v.figura.x = sigue.x * tam
      v.figura.y = sigue.y * tam
      v.figura.actuar(PetAnimation.Startled, reloj)
      v.figura.cuadro = cuadroDe(v.figura, v.visita)
      if (Lanzamiento.estaAfuera(sigue.x, sigue.y, ancho / tam, alto / tam)) v.afuera = true
    }
    onVisitantesDibujados?.invoke(presentes.map { Triple(it.id, it.figura.x, it.figura.y) })

    if (conElla) {
      reaccionDeLaAnfitriona?.invoke()?.let { anfitriona.actuar(it, reloj) }
      if (anfitriona.mira != anfitriona.x) anfitriona.miraDerecha = anfitriona.mira > anfitriona.x
      // Su ventana la da vuelta: el cuadro va siempre mirando a la derecha.
      val cuadro = cuadroDe(anfitriona, null).copy(facingRight = true)
      onCuadroDeLaAnfitriona?.invoke(cuadro, anfitriona.miraDerecha, anfitriona.x, anfitriona.y, tam)
      onAnfitrionaDibujada?.invoke(anfitriona.x, anfitriona.y)
    }

    postal?.let { p ->
      val desde = (ahoraMs - p.desdeMs) / 1000f
      p.opacidad = PostalDeVisita.opacidad(desde, OverlayBus.appAlFrente)
      if (!p.agarrada && !PostalDeVisita.seVe(desde, OverlayBus.appAlFrente)) {
        postal = null
        // Un rectángulo vacío le dice al servicio que cierre la ventanita de la postal.
        onPostalDibujada?.invoke(RectF())
        return@let
      }
      if (!p.agarrada) {
        p.dx = CentroDeEscena.acercar(p.dx, 0f)
        p.dy = CentroDeEscena.acercar(p.dy, 0f)
      }
      val w = minOf(ancho * 0.6f, natural * 2.4f)
      val cx = ancho / 2f + p.dx
      val cy = alto * ALTURA_DE_LA_POSTAL + p.dy
      p.caja.set(cx - w / 2f, cy - w * 0.35f, cx + w / 2f, cy + w * 0.35f)
      onPostalDibujada?.invoke(RectF(p.caja))
    }
  }

  private fun Figura.actuar(anim: PetAnimation, ahora: Float) {
    if (anim == animacion) return
    animacion = anim
    animDesde = ahora
  }

  /** Sin juego: llegan, saludan, hacen su número de a pares (o charlan, o corren) y se van. */
  private fun convivir(figuras: List<Figura>, t: Float, kind: String, listas: Boolean, faseLider: PetAnimation?) {
    val n = figuras.size
    val u = tam / CAJA_DE_DISENO
    if (listas && kind == "Chased") {
      correr(figuras, t)
      return
    }
    figuras.forEachIndexed { i, f ->
      val v = presentes.getOrNull(i)
      val e = v?.let { reloj - it.llegada } ?: t
      val r = v?.let { it.fin - reloj } ?: Float.MAX_VALUE
      var anim = if (v == null) VisitChoreography.espejoDe(faseLider ?: PetAnimation.LookingAround)
      else VisitChoreography.animacionDe(v.visita.kind, e, r)
      val borde = if (f.slotX < width / 2f) -tam else width + tam
      if (v != null && anim == PetAnimation.Arriving) f.x = borde + (f.slotX - borde) * VisitChoreography.entrada(e)
      if (v != null && anim == PetAnimation.Leaving) f.x = f.slotX + (borde - f.slotX) * VisitChoreography.salida(r)
      var otra: Figura? = null
      if (listas) {
        if (VisitJuego.hayDiscusion(n, kind)) {
          anim = Dialogo.animacionDeLaDiscusion(i, t, kind)
        } else {
          val pareja = VisitInteraccion.parejaDe(i, n, t)
          if (pareja != VisitInteraccion.SOLA) {
            anim = VisitInteraccion.animacionDe(i, pareja, t, kind)
            otra = figuras[pareja]
            f.mira = otra.slotX
            val derecha = f.mira >= f.slotX
            val impulso = VisitInteraccion.impulso(i, pareja, t, kind)
            f.extra = VisitInteraccion.reaccion(impulso, derecha)
            f.x += VisitInteraccion.revuelo(impulso, derecha) * u
          }
        }
        if (Dialogo.hayCharla(kind, juego)) {
          f.dice = Dialogo.de(i, t, kind)
          f.globo = Dialogo.escalaDelGlobo(i, t, kind)
          if (f.dice != QueDice.Nada) f.hablando = Dialogo.aperturaDeBoca(i, t, kind)
        }
      }
      // Se acerca o se aleja de a quien mira, sin pisar a su pareja.
      val hacia = if (f.mira >= f.slotX) 1f else -1f
      f.x += hacia * VisitChoreography.acercamiento(anim, e) * tam
      otra?.let { f.x = VisitInteraccion.sinSuperponer(f.x, it.slotX, tam) }
      f.animo = v?.let { VisitChoreography.animoDe(it.visita.kind) }
      f.actuar(anim, reloj)
    }
  }

  /** Las que se persiguen solas corren ida y vuelta por el ancho de la pantalla. */
  private fun correr(figuras: List<Figura>, t: Float) {
    val tramo = ((width - tam) / tam).coerceAtLeast(1f)
    val c = carrera ?: Carrera(tramo * 2f, figuras.indices.sortedWith(OrdenPorSemilla(semilla)), semilla).also { carrera = it }
    figuras.forEachIndexed { i, f ->
      val d = c.recorrido(i, t) % (tramo * 2f)
      val ida = d < tramo
      f.x = tam / 2f + (if (ida) d else tramo * 2f - d) * tam
      f.mira = if (ida) f.x + 1f else f.x - 1f
      f.salto = c.festejo(i, t)
      f.animo = PetMood.Happy
      f.actuar(if (c.llego(i, t)) PetAnimation.Dancing else PetAnimation.Zoomies, reloj)
    }
  }

  /** La pelea entre dos: la primera contra la última, que hace de anfitriona. */
  private fun pelear(figuras: List<Figura>, t: Float) {
    val equipoDeElla = Partido.equipoDe(1, 2)
    val ganaElla = Partido.ganadorDicho(presentes.first().visita.ganeYo, equipoDeElla, semilla) == equipoDeElla
    val p = Pelea.en(t, semilla, ganaElla)
    for (g in DiscusionDePelea.gritosAlPasarDe(peleaAntes, p)) {
      val quien = if (g.elAnfitrion) presentes.getOrNull(1)?.visita?.voiceSeed ?: hostState.voiceSeed else presentes.first().visita.voiceSeed
      // El susto del golpe no espera: va con el impacto.
      onGritoDePelea?.invoke(g.intencion, quien, g.intencion == Intencion.Susto)
    }
    peleaAntes = p
    val armas = listOf(presentes.first().visita.equipado.lomo, presentes.getOrNull(1)?.visita?.equipado?.lomo ?: hostState.equipado.lomo)
    val fuerza = if (p.fase == FaseDePelea.Remate) Pelea.FUERZA_DEL_REMATE else 1f
    for ((i, f) in figuras.withIndex()) {
      val esElla = i == 1
      val rival = figuras[1 - i]
      val hacia = if (rival.slotX >= f.slotX) 1f else -1f
      // Una casilla es lo que las separa del contacto: el golpe entero llega justo a tocarla.
      val casilla = abs(rival.slotX - f.slotX) - VisitInteraccion.SEPARACION_MINIMA * tam
      f.mira = rival.slotX
      f.actuar(Pelea.animacion(p, esElla), reloj)
      f.animo = Pelea.animo(p, esElla)
      f.guardia = Pelea.guardia(p, esElla, t)
      f.guantes = VisitJuego.hayGuantes(juego)
      f.x = f.slotX + hacia * Pelea.corrimiento(p, esElla) * casilla
      if (p.atacaElAnfitrion != esElla) f.x += Impacto.sacudon(p.desdeElContacto, fuerza) * tam
      // La marca la deja el arma de la otra.
      f.fuerzaDeMarca = Pelea.marca(p, esElla)
      f.marca = MarcaDeArma.de(armas[1 - i])
    }
    val golpe = Impacto.destello(p.desdeElContacto, fuerza)
    if (golpe.vive) {
      destello = golpe
      destelloEn = (figuras[0].x + figuras[1].x) / 2f to centroY + tam * (0.5f - Impacto.DONDE)
      destelloDerecha = (figuras[if (p.atacaElAnfitrion) 1 else 0].miraDerecha)
    }
    // La que pierde se va de la escena; si la que pierde es la anfitriona, se queda retirada.
    if (Pelea.seFue(p)) {
      val perdedora = presentes.getOrNull(if (ganaElla) 0 else 1)
      if (perdedora != null && !perdedora.afuera) {
        perdedora.afuera = true
        onVisitanteExpulsado?.invoke(perdedora.id)
      }
    }
  }

  /** Un juego con pelota: el pase, el punto, el grito y el marcador. */
  private fun jugar(figuras: List<Figura>, t: Float, ahoraMs: Long) {
    val n = figuras.size
    val turno = VisitJuego.duracionDeTurno(juego)
    val pase = (t / turno).toInt()
    val avance = (t / turno) % 1f
    val equipoDeCasa = Partido.equipoDe(n - 1, n)
    val conMarcador = Partido.hayMarcador(juego)
    val practica = OverlayBus.practica?.takeIf { juego == Juego.Futbol }
    val pelotazo: Pelotazo
    val hayPelota: Boolean
    val festeja: Int?
    val alFinal: (Int) -> PetAnimation?
    if (practica != null) {
      // Mientras el dueño la alienta, los puntos son de su equipo.
      practica.paso(pase, Aliento.hayEmpuje(ahoraMs - OverlayBus.ultimoAlientoMs))
      pelotazo = practica.pelotazo(pase)
      hayPelota = practica.hayPelota(pase)
      festeja = practica.festejando(pase)
      grito = practica.avanceDelGrito(t, turno)
      val (cero, uno) = practica.marcadorVisible(t, turno)
      marcador = if (equipoDeCasa == 0) "$cero - $uno" else "$uno - $cero"
      val ganador = practica.ganador()?.takeIf { practica.desdeElFinal(t, turno) != null }
      alFinal = { equipo -> ganador?.let { if (it == equipo) PetAnimation.Dancing else PetAnimation.Sitting } }
    } else {
      val ganador = Partido.ganadorDicho(presentes.firstOrNull()?.visita?.ganeYo, equipoDeCasa, semilla)
      val relojDelPartido = Partido.relojDelPartido(t, turno, juego)
      val jugados = (relojDelPartido / turno).toInt()
      pelotazo = Jugada.pelotazo(juego, n, semilla, pase, ganador)
      festeja = if (conMarcador) Partido.festejando(semilla, pase, ganador) else null
      hayPelota = !(conMarcador && Partido.termino(semilla, jugados, ganador)) && festeja == null
      if (conMarcador) {
        grito = Partido.avanceDelGrito(semilla, relojDelPartido, turno, ganador)
        marcador = Partido.tanteador(semilla, jugados, equipoDeCasa, ganador)
      }
      alFinal = { equipo -> if (conMarcador) Partido.alFinal(semilla, jugados, equipo, ganador) else null }
    }
    // Un gol nuevo: grita la anfitriona.
    val ahora = grito
    if (ahora != null && (gritoAntes == null || ahora < gritoAntes!!)) onGritoDeGol?.invoke(hostState.voiceSeed)
    gritoAntes = ahora

    if (hayPelota) {
      val desdeX = figuras.getOrNull(pelotazo.desde)?.slotX ?: centroX
      val alArco = pelotazo.hasta < 0 || pelotazo.tipo == TipoDeJugada.AlArco
      // El equipo 0 defiende la izquierda y patea hacia la derecha.
      val hastaX = if (alArco) arcoDe(1 - Partido.equipoDe(pelotazo.desde, maxOf(n, 2)))
      else figuras.getOrNull(pelotazo.hasta)?.slotX ?: centroX
      val arco = VisitJuego.alturaDelArco(juego)
      val piques = listOfNotNull(
        VisitJuego.momentoDelPique(juego, desdeX - centroX, hastaX - centroX),
        Jugada.MOMENTO_DEL_SEGUNDO_PIQUE.takeIf { pelotazo.tipo == TipoDeJugada.DosPiques },
      )
      val muere = pelotazo.tipo == TipoDeJugada.AlPiso
      val caida = VisitJuego.caidaHastaElPiso(juego)
      val sobreElPiso = caida * (if (muere) 1f - avance * avance else 1f) + Pelota.altura(avance, arco, piques, muere)
      val piso = centroY + VisitJuego.ALTURA_DEL_PISO * tam
      val x = desdeX + (hastaX - desdeX) * avance
      val radio = PelotaDelJuego.radio(juego) * tam
      bola = Bola(
        x, piso - sobreElPiso * tam, radio, Pelota.giroDeRodadura(x - desdeX, radio),
        Pelota.achatadoDelPique(avance, piques), piso,
        Pelota.escalaDeLaSombra(sobreElPiso, arco + caida), Pelota.opacidadDeLaSombra(sobreElPiso, arco + caida),
        PelotaDelJuego.de(juego),
      )
    }
    // VisitJuego reparte los papeles por su propio turno: se los da a quien patea y a quien recibe.
    val (activo, siguiente) = VisitJuego.pase(juego, t, n)
    val otro = (0 until n).firstOrNull { it != activo && it != siguiente }
    figuras.forEachIndexed { i, f ->
      val como = when (i) {
        pelotazo.desde -> activo
        pelotazo.hasta -> siguiente
        else -> otro ?: i
      }
      val equipo = Partido.equipoDe(i, maxOf(n, 2))
      val anim = alFinal(equipo)
        ?: if (festeja == equipo) PetAnimation.Dancing else VisitJuego.animacionDe(juego, como, n, t)
      f.actuar(anim, reloj)
      if (hayPelota && i == pelotazo.desde) f.salto = VisitJuego.saltoDelGolpe(juego, avance)
      if (VisitJuego.hayPaletas(juego)) f.paleta = VisitJuego.anguloDePaleta(juego, como, n, t)
      f.mira = bola?.x ?: if (VisitJuego.hayRed(juego)) centroX else f.mira
      f.animo = PetMood.Happy
    }
  }

  /** Dónde está el arco que defiende cada equipo. */
  private fun arcoDe(equipo: Int): Float = if (equipo == 0) izquierda - tam * 0.9f else derecha + tam * 0.9f

  private fun cuadroDe(f: Figura, v: PetVisit?): SpriteFrame {
    val animT = reloj - f.animDesde
    val base = PetPose.de(f.animacion, animT, PetPose.respiracion(f.animacion, animT))
    val e = f.extra
    val estado = hostState
    return SpriteFrame(
      mood = f.animo ?: estado.mood,
      animation = f.animacion,
      elapsed = animT,
      facingRight = f.miraDerecha,
      blink = if ((reloj + f.fase) % 3.7f < 0.14f) 1f else 0f,
      squash = base.squash + e.squash - 1f,
      hop = base.hop + e.hop + f.salto,
      headTilt = base.headTilt + e.headTilt,
      guardia = f.guardia,
      hablando = f.hablando,
      growthStage = v?.growthStage ?: estado.growthStage,
      marcas = if (v == null) estado.marcas else RunasDeCrianza.Nivel.Limpia,
      wellbeing = v?.let { VisitChoreography.bienestarDe(it.kind) } ?: estado.wellbeing,
      species = v?.species ?: estado.species,
      appearanceVariant = v?.appearanceVariant ?: estado.appearanceVariant,
      rotacion = base.rotacion + e.rotacion,
      dx = base.dx + e.dx,
      guantes = f.guantes,
      enUnJuego = juego != Juego.Ninguno,
      equipado = v?.equipado ?: estado.equipado,
      pelo = if (v == null) estado.pelo else v.pelo,
      colorPrincipal = v?.colorPrincipal ?: estado.colorPrincipal,
      genoma = if (v == null) estado.genoma else null,
      intensidadDelAdn = if (v == null) estado.intensidadDelAdn else 0f,
    )
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (tam > 0f) {
      pintarCancha(canvas)
      for (v in visitantes.values) {
        if (!v.afuera && (v in presentes || v.vuelo != null)) pintar(canvas, v.figura, v.vuelo?.giro ?: 0f)
      }
      // A ella la pinta su ventana; acá van su marca, su paleta y su globo.
      if (donde == EscenaAnfitriona.EnLaEscena) pintar(canvas, anfitriona, 0f, conCuerpo = false)
      bola?.let { pintarBola(canvas, it) }
      destello?.let { pintarDestello(canvas, it) }
      pintarMarcador(canvas)
    }
    postal?.let { pintarPostal(canvas, it) }
  }

  private fun pintarCancha(canvas: Canvas) {
    val piso = centroY + VisitJuego.ALTURA_DEL_PISO * tam
    trazo.strokeWidth = 3f * dp
    trazo.color = 0xCCFFFFFF.toInt()
    if (VisitJuego.hayRed(juego)) {
      canvas.drawLine(centroX, piso, centroX, piso - VisitJuego.alturaDeLaRed(juego) * tam, trazo)
    }
    if (VisitJuego.hayArcos(juego)) {
      for (equipo in 0..1) {
        val x = arcoDe(equipo)
        val fondo = if (equipo == 0) -1f else 1f
        caja.set(minOf(x, x + fondo * VisitJuego.ANCHO_DEL_ARCO * tam), piso - VisitJuego.ALTO_DEL_ARCO * tam, maxOf(x, x + fondo * VisitJuego.ANCHO_DEL_ARCO * tam), piso)
        canvas.drawRect(caja, trazo)
      }
    }
    if (juego == Juego.KungFu) {
      val izq = izquierda - VisitJuego.MARGEN_DEL_RING * tam
      val der = derecha + VisitJuego.MARGEN_DEL_RING * tam
      relleno.color = 0x44C9A36B
      caja.set(izq, piso - VisitJuego.PROFUNDIDAD_DEL_RING * tam * 0.5f, der, piso + VisitJuego.PROFUNDIDAD_DEL_RING * tam * 0.5f)
      canvas.drawRect(caja, relleno)
      trazo.color = 0xCCE8536B.toInt()
      for (soga in 1..2) {
        val y = piso - VisitJuego.ALTO_DEL_RING * tam * soga / 2f
        canvas.drawLine(izq, y, der, y, trazo)
      }
    }
  }

  private fun pintar(canvas: Canvas, f: Figura, giro: Float, conCuerpo: Boolean = true) {
    val cuadro = f.cuadro
    if (conCuerpo && cuadro != null) {
      val lado = tam.toInt()
      canvas.save()
      canvas.translate(f.x - tam / 2f, f.y - tam / 2f)
      if (giro != 0f) canvas.rotate(giro, tam / 2f, tam / 2f)
      sprite.draw(canvas, lado, lado, cuadro)
      canvas.restore()
    }
    f.marca?.let { MarcaDeArma.dibujar(canvas, it, f.x, f.y, tam * 0.32f, f.fuerzaDeMarca, reloj) }
    f.paleta?.let { angulo ->
      val lado = if (f.miraDerecha) 1f else -1f
      val mx = f.x + lado * tam * 0.22f
      val my = f.y + tam * 0.05f
      val a = Math.toRadians((angulo * lado - 90f).toDouble())
      trazo.color = 0xFF3D74B8.toInt()
      trazo.strokeWidth = tam * 0.05f
      val largo = VisitJuego.LARGO_DE_PALETA * tam
      canvas.drawLine(mx, my, mx + (Math.cos(a) * largo).toFloat(), my + (Math.sin(a) * largo).toFloat(), trazo)
    }
    if (f.dice != QueDice.Nada && f.globo > 0.01f) {
      val r = tam * 0.16f * f.globo
      val gx = f.x + (if (f.miraDerecha) 1f else -1f) * tam * 0.2f
      val gy = f.y - tam * 0.62f
      relleno.color = 0xF2FFFFFF.toInt()
      canvas.drawCircle(gx, gy, r, relleno)
      val (signo, color) = when (f.dice) {
        QueDice.Corazon -> "♥" to 0xFFE8536B.toInt()
        QueDice.Puntos -> "…" to 0xFF23262B.toInt()
        QueDice.Nota -> "♪" to 0xFF3D74B8.toInt()
        QueDice.Exclamacion -> "!" to 0xFFE8734A.toInt()
        QueDice.Pregunta -> "?" to 0xFF4FB477.toInt()
        QueDice.Enojo -> "#" to 0xFFD83A45.toInt()
        QueDice.Nada -> "" to 0
      }
      letra.color = color
      letra.textSize = r * 1.3f
      canvas.drawText(signo, gx, gy + r * 0.45f, letra)
    }
  }

  private fun pintarBola(canvas: Canvas, b: Bola) {
    relleno.color = ((0x55 * b.opacidad).toInt().coerceIn(0, 255) shl 24)
    caja.set(b.x - b.radio * b.sombra, b.piso - b.radio * 0.3f * b.sombra, b.x + b.radio * b.sombra, b.piso + b.radio * 0.3f * b.sombra)
    canvas.drawOval(caja, relleno)
    // Al picar se achata contra el piso.
    val ancho = b.radio * (1f + 0.25f * b.achatado)
    val alto = b.radio * (1f - 0.3f * b.achatado)
    canvas.save()
    canvas.rotate(b.giro, b.x, b.y)
    relleno.color = b.aspecto.cuerpo
    caja.set(b.x - ancho, b.y - alto, b.x + ancho, b.y + alto)
    canvas.drawOval(caja, relleno)
    trazo.color = b.aspecto.detalle
    trazo.strokeWidth = b.radio * 0.18f
    relleno.color = b.aspecto.detalle
    when (b.aspecto.marca) {
      PelotaDelJuego.Marca.Gajos -> canvas.drawCircle(b.x, b.y, b.radio * 0.32f, relleno)
      PelotaDelJuego.Marca.Costura -> canvas.drawArc(caja, -60f, 120f, false, trazo)
      PelotaDelJuego.Marca.Franjas -> canvas.drawLine(b.x - ancho, b.y, b.x + ancho, b.y, trazo)
      PelotaDelJuego.Marca.Lisa -> Unit
    }
    canvas.restore()
    relleno.color = ((0xFF * b.aspecto.brillo * 0.6f).toInt() shl 24) or 0xFFFFFF
    canvas.drawCircle(b.x - b.radio * 0.35f, b.y - b.radio * 0.35f, b.radio * 0.22f, relleno)
  }

  private fun pintarDestello(canvas: Canvas, d: Destello) {
    val (x, y) = destelloEn
    relleno.color = ((0xFF * d.opacidad).toInt().coerceIn(0, 255) shl 24) or 0xFFF7C0
    canvas.drawCircle(x, y, tam * 0.18f * d.radio, relleno)
    trazo.color = ((0xFF * d.opacidad).toInt().coerceIn(0, 255) shl 24) or 0xFFE24A
    trazo.strokeWidth = tam * 0.025f
    for (i in 0 until Impacto.RAYOS) {
      val (px, py) = Impacto.puntaDeRayo(i, tam * 0.3f * d.rayos, destelloDerecha)
      canvas.drawLine(x + px * 0.4f, y + py * 0.4f, x + px, y + py, trazo)
    }
  }

  private fun pintarMarcador(canvas: Canvas) {
    var y = 48f * dp
    letra.color = 0xFFFFFFFF.toInt()
    marcador?.let {
      relleno.color = 0xB023262B.toInt()
      letra.textSize = 22f * dp
      val w = letra.measureText(it) / 2f + 14f * dp
      caja.set(width / 2f - w, y - 26f * dp, width / 2f + w, y + 10f * dp)
      canvas.drawRoundRect(caja, 12f * dp, 12f * dp, relleno)
      canvas.drawText(it, width / 2f, y, letra)
      y += 28f * dp
    }
    titulo?.let {
      letra.textSize = 14f * dp
      canvas.drawText(it, width / 2f, y, letra)
    }
    grito?.let { avance ->
      letra.textSize = 40f * dp * (1f + 0.5f * avance)
      letra.color = ((0xFF * (1f - avance)).toInt().coerceIn(0, 255) shl 24) or 0xFFE24A
      canvas.drawText(Partido.gritoDelGol(juego), width / 2f, centroY - tam * 0.8f, letra)
    }
  }

  /** La postal: ella y la amiga que fue a ver, con el nombre de la amiga. */
  private fun pintarPostal(canvas: Canvas, p: Postal) {
    val c = p.caja
    val capa = canvas.saveLayerAlpha(c, (255 * p.opacidad).toInt().coerceIn(0, 255))
    relleno.color = 0xFFFFF8EC.toInt()
    canvas.drawRoundRect(c, 14f * dp, 14f * dp, relleno)
    trazo.color = 0xFFE8C34A.toInt()
    trazo.strokeWidth = 3f * dp
    canvas.drawRoundRect(c, 14f * dp, 14f * dp, trazo)
    val lado = (c.height() * 0.72f).toInt()
    val v = p.visita
    val amiga = SpriteFrame(
      mood = PetMood.Happy, animation = PetAnimation.Greeting, facingRight = true, growthStage = v.growthStage,
      species = v.species, appearanceVariant = v.appearanceVariant, equipado = v.equipado, pelo = v.pelo,
      colorPrincipal = v.colorPrincipal,
    )
    val ella = SpriteFrame(
      mood = PetMood.Happy, animation = PetAnimation.Greeting, facingRight = false, growthStage = hostState.growthStage,
      marcas = hostState.marcas, species = hostState.species, appearanceVariant = hostState.appearanceVariant,
      equipado = hostState.equipado, pelo = hostState.pelo, colorPrincipal = hostState.colorPrincipal,
      genoma = hostState.genoma, intensidadDelAdn = hostState.intensidadDelAdn,
    )
    for ((cuadro, x) in listOf(amiga to c.centerX() - lado * 0.95f, ella to c.centerX() - lado * 0.05f)) {
      canvas.save()
      canvas.translate(x, c.top + 4f * dp)
      sprite.draw(canvas, lado, lado, cuadro)
      canvas.restore()
    }
    letra.color = 0xFF23262B.toInt()
    letra.textSize = 14f * dp
    canvas.drawText(v.otherName, c.centerX(), c.bottom - 10f * dp, letra)
    canvas.restoreToCount(capa)
  }
}
