/*
 * Reports support unconditionally: returns true whatever arguments it receives.
 */
package expo.modules.petoverlay

class IsSupportedFunction : Function1<Array<out Any?>, Any?> {
  override operator fun invoke(it: Array<out Any?>): Any? {
    return true
  }
}
