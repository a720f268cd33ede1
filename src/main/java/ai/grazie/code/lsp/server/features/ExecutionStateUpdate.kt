/*
 * Describes one execution's progress: its identity, whether it has finished or failed, its result
 * and its arguments.
 */
package ai.grazie.code.lsp.server.features

interface ExecutionStateUpdate {
  val uuid: String
  val name: String
  val description: String?
  val isFinished: Boolean
  val isFailed: Boolean
  val result: String?
  val args: List<String>
}
