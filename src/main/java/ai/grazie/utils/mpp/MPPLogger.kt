package ai.grazie.utils.mpp

import kotlin.reflect.KClass
import kotlin.time.TimeSource

/**
 * Logger used across the code engine; it writes through SLF4J, so nothing goes to stdout.
 */
class MPPLogger(private val delegate: org.slf4j.Logger) {
    /**
     * The message lambda runs only when the level is enabled, so costly strings are never built
     * for suppressed logs.
     */
    fun info(message: () -> String) {
        if (delegate.isInfoEnabled) delegate.info(message())
    }

    fun warning(e: Throwable? = null, message: () -> String) {
        if (delegate.isWarnEnabled) delegate.warn(message(), e)
    }

    fun error(e: Throwable? = null, message: () -> String) {
        if (delegate.isErrorEnabled) delegate.error(message(), e)
    }

    /** Runs [block] and logs how long it took under the given message. */
    inline fun <T> withTimer(crossinline message: () -> String, block: () -> T): T {
        val mark = TimeSource.Monotonic.markNow()
        // The time is logged in finally, so it is recorded even when block throws.
        try {
            return block()
        } finally {
            info { "${message()} took ${mark.elapsedNow().inWholeMilliseconds} ms" }
        }
    }
}

object LoggerFactory {
    fun create(name: String): MPPLogger = MPPLogger(org.slf4j.LoggerFactory.getLogger(name))
}

/**
 * qualifiedName is null for local and anonymous classes; the JVM class name is used then.
 */
fun LoggerFactory.create(kClass: KClass<*>): MPPLogger = create(kClass.qualifiedName ?: kClass.java.name)
