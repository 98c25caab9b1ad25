// Stand-in for the Expo modules API: a record that JavaScript passes as a plain object.
package expo.modules.kotlin.records

interface Record

/** Marks a record's field that the host fills from the object's key (the field's name by default). */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
