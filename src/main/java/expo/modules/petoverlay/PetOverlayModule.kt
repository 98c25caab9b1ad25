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
  val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("Sin contexto de React")

  private val mainHandler = Handler(Looper.getMainLooper())

  // Los sonidos de la app suenan por la voz, que sabe cuándo callar.
  private val sonidoDeLaApp by lazy { VozDeLaMascota(context) }

  override fun definition() = ModuleDefinition {
    // JS looks up the module by this name, so renaming it breaks callers.
    Name("PetOverlay")

    Events("onRunningChanged", "onTapped")

    OnCreate {
      OverlayBus.listener = object : OverlayBus.Listener {
        override fun onRunningChanged(running: Boolean) = sendEvent("onRunningChanged", mapOf("running" to running))

        override fun onTapped() = sendEvent("onTapped")
      }
    }

    OnDestroy { OverlayBus.listener = null }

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
      mainHandler.post(SimularVisitaTask(servicio, it[0] as String, it[1] as Double?, it[2] as Int?, it[3] as Boolean?))
    }

    Function("setMotor", listOf(SetMotorArgType)) {
      MotorDeRender.guardar(context, MotorDeRender.desdeNombre(it[0] as String))
      OverlayBus.service?.rearmarVentana()
    }

    Function("hayPermisoDeUso") { QuienEstaAdelante.hayPermiso(context) }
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

    AsyncFunction("actualizarApp", listOf(ActualizarAppUrlType, ActualizarAppPromiseType)) { args, promise: Promise ->
      when (val destino = ActualizacionDeApp.destinoDe(args[0] as String)) {
        is ActualizacionDeApp.Destino.Invalido -> promise.reject("ERR_APK_URL", destino.motivo, null)
        else -> if (!InstaladorDeApk.puedeInstalar(context)) {
          InstaladorDeApk.abrirAjustesDeFuentesDesconocidas(context, appContext.activityProvider?.currentActivity)
          promise.reject("ERR_APK_PERMISO", ActualizacionDeApp.MENSAJE_SIN_PERMISO_DE_INSTALAR, null)
        } else {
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
      if (servicio == null) {
        promise.resolve(false)
      } else {
        servicio.entrarALaCasaCaminando((args[0] as Double).toInt(), (args[1] as Double).toInt(), PetOverlayResolveTrue(promise))
      }
    }

    View(PetPreviewView::class) {
      UseCSSProps()
      Prop("species", PetOverlayProp0Type1) { view: PetPreviewView, v: String -> view.setSpecies(v) }
      Prop("variant", PetOverlayProp0Type2) { view: PetPreviewView, v: String -> view.setVariant(v) }
      Prop("stage", PetOverlayProp0Type3) { view: PetPreviewView, v: String -> view.setStage(v) }
      Prop("marcas", PetOverlayProp0Type4) { view: PetPreviewView, v: String? -> view.setMarcas(v) }
      Prop("color", PetOverlayProp0Type5) { view: PetPreviewView, v: Int -> view.setColor(v) }
      Prop("pelo", PetOverlayProp0Type6) { view: PetPreviewView, v: String? -> view.setPelo(v) }
      Prop("mood", PetOverlayProp0Type7) { view: PetPreviewView, v: String -> view.setMood(v) }
      Prop("equipment", PetOverlayProp0Type8) { view: PetPreviewView, v: String? -> view.setEquipmentText(v) }
      Prop("preciados", PetOverlayProp0Type9) { view: PetPreviewView, v: String? -> view.setPreciados(v) }
      Prop("deEspaldas", PetOverlayProp0Type10) { view: PetPreviewView, v: Boolean -> view.setDeEspaldas(v) }
      Prop("siemprePeleando", PetOverlayProp0Type11) { view: PetPreviewView, v: Boolean -> view.setSiemprePeleando(v) }
      Prop("genoma", PetOverlayProp0Type12) { view: PetPreviewView, v: String? -> view.setGenoma(v) }
      Prop("intensidad", PetOverlayProp0Type13) { view: PetPreviewView, v: Double -> view.setIntensidad(v) }
    }

    View(PetHouseView::class) {
      UseCSSProps()
      Events("onAmbiente", "onLlego", "onTocar")
      Prop("modo", PetOverlayProp1Type1) { view: PetHouseView, v: String? -> view.setModo(v) }
      Prop("casaEntera", PetOverlayProp1Type2) { view: PetHouseView, v: Boolean -> view.casaEntera = v }
      Prop("ambientePedido", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp3, PetHouseSetAmbientePedido)
      Prop("bocado", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp4, PetHouseSetBocado)
      Prop("semillaDeVoz", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp5, PetHouseSetSemillaDeVoz)
      Prop("reaccion", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp6, PetHouseSetReaccion)
      Prop("llamada", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp7, PetHouseSetLlamada)
      Prop("actividad", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp8, PetHouseSetActividad)
      Prop("actividadHasta", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp9, PetHouseSetActividadHasta)
      Prop("energy", PetOverlayProp1Type10) { view: PetHouseView, v: Int -> view.setEnergy(v) }
      Prop("satiety", PetOverlayProp1Type11) { view: PetHouseView, v: Int -> view.setSatiety(v) }
      Prop("curiosity", PetOverlayProp1Type12) { view: PetHouseView, v: Int -> view.setCuriosity(v) }
      Prop("sociability", PetOverlayProp1Type13) { view: PetHouseView, v: Int -> view.setSociability(v) }
      Prop("ambiente", PetOverlayProp1Type14) { view: PetHouseView, v: String? -> view.setAmbiente(v) }
      Prop("percha", PetOverlayProp1Type15) { view: PetHouseView, v: String? -> view.setPercha(v) }
      Prop("pose", PetOverlayProp1Type16) { view: PetHouseView, v: String? -> view.setPose(v) }
      Prop("efectos", PetOverlayProp1Type17) { view: PetHouseView, v: String? -> view.setEfectos(v) }
      Prop("miraDerecha", PetOverlayProp1Type18) { view: PetHouseView, v: Boolean? -> view.setMiraDerecha(v) }
      Prop("species", PetOverlayProp1Type19) { view: PetHouseView, v: String -> view.setSpecies(v) }
      Prop("variant", PetOverlayProp1Type20) { view: PetHouseView, v: String -> view.setVariant(v) }
      Prop("stage", PetOverlayProp1Type21) { view: PetHouseView, v: String -> view.setStage(v) }
      Prop("marcas", PetOverlayProp1Type22) { view: PetHouseView, v: String? -> view.setMarcas(v) }
      Prop("color", PetOverlayProp1Type23) { view: PetHouseView, v: Int -> view.setColor(v) }
      Prop("pelo", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp24) { view: PetHouseView, v: String? -> view.setPelo(v) }
      Prop("mood", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp25) { view: PetHouseView, v: String -> view.setMood(v) }
      Prop("equipment", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp26) { view: PetHouseView, v: String? -> view.setEquipmentText(v) }
      Prop("genoma", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp27, PetHouseSetGenoma)
      Prop("intensidad", PetOverlayModuleDefinitionLambda52Lambda1InlinedProp28, PetHouseSetIntensidad)
    }

    View(ParqueView::class) {
      UseCSSProps()
      Prop("cantidad", PetOverlayModuleDefinitionLambda52Lambda2InlinedProp1, ParqueSetCantidad)
      Prop("hora", PetOverlayModuleDefinitionLambda52Lambda2InlinedProp2, ParqueSetHora)
      Prop("seguir", PetOverlayModuleDefinitionLambda52Lambda2InlinedProp3, ParqueSetSeguir)
      Prop("zoom", PetOverlayModuleDefinitionLambda52Lambda2InlinedProp4, ParqueSetZoom)
      Prop("enfocar", PetOverlayModuleDefinitionLambda52Lambda2InlinedProp5, ParqueSetEnfocar)
      Prop("aspecto", PetOverlayModuleDefinitionLambda52Lambda2InlinedProp6, ParqueSetAspecto)
    }
  }
}
