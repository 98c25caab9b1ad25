// Stand-in for the Expo modules API: lets a view take the CSS style props; this host only records it.
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.views.ViewDefinitionBuilder

fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() {
  usesCssProps = true
}
