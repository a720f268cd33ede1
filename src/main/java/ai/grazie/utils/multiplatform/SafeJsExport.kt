package ai.grazie.utils.multiplatform

/**
 * Marks a declaration that the JavaScript build of the platform exports; on the JVM it is only a mark.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.FILE)
@Retention(AnnotationRetention.BINARY)
annotation class SafeJsExport
