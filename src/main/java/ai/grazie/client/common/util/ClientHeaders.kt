/*
 * Copies the client feature id, execution id and debug flag from the caller's coroutine context
 * into request headers. It changes the given options in place and returns them. The generic helper
 * below does each lookup, and DebugHeaders reuses it for the debug header.
 */
package ai.grazie.client.common.util

import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.utils.ClientExecutionId
import ai.grazie.model.cloud.utils.ClientFeatureId
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

object ClientHeaders {
    /**
     * Sets the client feature id, client execution id and debug headers from the current [CoroutineContext].
     */
    public suspend fun setFromContext(options: RequestOptions): RequestOptions {
        setFromContext(
            key = ClientFeatureId.Key,
            headerName = "X-Client-Feature-Id",
            options = options,
        ) { it.id }

        setFromContext(
            key = ClientExecutionId.Key,
            headerName = "X-Client-Execution-Id",
            options = options,
        ) { it.id }

        return options.also {
            DebugHeaders.setFromContext(options)
        }
    }

    /**
     * The header is set only when the context holds the element and getValue returns non-blank
     * text. Otherwise any value already stored under headerName is left as it is.
     */
    internal suspend fun <T : CoroutineContext.Element> setFromContext(
        key: CoroutineContext.Key<T>,
        headerName: String,
        options: RequestOptions,
        getValue: (T) -> String?,
    ): RequestOptions {
        coroutineContext[key]?.let(getValue)
            ?.takeIf(String::isNotBlank)
            ?.let {
                options.headers[headerName] = it
            }

        return options
    }
}
