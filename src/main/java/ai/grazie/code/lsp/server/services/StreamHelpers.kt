/*
 * Connects the code, VCS and data services to the client's streaming protocol. Each helper
 * resolves its input (a document URI to a path, an LSP range to a text range over the file's
 * text), asks a feature or the task service for a flow of text, and hands that flow to
 * streamToClient. streamToClient sends the pieces in order as chunks tagged with the request id on
 * the service's streaming method, then closes the stream with a final chunk. Generated code and
 * documentation go through trimStartingIndent first; errors, explanations and conversions are
 * streamed as they come.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeConvertSnippetFeature
import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.features.code.CodeRewriteFeature
import ai.grazie.code.features.code.FleetGenerateDocumentationFeature
import ai.grazie.code.features.vcs.VcsGenerateCommitMessageFeature
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.TextRange
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.CodeDocumentParams
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import ai.grazie.code.lsp.server.features.GenerateCommitMessageParams
import ai.grazie.code.lsp.server.features.MessageChunkParams
import ai.grazie.code.lsp.server.features.readFileContents
import ai.grazie.code.lsp.server.features.sendMessageChunk
import ai.grazie.code.lsp.server.features.toCETextRange
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.exec.TaskCall
import java.net.URI
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.services.LanguageClient

/** Sends every piece of [text] as a chunk of stream [id] on [method], then an empty final chunk. */
internal suspend fun streamToClient(client: LanguageClient, method: String, id: String, text: Flow<String>) {
    // Each piece goes out in emission order, marked as not final.
    text.collect { sendMessageChunk(client, method, MessageChunkParams(id, it, false)) }
    // Reached only when the flow completes normally; if the flow throws, the exception propagates
    // and no final chunk is sent.
    sendMessageChunk(client, method, MessageChunkParams(id, "", true))
}

/** Emits [upstream] with the indentation of its first line taken off every line. */
internal suspend fun FlowCollector<String>.trimStartingIndentFlow(upstream: Flow<String>) {
    // The collector's state lives in Ref boxes it updates from piece to piece: the first flag
    // starts true and the other boxes keep their defaults (false, 0, null); this is passed as the
    // downstream collector.
    val collector = TrimStartingIndentCollector(
        Ref.BooleanRef().apply { element = true }, Ref.IntRef(), Ref.ObjectRef(), this, Ref.BooleanRef(),
    )
    // Results reach this FlowCollector through the collector, which holds it as its downstream.
    upstream.collect(collector)
}

/**
 * The language is detected from the path the document's URI resolves to.
 */
internal suspend fun documentLanguage(params: CodeDocumentParams): Language =
    JVMLanguageProvider.language(CodeEngineTextDocumentService.resolveAsURItoPath(params.uri))

/**
 * Same detection as documentLanguage, applied to the rewrite request's URI.
 */
internal suspend fun rewriteLanguage(params: CodeRewriteParams): Language =
    JVMLanguageProvider.language(CodeEngineTextDocumentService.resolveAsURItoPath(params.uri))

internal suspend fun rewriteDocumentText(targetFile: Path): String = readFileContents(targetFile)

/**
 * Uses this service's own client and streaming method, so callers pass only the request id and the
 * text.
 */
private suspend fun CodeEngineCodeService.stream(id: String, text: Flow<String>) = streamToClient(client, streamingMethod, id, text)

/**
 * toCETextRange gets the file's current text, which it needs to map the LSP line and character
 * positions into the engine's TextRange.
 */
private suspend fun selection(uri: String, range: Range): Pair<Path, TextRange> {
    val path = CodeEngineTextDocumentService.resolveAsURItoPath(uri)
    return path to range.toCETextRange(readFileContents(path))
}

/**
 * Streams generated documentation for range of targetFile.
 */
internal suspend fun documentStream(
    service: CodeEngineCodeService,
    uuid: String,
    feature: FleetGenerateDocumentationFeature<Path, Path>,
    targetFile: Path,
    range: TextRange,
    objectName: String,
    addNewlineAfter: Boolean,
) = with(service) {
    // An empty objectName is passed to the feature as null.
    val documentation = feature.generate(targetFile, range, objectName.ifEmpty { null }).trimStartingIndent()
    // With addNewlineAfter, a single "\n" piece follows the last documentation piece and comes
    // before the final chunk.
    stream(uuid, if (addNewlineAfter) flow { emitAll(documentation); emit("\n") } else documentation)
}

/**
 * Unlike find errors, explain and generate, the range comes from the caller and is not computed
 * from an LSP range here.
 */
internal suspend fun rewriteStream(
    params: CodeRewriteParams,
    service: CodeEngineCodeService,
    uuid: String,
    feature: CodeRewriteFeature<Path, Path>,
    range: TextRange,
) = with(service) {
    // The target path is resolved from params.uri here; the result is trimmed like generated code.
    stream(uuid, feature.generate(params.instructions, CodeEngineTextDocumentService.resolveAsURItoPath(params.uri), range).trimStartingIndent())
}

/**
 * The findings are streamed without indentation trimming.
 */
internal suspend fun findErrorsStream(params: CodeFindErrorsParams, service: CodeEngineCodeService, uuid: String, feature: CodeFindErrorsFeature<Path, Path>) {
    val (path, range) = selection(params.uri, params.selectedRange)
    service.stream(uuid, feature.findErrors(path, range))
}

/**
 * The explanation is streamed without indentation trimming.
 */
internal suspend fun explainStream(params: CodeExplainParams, service: CodeEngineCodeService, uuid: String, feature: CodeExplainFeature<Path, Path>) {
    val (path, range) = selection(params.uri, params.selectedRange)
    service.stream(uuid, feature.explain(path, range))
}

/**
 * The range comes from the LSP selection, and the generated code is trimmed of its starting indent
 * before it is streamed.
 */
internal suspend fun generateStream(params: CodeGenerateParams, service: CodeEngineCodeService, uuid: String, feature: CodeGenerateFeature<Path, Path>) =
    with(service) {
        val (path, range) = selection(params.uri, params.selectedRange)
        stream(uuid, feature.generate(params.instructions, path, range).trimStartingIndent())
    }

/**
 * Works only on the snippet text in params; no file is read.
 */
internal suspend fun convertSnippetBody(service: CodeEngineCodeService, uuid: String, feature: CodeConvertSnippetFeature, params: CodeConvertSnippetParams) =
    service.stream(uuid, feature.convert(params.snippet, params.sourceLanguage, params.targetLanguage))

/**
 * URI.create and Path.of throw on a malformed or unsupported repository URI, before anything is
 * streamed.
 */
internal suspend fun generateCommitMessageBlock(
    service: CodeEngineVcsService,
    uuid: String,
    feature: VcsGenerateCommitMessageFeature<Path, String>,
    params: GenerateCommitMessageParams,
) = streamToClient(service.client, service.streamingMethod, uuid, feature.generate(Path.of(URI.create(params.repositoryUri))))

/**
 * Only each event's content is forwarded; function-call events have empty content, so they still
 * go out as empty, non-final chunks.
 */
private suspend fun CodeEngineDataService.streamTask(id: String, tasks: SuspendableTasksService, task: TaskCall) =
    streamToClient(client, streamingMethod, id, tasks.execute(task).map { it.content })

/**
 * Both data helpers run whatever TaskCall the caller built in the same way; only the task differs.
 */
internal suspend fun CodeEngineDataService.runExplainDataframe(id: String, tasks: SuspendableTasksService, task: TaskCall) = streamTask(id, tasks, task)

internal suspend fun CodeEngineDataService.runGenerateChart(id: String, tasks: SuspendableTasksService, task: TaskCall) = streamTask(id, tasks, task)
