// Stand-in for the Expo modules API (the JavaScript host that loads the modules). Besides what the
// modules read (reactContext, activityProvider), it does the host's part for a caller: it loads
// modules, finds their functions, views and props by name and calls them as JavaScript would,
// converting plain values (numbers, strings, booleans, maps) to the declared types, and keeps the
// events that modules and views send.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf

interface ActivityProvider {
  val currentActivity: Activity?
}

/** An event as JavaScript receives it: from a module (view null) or from a native view. */
data class HostEvent(val name: String, val body: Map<String, Any?>, val view: View? = null)

/** A promise the host hands to an async function; a caller waits on it. */
class HostPromise : Promise {
  private val latch = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  val settled: Boolean get() = latch.count == 0L
  val rejected: Boolean get() = settled && code != null

  override fun resolve(value: Any?) {
    if (settled) return
    this.value = value
    latch.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    this.code = code
    this.message = message
    latch.countDown()
  }

  fun await(timeoutMs: Long): Boolean = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
}

class AppContext(
  val reactContext: Context?,
  val activityProvider: ActivityProvider? = null,
) {
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  val events: MutableList<HostEvent> = java.util.Collections.synchronizedList(mutableListOf())

  /** Loads a module as the host does when the app starts: its definition, then OnCreate. */
  fun load(module: Module): Module {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = module to definition
    definition.onCreate?.invoke()
    return module
  }

  fun destroy() {
    modules.values.forEach { (_, d) -> d.onDestroy?.invoke() }
    modules.clear()
  }

  fun onActivityEntersForeground() = modules.values.forEach { it.second.onActivityEntersForeground?.invoke() }

  fun onActivityEntersBackground() = modules.values.forEach { it.second.onActivityEntersBackground?.invoke() }

  private fun definitionOf(moduleName: String): ModuleDefinitionData =
    modules[moduleName]?.second ?: throw IllegalArgumentException("Módulo no cargado: $moduleName")

  /** Calls a function as JavaScript would; an async function's result comes back as its promise. */
  fun call(moduleName: String, function: String, vararg args: Any?): Any? {
    val definition = definitionOf(moduleName)
    definition.functions[function]?.let { f -> return f.body(convertAll(f.argTypes, args)) }
    val async = definition.asyncFunctions[function]
      ?: throw IllegalArgumentException("$moduleName no tiene la función $function")
    val promise = HostPromise()
    try {
      val converted = convertAll(async.argTypes, args)
      if (async.withPromise != null) async.withPromise.invoke(converted, promise)
      else promise.resolve(async.body!!.invoke(converted))
    } catch (e: Exception) {
      promise.reject("ERR_UNEXPECTED", e.message, e)
    }
    return promise
  }

  /** Creates a module's native view as the host does, with the given props set by name. */
  fun createView(moduleName: String, context: Context, props: Map<String, Any?> = emptyMap(), viewName: String? = null): View {
    val views = definitionOf(moduleName).views
    val definition = (if (viewName == null) views.values.firstOrNull() else views[viewName])
      ?: throw IllegalArgumentException("$moduleName no tiene la vista $viewName")
    val view = definition.viewClass.java
      .getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, this)
    props.forEach { (name, value) -> setProp(moduleName, view, name, value) }
    return view
  }

  fun setProp(moduleName: String, view: View, name: String, value: Any?) {
    val definition = definitionOf(moduleName).views.values.first { it.viewClass.isInstance(view) }
    val prop = definition.props[name] ?: throw IllegalArgumentException("La vista no tiene la prop $name")
    prop.set(view, convert(prop.type, value))
  }

  internal fun emit(event: HostEvent) {
    events += event
  }

  private fun convertAll(types: List<() -> KType>, args: Array<out Any?>): Array<Any?> {
    val values = types.filter { it().classifier != Promise::class }
    if (args.size > values.size) throw IllegalArgumentException("Se esperaban ${values.size} argumentos")
    return Array(values.size) { i -> convert(values[i](), args.getOrNull(i)) }
  }

  internal fun convert(type: KType, value: Any?): Any? {
    if (value == null) {
      if (!type.isMarkedNullable) throw IllegalArgumentException("Falta un valor de tipo $type")
      return null
    }
    return convertTo(type.classifier as KClass<*>, value)
  }

  private fun convertTo(kClass: KClass<*>, value: Any): Any = when {
    kClass == Int::class -> (value as Number).toInt()
    kClass == Double::class -> (value as Number).toDouble()
    kClass == Float::class -> (value as Number).toFloat()
    kClass == Long::class -> (value as Number).toLong()
    kClass == String::class -> value as? String ?: throw IllegalArgumentException("No es un texto: $value")
    kClass == Boolean::class -> value as? Boolean ?: throw IllegalArgumentException("No es un booleano: $value")
    kClass.isSubclassOf(Record::class) -> toRecord(kClass, value as Map<*, *>)
    kClass.isInstance(value) -> value
    else -> throw IllegalArgumentException("No puedo convertir $value a ${kClass.simpleName}")
  }

  /** A map becomes a Record: each @Field takes the map's value of its key, the others keep their defaults. */
  private fun toRecord(kClass: KClass<*>, map: Map<*, *>): Any {
    val record = kClass.java.getDeclaredConstructor().newInstance()
    var type: Class<*>? = kClass.java
    while (type != null && type != Any::class.java) {
      for (field in type.declaredFields) {
        val annotation = field.getAnnotation(Field::class.java) ?: continue
        val key = annotation.key.ifEmpty { field.name }
        if (!map.containsKey(key)) continue
        field.isAccessible = true
        val raw = map[key]
        field.set(record, if (raw == null) null else convertTo(boxed(field.type).kotlin, raw))
      }
      type = type.superclass
    }
    return record
  }

  private fun boxed(c: Class<*>): Class<*> = if (c.isPrimitive) c.kotlin.javaObjectType else c
}
