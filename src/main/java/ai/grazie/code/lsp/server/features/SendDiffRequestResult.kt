/*
 * Reports whether a diff request succeeded.
 */
package ai.grazie.code.lsp.server.features

data class SendDiffRequestResult(
  val success: Boolean,
)
