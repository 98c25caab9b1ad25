/*
 * Registers the "PetOverlay" module with the Expo runtime, so that JS can drive the floating pet,
 * its settings, sync, app updates and three native views. Most functions forward at once to
 * PetOverlayService's static calls, to stored settings objects, or to the running service
 * published in OverlayBus.service; when no service is running, those calls are skipped or report
 * false. Traffic from the service back to JS goes through OverlayBus.listener, installed in
 * OnCreate and cleared in OnDestroy, which relays it with sendEvent. Each view prop takes its
 * KType from a small Function0 object and passes the converted value to a setter on the view.
 */
package expo.modules.petoverlay

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

/**
 * El módulo "PetOverlay" que carga JS: la mascota flotante, sus ajustes, la sincronización, la
 * actualización de la app y las vistas nativas "PetPreviewView", "PetHouseView" y "ParqueView".
 *
 * Cada función registra sus piezas ya compiladas: los tipos de sus argumentos y su cuerpo.
 */
class PetOverlayModule : Module() {
  /**
   * Reads reactContext on every access rather than caching it, and throws when it is absent, so
   * any function body that touches it fails if the React context is not available at that time.
   */
  val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("Sin contexto de React")

  /**
   * Bound to the main looper, so anything posted here runs on the UI thread rather than on the
   * thread that called the function.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  // Los sonidos de la app suenan por la voz, que sabe cuándo callar.
  private val sonidoDeLaApp by lazy { VozDeLaMascota(context) }

  /**
   * Describes every export in one builder; the names given to Function, AsyncFunction, Prop and
   * Events are the keys JS uses.
   */
  override fun definition() = ModuleDefinition {
    // JS looks up the module by this name, so renaming it breaks callers.
    Name("PetOverlay")

    // sendEvent is used below only with these two declared names; an event name not listed here is
    // not declared for JS.
    Events("onRunningChanged", "onTapped")

    // OverlayBus holds a single listener slot, so a later module instance replaces this one; the
    // running flag reaches JS as {running: true|false}.
    OnCreate {
      OverlayBus.listener = object : OverlayBus.Listener {
        override fun onRunningChanged(running: Boolean) = sendEvent("onRunningChanged", mapOf("running" to running))

        override fun onTapped() = sendEvent("onTapped")
      }
    }

    // Dropping the listener stops the bus from sending events through a module that has been torn
    // down.
    OnDestroy { OverlayBus.listener = null }

    // Only the foreground transition sets the flag inline; the background transition is handled by
    // AppEntersBackgroundAction.
    OnActivityEntersForeground { OverlayBus.appAlFrente = true }

    OnActivityEntersBackground(AppEntersBackgroundAction())

    Function("isSupported", IsSupportedFunction())
    Function("isRunning", IsRunningFunction())
    Function("start") { PetOverlayService.start(context) }
    Function("stop") { PetOverlayService.stop(context) }
    Function("mostrar") { PetOverlayService.mostrar(context) }
    Function("ocultar") { PetOverlayService.ocultar(context) }
    Function("entrarALaCasa", EntrarALaCasaFunction())
    Function("salirDeLaCasa", SalirDeLaCasaFunction())

    // The config is saved before the service is notified, so the service finds the new config
    // already stored when it reacts; with no running service, it is only saved.
    Function("configurarSync", listOf(ConfigurarSyncArgType)) {
      PetSyncConfig.save(context, (it[0] as SyncConfigRecord).toConfig())
      OverlayBus.service?.onSyncConfigChanged()
    }
    Function("borrarSync") {
      PetSyncConfig.clear(context)
      // Sin configuración guardada, el servicio deja de sincronizar.
      OverlayBus.service?.onSyncConfigChanged()
    }

    Function("applyState", listOf(ApplyStateArgType), ApplyStateFunction())
    Function(
      "playAnimation",
      listOf(PlayAnimationNameType, PlayAnimationDurationType),
      PlayAnimationFunction(),
    )
    Function("mostrarMonedas", listOf(MostrarMonedasArgType), MostrarMonedasFunction())

    Function("setVelocidad", listOf(SetVelocidadArgType), SetVelocidadFunction())
    Function("getVelocidad", GetVelocidadFunction())
    Function("setSonido", listOf(SetSonidoArgType), SetSonidoFunction())
    Function("getSonido", GetSonidoFunction())
    Function("setSonidoDeLaApp", listOf(SetSonidoDeLaAppArgType), SetSonidoDeLaAppFunction())
    Function("getSonidoDeLaApp", GetSonidoDeLaAppFunction())
    // Returns false for an unknown gesture name; otherwise it returns whatever sonar returns. The
    // voice is created lazily on the first call that gets this far.
    Function("sonarEnLaApp", listOf(SonarEnLaAppArgType)) {
      // Un nombre que no es un gesto de la app no suena.
      val gesto = SonidoDeLaApp.gestoDe(it[0] as String) ?: return@Function false
      sonidoDeLaApp.sonar(gesto)
    }
    Function("setParlanchina", listOf(SetParlanchinaArgType), SetParlanchinaFunction())
    Function("getParlanchina", GetParlanchinaFunction())
    Function("setTacto", listOf(SetTactoArgType), SetTactoFunction())
    Function("getTacto", TactoFunction())

    Function(
      "simularVisita",
      listOf(
        SimularVisitaKindType,
        SimularVisitaSegundosType,
        SimularVisitaCuantasType,
        SimularVisitaSeFueType,
      ),
    ) {
      // Sin servicio no hay dónde simularla.
      val servicio = OverlayBus.service ?: return@Function false
      // Returns the Boolean from Handler.post, which is true when the task was queued. Seconds,
      // count and the "se fue" flag may each arrive as null and are passed on as null.
      mainHandler.post(SimularVisitaTask(servicio, it[0] as String, it[1] as Double?, it[2] as Int?, it[3] as Boolean?))
    }

    // The engine choice is stored first, then a running service rebuilds its window, presumably so
    // the rebuild picks up the stored engine.
    Function("setMotor", listOf(SetMotorArgType)) {
      MotorDeRender.guardar(context, MotorDeRender.desdeNombre(it[0] as String))
      OverlayBus.service?.rearmarVentana()
    }

    Function("hayPermisoDeUso") { QuienEstaAdelante.hayPermiso(context) }
    // An Activity can start the settings screen directly; the fallback uses the application
    // context, and Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a
    // non-Activity context.
    Function("abrirAjustesDeUso") {
      val activity = appContext.activityProvider?.currentActivity
      if (activity != null) {
        activity.startActivity(QuienEstaAdelante.intentDeAjustes())
      } else {
        context.startActivity(QuienEstaAdelante.intentDeAjustes().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    }

    AsyncFunction("renderGenoma", listOf(RenderGenomaPedidoType), PetOverlayPngFunction())
    AsyncFunction("renderObjeto", listOf(RenderObjetoDibujoType, RenderObjetoPedidoType)) {
      RenderDeObjeto.png(it[0] as String, it[1] as RenderDeObjeto.Pedido)
    }

    // Settles the promise in one of three ways: an invalid URL is rejected with ERR_APK_URL and
    // its reason; a missing install permission opens the unknown-sources settings and rejects with
    // ERR_APK_PERMISO; otherwise a download runs in the background.
    AsyncFunction("actualizarApp", listOf(ActualizarAppUrlType, ActualizarAppPromiseType)) { args, promise: Promise ->
      when (val destino = ActualizacionDeApp.destinoDe(args[0] as String)) {
        is ActualizacionDeApp.Destino.Invalido -> promise.reject("ERR_APK_URL", destino.motivo, null)
        else -> if (!InstaladorDeApk.puedeInstalar(context)) {
          InstaladorDeApk.abrirAjustesDeFuentesDesconocidas(context, appContext.activityProvider?.currentActivity)
          promise.reject("ERR_APK_PERMISO", ActualizacionDeApp.MENSAJE_SIN_PERMISO_DE_INSTALAR, null)
        } else {
          // The download gets its own named thread and takes the promise with it, so the result is
          // settled from that thread, not here.
          Thread(DescargarEInstalarApk(this@PetOverlayModule, destino, promise), "DescargarEInstalarApk").start()
        }
      }
    }

    AsyncFunction(
      "entrarALaCasaCaminando",
      listOf(
        EntrarALaCasaCaminandoIzquierdaType,
        EntrarALaCasaCaminandoAnchoType,
        EntrarALaCasaCaminandoPromiseType,
      ),
    ) { args, promise: Promise ->
      val servicio = OverlayBus.service
      // Without a running service, the call resolves false instead of rejecting, so JS can treat
      // it as "did not walk in".
      if (servicio == null) {
        promise.resolve(false)
      } else {
        // JS numbers arrive as Double and toInt truncates them; for example, 12.9 becomes 12 and
        // -3.7 becomes -3. The promise is handed on, wrapped in PetOverlayResolveTrue.
        servicio.entrarALaCasaCaminando((args[0] as Double).toInt(), (args[1] as Double).toInt(), PetOverlayResolveTrue(promise))
      }
    }

    // UseCSSProps lets the view take style props; every other prop maps one name to one setter,
    // and nullable types (marcas, pelo, equipment, preciados, genoma) let JS send null through.
    View(PetPreviewView::class) {
      UseCSSProps()
      Prop("species", PetPreviewSpeciesType) { view: PetPreviewView, v: String -> view.setSpecies(v) }
      Prop("variant", PetPreviewVariantType) { view: PetPreviewView, v: String -> view.setVariant(v) }
      Prop("stage", PetPreviewStageType) { view: PetPreviewView, v: String -> view.setStage(v) }
      Prop("marcas", PetPreviewMarcasType) { view: PetPreviewView, v: String? -> view.setMarcas(v) }
      Prop("color", PetPreviewColorType) { view: PetPreviewView, v: Int -> view.setColor(v) }
      Prop("pelo", PetPreviewPeloType) { view: PetPreviewView, v: String? -> view.setPelo(v) }
      Prop("mood", PetPreviewMoodType) { view: PetPreviewView, v: String -> view.setMood(v) }
      Prop("equipment", PetPreviewEquipmentType) { view: PetPreviewView, v: String? -> view.setEquipmentText(v) }
      Prop("preciados", PetPreviewPreciadosType) { view: PetPreviewView, v: String? -> view.setPreciados(v) }
      Prop("deEspaldas", PetPreviewDeEspaldasType) { view: PetPreviewView, v: Boolean -> view.setDeEspaldas(v) }
      Prop("siemprePeleando", PetPreviewSiemprePeleandoType) { view: PetPreviewView, v: Boolean -> view.setSiemprePeleando(v) }
      Prop("genoma", PetPreviewGenomaType) { view: PetPreviewView, v: String? -> view.setGenoma(v) }
      Prop("intensidad", PetPreviewIntensidadType) { view: PetPreviewView, v: Double -> view.setIntensidad(v) }
    }

    // Declares three view-level events. Some props use named setter objects and others use inline
    // lambdas, but each pairs a prop name with a KType and a setter.
    View(PetHouseView::class) {
      UseCSSProps()
      Events("onAmbiente", "onLlego", "onTocar")
      Prop("modo", PetHouseModoType) { view: PetHouseView, v: String? -> view.setModo(v) }
      Prop("casaEntera", PetHouseCasaEnteraType) { view: PetHouseView, v: Boolean -> view.casaEntera = v }
      Prop("ambientePedido", PetHouseAmbientePedidoType, PetHouseSetAmbientePedido)
      Prop("bocado", PetHouseBocadoType, PetHouseSetBocado)
      Prop("semillaDeVoz", PetHouseSemillaDeVozType, PetHouseSetSemillaDeVoz)
      Prop("reaccion", PetHouseReaccionType, PetHouseSetReaccion)
      Prop("llamada", PetHouseLlamadaType, PetHouseSetLlamada)
      Prop("actividad", PetHouseActividadType, PetHouseSetActividad)
      Prop("actividadHasta", PetHouseActividadHastaType, PetHouseSetActividadHasta)
      Prop("energy", PetHouseEnergyType) { view: PetHouseView, v: Int -> view.setEnergy(v) }
      Prop("satiety", PetHouseSatietyType) { view: PetHouseView, v: Int -> view.setSatiety(v) }
      Prop("curiosity", PetHouseCuriosityType) { view: PetHouseView, v: Int -> view.setCuriosity(v) }
      Prop("sociability", PetHouseSociabilityType) { view: PetHouseView, v: Int -> view.setSociability(v) }
      Prop("ambiente", PetHouseAmbienteType) { view: PetHouseView, v: String? -> view.setAmbiente(v) }
      Prop("percha", PetHousePerchaType) { view: PetHouseView, v: String? -> view.setPercha(v) }
      Prop("pose", PetHousePoseType) { view: PetHouseView, v: String? -> view.setPose(v) }
      Prop("efectos", PetHouseEfectosType) { view: PetHouseView, v: String? -> view.setEfectos(v) }
      // Declared as Boolean?, so a JS null reaches setMiraDerecha as null instead of being
      // rejected.
      Prop("miraDerecha", PetHouseMiraDerechaType) { view: PetHouseView, v: Boolean? -> view.setMiraDerecha(v) }
      Prop("species", PetHouseSpeciesType) { view: PetHouseView, v: String -> view.setSpecies(v) }
      Prop("variant", PetHouseVariantType) { view: PetHouseView, v: String -> view.setVariant(v) }
      Prop("stage", PetHouseStageType) { view: PetHouseView, v: String -> view.setStage(v) }
      Prop("marcas", PetHouseMarcasType) { view: PetHouseView, v: String? -> view.setMarcas(v) }
      Prop("color", PetHouseColorType) { view: PetHouseView, v: Int -> view.setColor(v) }
      Prop("pelo", PetHousePeloType) { view: PetHouseView, v: String? -> view.setPelo(v) }
      Prop("mood", PetHouseMoodType) { view: PetHouseView, v: String -> view.setMood(v) }
      Prop("equipment", PetHouseEquipmentType) { view: PetHouseView, v: String? -> view.setEquipmentText(v) }
      Prop("genoma", PetHouseGenomaType, PetHouseSetGenoma)
      Prop("intensidad", PetHouseIntensidadType, PetHouseSetIntensidad)
    }

    // Every prop here uses a named KType object and a named setter object rather than an inline
    // lambda.
    View(ParqueView::class) {
      UseCSSProps()
      Prop("cantidad", ParqueCantidadType, ParqueSetCantidad)
      Prop("hora", ParqueHoraType, ParqueSetHora)
      Prop("seguir", ParqueSeguirType, ParqueSetSeguir)
      Prop("zoom", ParqueZoomType, ParqueSetZoom)
      Prop("enfocar", ParqueEnfocarType, ParqueSetEnfocar)
      Prop("aspecto", ParqueAspectoType, ParqueSetAspecto)
    }
  }
}
