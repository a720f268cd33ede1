/*
 * Sets the debug-info request header either from an explicit flag or from DebugData in the
 * coroutine context. Both paths change and return the same options object.
 */
package ai.grazie.client.common.util

import ai.grazie.client.common.model.RequestOptions
import ai.grazie.debug.DebugData

object DebugHeaders {
    /**
     * Indicates whether the additional debug info should be provided in the response.
     */
    public fun set(provideDebugInfo: Boolean, options: RequestOptions): RequestOptions =
        if (provideDebugInfo) options.apply {
            headers["Grazie-Provide-Debug-Info"] = "true"
        } else {
            options
        }

    /**
     * A false flag maps to null, so the helper writes no header rather than writing false.
     */
    public suspend fun setFromContext(options: RequestOptions): RequestOptions = ClientHeaders.setFromContext(
        key = DebugData.Key,
        headerName = "Grazie-Provide-Debug-Info",
        options = options,
    ) { data: DebugData ->
        if (data.provideDebugInfo) "true" else null
    }
}
