/*
 * Handles two data requests, explaining a dataframe and generating a chart, by starting each in a
 * cancellable background coroutine and answering at once with a new stream ID. The tasks client is
 * rebuilt at construction and whenever auth info or the server provider changes, so a request
 * without one fails with "Unauthorized". connect must run before client is read, since it is
 * lateinit.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseStreamingResponse
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.ConnectableDataService
import ai.grazie.code.lsp.server.features.DefaultDataframeOnlyParams
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.data.DataExplainDataframeTask
import ai.grazie.model.task.library.v2.data.DataGenerateChartTask
import ai.grazie.utils.mpp.LoggerFactory
import java.util.UUID
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.services.LanguageClient

open class CodeEngineDataService(
    private val clients: Clients,
    private val coroutineManager: CancellableCoroutineManager,
) : ConnectableDataService {
    internal val streamingMethod = "data/messageChunk"

    /**
     * Null until features exist; each request copies it into a local, so a later refresh does not
     * change a task already started.
     */
    private var dataClient: SuspendableTasksService? = null

    internal lateinit var client: LanguageClient

    init {
        tryCreateFeatures()
        clients.authInfoProvider.subscribe {
            tryCreateFeatures()
        }
        clients.grazieServerProvider.subscribe {
            tryCreateFeatures()
        }
    }

    private fun tryCreateFeatures() {
        // When featuresClient yields null, dataClient goes back to null, and requests fail until a
        // subscription fires again.
        val features = clients.featuresClient.get()
        dataClient = features?.tasksWithStreamData()
    }

    override fun connect(client: LanguageClient, server: LanguageServer?) {
        this.client = client
    }

    override fun explainDataframe(params: DefaultDataframeOnlyParams): CompletableFuture<BaseStreamingResponse> {
        val features = dataClient ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))
        // The same UUID keys the coroutine in coroutineManager and, as a string, is the stream ID
        // returned to the caller.
        val streamUUID = UUID.randomUUID()
        val streamID = streamUUID.toString()
        coroutineManager.launchCancellable(streamUUID) {
            val task = DataExplainDataframeTask.default(params.dataframeInfo)
            logger.withTimer({ "Data Explain Dataframe" }) {
                runExplainDataframe(streamID, features, task)
            }
        }
        // Completes before the task runs, so it carries only the ID, never task results.
        return CompletableFuture.completedFuture(BaseStreamingResponse(streamID))
    }

    override fun generateChart(params: DefaultDataframeOnlyParams): CompletableFuture<BaseStreamingResponse> {
        // Same flow as explainDataframe; only the task and the timer label differ.
        val features = dataClient ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))
        val streamUUID = UUID.randomUUID()
        val streamID = streamUUID.toString()
        coroutineManager.launchCancellable(streamUUID) {
            val task = DataGenerateChartTask.default(params.dataframeInfo)
            logger.withTimer({ "Data Generate Chart" }) {
                runGenerateChart(streamID, features, task)
            }
        }
        return CompletableFuture.completedFuture(BaseStreamingResponse(streamID))
    }

    companion object {
        private val logger = LoggerFactory.create(CodeEngineDataService::class.qualifiedName!!)
    }
}
