/*
 * Registers CeremoniaDelAdnView with Expo as the native view "CeremoniaDelAdn". Each prop hands
 * its JavaScript value unchanged to the matching setter on the view instance.
 */
package expo.modules.petoverlay

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

/**
 * 注册原生视图 "CeremoniaDelAdn" 及其 props / event。
 */
class CeremoniaDelAdnModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("CeremoniaDelAdn")

    // Props and events in this block belong to every CeremoniaDelAdnView instance this module
    // creates.
    View(CeremoniaDelAdnView::class) {
      // 开启 CSS props 支持
      UseCSSProps()

      // The view must dispatch its event under exactly this name for JavaScript listeners to
      // receive it.
      Events("onTerminada")
      Prop("fotoUri") { view: CeremoniaDelAdnView, uri: String? -> view.setFotoUri(uri) }

      // Because the type is String?, a null from JavaScript reaches setGenoma as null.
      Prop("genoma") { view: CeremoniaDelAdnView, json: String? -> view.setGenoma(json) }
      Prop("fracaso") { view: CeremoniaDelAdnView, on: Boolean -> view.setFracaso(on) }

      // These props use non-null String, unlike fotoUri, genoma and pelo.
      Prop("species") { view: CeremoniaDelAdnView, speciesKey: String -> view.setSpecies(speciesKey) }
      Prop("variant") { view: CeremoniaDelAdnView, variant: String -> view.setVariant(variant) }
      Prop("stage") { view: CeremoniaDelAdnView, stageKey: String -> view.setStage(stageKey) }

      // 颜色以 ARGB Int 传入
      Prop("color") { view: CeremoniaDelAdnView, argb: Int -> view.setColor(argb) }

      // 毛发 variant id，可为 null
      Prop("pelo") { view: CeremoniaDelAdnView, variant: String? -> view.setPelo(variant) }

      Prop("mood") { view: CeremoniaDelAdnView, m: String -> view.setMood(m) }
      Prop("semilla") { view: CeremoniaDelAdnView, s: Int -> view.setSemilla(s) }
      Prop("intensidadHoy") { view: CeremoniaDelAdnView, i: Double -> view.setIntensidadHoy(i) }
    }
  }
}
