/*
 * Runs one inline completion at a file offset inside a timer on the shared completion logger.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.contexts
import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.TaskAiRawCompletionFeatureBase
import ai.grazie.code.files.jvm.JVMLanguageProvider
import java.nio.file.Path

internal suspend fun runInlineCompletion(
  completionClient: SuspendableAPIGatewayClient,
  task: AiCompletionTask<Path>,
  strategy: LegacyContextCollectionStrategy<Path>,
  file: Path,
  offset: Int,
): String = BaseCompletionHandler.logger.withTimer({ "Completion" }) {
  // Each call builds a new feature from the gateway's streaming task client, the given task, the
  // JVM language provider and the strategy's contexts function, then executes it for the file and
  // offset.
  with(TaskAiRawCompletionFeatureBase(completionClient.tasksWithStreamData(), task, JVMLanguageProvider,
    strategy::contexts)) { execute(file, offset) }
}
