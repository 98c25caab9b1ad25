// Stand-in for the Expo modules API: the builder a module's definition() runs, and what it records.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType

class FunctionDefinition(val argTypes: List<() -> KType>, val body: (Array<Any?>) -> Any?)

class AsyncFunctionDefinition(
  val argTypes: List<() -> KType>,
  val body: ((Array<Any?>) -> Any?)?,
  val withPromise: ((Array<Any?>, Promise) -> Unit)?,
)

class ModuleDefinitionData {
  var name: String = ""
  val events = mutableListOf<String>()
  val functions = LinkedHashMap<String, FunctionDefinition>()
  val asyncFunctions = LinkedHashMap<String, AsyncFunctionDefinition>()
  val views = LinkedHashMap<String, ViewDefinition<*>>()
  var onCreate: (() -> Unit)? = null
  var onDestroy: (() -> Unit)? = null
  var onActivityEntersForeground: (() -> Unit)? = null
  var onActivityEntersBackground: (() -> Unit)? = null
}

class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) {
    data.name = name
  }

  fun Events(vararg names: String) {
    data.events += names
  }

  /** A synchronous function: the argument types in order, and the body that takes the converted values. */
  fun Function(name: String, argTypes: List<() -> KType>, body: (Array<Any?>) -> Any?) {
    data.functions[name] = FunctionDefinition(argTypes, body)
  }

  fun Function(name: String, body: (Array<Any?>) -> Any?) = Function(name, emptyList(), body)

  /** An async function whose result settles the promise. */
  fun AsyncFunction(name: String, argTypes: List<() -> KType>, body: (Array<Any?>) -> Any?) {
    data.asyncFunctions[name] = AsyncFunctionDefinition(argTypes, body, null)
  }

  /** An async function that takes the promise as its last argument and settles it itself. */
  fun AsyncFunction(name: String, argTypes: List<() -> KType>, body: (Array<Any?>, Promise) -> Unit) {
    data.asyncFunctions[name] = AsyncFunctionDefinition(argTypes, null, body)
  }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    data.views[viewClass.simpleName!!] = ViewDefinitionBuilder(viewClass).apply(block).build()
  }

  fun OnCreate(block: () -> Unit) {
    data.onCreate = block
  }

  fun OnDestroy(block: () -> Unit) {
    data.onDestroy = block
  }

  fun OnActivityEntersForeground(block: () -> Unit) {
    data.onActivityEntersForeground = block
  }

  fun OnActivityEntersBackground(block: () -> Unit) {
    data.onActivityEntersBackground = block
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data
