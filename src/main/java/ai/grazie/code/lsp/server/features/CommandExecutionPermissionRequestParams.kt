/*
 * Names the chat and the command whose execution permission is being requested.
 */
package ai.grazie.code.lsp.server.features

data class CommandExecutionPermissionRequestParams(
    val chatUUID: String,
    val command: String
)
