/*
 * Carries a file's optional URI and its name, with a mutable flag that defaults to false.
 */
package ai.grazie.code.lsp.server.services

import java.net.URI

internal data class FileRequestParameters(
    val fileURI: URI?,
    val filename: String,
    var isClientRequestRequired: Boolean = false,
)
