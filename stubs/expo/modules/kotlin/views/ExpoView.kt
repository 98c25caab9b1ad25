// Stand-in for the Expo modules API: a native view that the JavaScript host creates, and its definition.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context)

class PropDefinition<T : View>(val type: KType, private val setter: (T, Any?) -> Unit) {
  @Suppress("UNCHECKED_CAST")
  fun set(view: View, value: Any?) = setter(view as T, value)
}

class ViewDefinition<T : View>(
  val viewClass: KClass<T>,
  val props: Map<String, PropDefinition<T>>,
  val events: List<String>,
  val usesCssProps: Boolean,
)

class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  val props = LinkedHashMap<String, PropDefinition<T>>()
  private val events = mutableListOf<String>()
  var usesCssProps = false

  fun Events(vararg names: String) {
    events += names
  }

  /** A prop with its type given by a supplier, and its setter. */
  @Suppress("UNCHECKED_CAST")
  fun <P> Prop(name: String, type: () -> KType, setter: (T, P) -> Unit) {
    props[name] = PropDefinition(type()) { view, value -> setter(view, value as P) }
  }

  inline fun <reified P> Prop(name: String, noinline setter: (T, P) -> Unit) = Prop(name, { typeOf<P>() }, setter)

  fun build() = ViewDefinition(viewClass, props, events, usesCssProps)
}
