/*
 * Carries one file change as URIs and contents from before and after the change, each of which may
 * be null.
 */
package ai.grazie.code.lsp.server.features

data class FileChangeDto(
  val pathBeforeURI: String?,
  val pathAfterURI: String?,
  val contentBefore: String?,
  val contentAfter: String?,
)
