/*
 * Reports whether a command is permitted and whether it is whitelisted.
 */
package ai.grazie.code.lsp.server.features

data class CommandExecutionPermissionRequestResult(
    val isPermitted: Boolean,
    val isCommandWhiteListed: Boolean
)
