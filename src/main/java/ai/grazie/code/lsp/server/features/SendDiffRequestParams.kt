/*
 * Carries the file and directory changes of a diff, together with the chat and agent it belongs
 * to.
 */
package ai.grazie.code.lsp.server.features

data class SendDiffRequestParams(
  val chatUUID: String,
  val agentUUID: String,
  val affectedFiles: List<FileChangeDto>,
  val affectedDirectories: List<DirectoryChangeDto>,
)
