// Stand-in for the Expo modules host, which can't be had here: only the members this project calls.
package expo.modules.kotlin.records

/** A class whose [Field]s the host fills from a JavaScript object. */
interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field

/** The JavaScript object must hold this field. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Required
