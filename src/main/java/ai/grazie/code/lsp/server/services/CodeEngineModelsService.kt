/*
 * Answers the chat models request with the LLM profiles the features client lists, each given as
 * an id and a name.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.Model
import ai.grazie.code.lsp.server.features.ModelsHandler
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future

/** Lists the chat models the gateway offers. */
class CodeEngineModelsService(private val clients: Clients) : ModelsHandler {
    override fun chat(): CompletableFuture<List<Model>> {
        // Without a features client, the future fails at once with "Unauthorized" and no coroutine
        // starts.
        val client = clients.featuresClient.get() ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))
        // The profiles call suspends, so it runs in a GlobalScope coroutine whose result or
        // exception completes the returned future.
        return GlobalScope.future {
            client.llm().v7().profiles().map { Model(it.id.id, it.name) }
        }
    }
}
