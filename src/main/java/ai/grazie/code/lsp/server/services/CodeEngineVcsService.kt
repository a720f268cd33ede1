/*
 * Serves commit-message generation as a background streaming job. The constructor builds a
 * VcsGenerateCommitMessageFeature from the features client, and the subscriptions keep it current.
 * generateCommitMessage launches the work in a cancellable coroutine and returns an id at once.
 * The launched block receives this service, which exposes the connected client and the streaming
 * method name.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.vcs.VcsGenerateCommitMessageFeature
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseStreamingResponse
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.ConnectableVcsService
import ai.grazie.code.lsp.server.features.GenerateCommitMessageParams
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.code.vcs.jvm.JVMGitDiffProvider
import ai.grazie.utils.mpp.LoggerFactory

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.services.LanguageClient

open class CodeEngineVcsService(
    private val clients: Clients, private val coroutineManager: CancellableCoroutineManager
) : ConnectableVcsService {
    /**
     * Stays null while featuresClient.get() returns null, and requests fail until a later rebuild
     * succeeds.
     */
    private var commitMessageFeature: VcsGenerateCommitMessageFeature<Path, String>? = null

    init {
        tryCreateFeatures()
        // Rebuild the feature whenever the credentials or the server change
        clients.authInfoProvider.subscribe { tryCreateFeatures() }
        clients.grazieServerProvider.subscribe { tryCreateFeatures() }
    }

    private fun tryCreateFeatures() {
        // Each call replaces the feature outright and may set it back to null if the features
        // client is gone.
        commitMessageFeature = clients.featuresClient.get()?.let {
            VcsGenerateCommitMessageFeature(JVMGitDiffProvider, it.tasksWithStreamData())
        }
    }

    override fun connect(client: LanguageClient, server: LanguageServer?) {
        this.client = client
    }

    override fun generateCommitMessage(params: GenerateCommitMessageParams): CompletableFuture<BaseStreamingResponse> {
        // The feature is copied into a local value, so the running job keeps using it even if a
        // credential or server change later replaces the field.
        val generateCommitMessageFeature = commitMessageFeature ?: run {
            return CompletableFuture.failedFuture(Exception("Unauthorized"))
        }

        // The same UUID is passed to launchCancellable and returned to the caller, which ties the
        // response to the launched job.
        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        coroutineManager.launchCancellable(uuid) {
            logger.withTimer({ "VCS Generate Commit Message" }) {
                generateCommitMessageBlock(this@CodeEngineVcsService, uuidAsString, generateCommitMessageFeature, params)
            }
        }

        // The future completes before any generation happens, so it carries only the job id and no
        // message text.
        return CompletableFuture.completedFuture(BaseStreamingResponse(uuidAsString))
    }

    /**
     * Set only by connect, so reading it before connect throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var client: LanguageClient

    internal val streamingMethod = "vcs/messageChunk"

    companion object {
        private val logger = LoggerFactory.create(CodeEngineVcsService::class.qualifiedName!!)
    }
}
