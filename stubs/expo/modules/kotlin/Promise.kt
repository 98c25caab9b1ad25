// Stand-in for the Expo modules API (the JavaScript host): the promise an async function settles.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
