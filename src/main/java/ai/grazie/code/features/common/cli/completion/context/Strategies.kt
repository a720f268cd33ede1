/*
 * Builds the JVM-backed list of legacy context-collection strategies used for command-line
 * completion. commonContextCollectionStrategies loads one text encoder and fixes a shared soft
 * timeout, then calls the thin wrappers below. Each wrapper fills in the JVM language,
 * file-system, workspace, document and, where needed, editor-activity providers, then delegates to
 * the same-named overload imported from the strategy package. The wrappers forward root, the
 * ignore regex, configurations and timeout from the caller, so preScoreLimit stays Int.MAX_VALUE
 * unless a caller passes one.
 */
package ai.grazie.code.features.common.cli.completion.context

import ai.grazie.code.activity.jvm.JVMEditorActivityProvider
import ai.grazie.code.features.common.StarCoderLoader
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyDirectoryStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyFileStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyFullLineRagStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyIntersectionOverUnionStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyPathDistanceStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyRecentFilesSnippetsStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyTFIDFStrategy
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking

/**
 * Returns seven strategies in a fixed order: file, directory, path distance, intersection over
 * union, TF-IDF, recent-file snippets and full-line RAG. Every strategy gets the same
 * configurations map, and pathsToIgnore may be null.
 */
fun commonContextCollectionStrategies(
    queriedLanguages: LanguageSet,
    pathsToIgnore: Regex? = null,
    root: Path,
    editorActivityMockDataDir: Path? = null,
    configurations: Map<String, Any?> = mapOf(),
): List<LegacyContextCollectionStrategy<Path>> {
    // runBlocking blocks the calling thread until the StarCoder encoder has loaded, so each call
    // to this function pays the load cost; only the full-line RAG strategy receives the encoder.
    val encoder = runBlocking { StarCoderTextEncoder.load(StarCoderLoader) }
    // The six strategies that accept a soft timeout all share this 300 ms value; the file strategy
    // is built from configurations alone.
    val softTimeout = 300.milliseconds
    // The literal 20 passed to the TF-IDF and recent-file builders binds to maxIndexSize and
    // recentFilesLimit respectively, because those are the first parameters of the wrappers below.
    return listOf(
        legacyFileStrategy(configurations = configurations),
        legacyDirectoryStrategy(queriedLanguages, pathsToIgnore, configurations = configurations, softTimeout = softTimeout),
        legacyPathDistanceStrategy(queriedLanguages, pathsToIgnore, root, configurations = configurations, softTimeout = softTimeout),
        legacyIntersectionOverUnionStrategy(
            queriedLanguages,
            pathsToIgnore,
            root,
            configurations = configurations,
            softTimeout = softTimeout,
        ),
        legacyTFIDFStrategy(
            20,
            queriedLanguages,
            pathsToIgnore,
            root,
            configurations = configurations,
            softTimeout = softTimeout,
        ),
        legacyRecentFilesSnippetsStrategy(
            20,
            queriedLanguages,
            pathsToIgnore,
            root,
            editorActivityMockDataDir,
            configurations,
            softTimeout = softTimeout,
        ),
        legacyFullLineRagStrategy(
            queriedLanguages,
            pathsToIgnore,
            root,
            editorActivityMockDataDir,
            encoder,
            configurations,
            softTimeout = softTimeout,
        ),
    )
}

/**
 * Builds its workspace provider with an empty root set, so the root passed to
 * commonContextCollectionStrategies never reaches it. It passes the Select and Read file-system
 * providers where the other wrappers pass ReadOnly.
 */
fun legacyDirectoryStrategy(
    queriedLanguages: LanguageSet,
    pathsToIgnore: Regex?,
    configurations: Map<String, Any?> = mapOf(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
) = legacyDirectoryStrategy(
    queriedLanguages,
    JVMLanguageProvider,
    JVMFileSystemProvider.Select,
    JVMFileSystemProvider.Read,
    JVMWorkspaceProvider(emptySet(), pathsToIgnore),
    JVMDocumentProvider,
    preScoreLimit,
    softTimeout,
    configurations,
)

/**
 * Scopes the workspace to the single given root plus the ignore regex; preScoreLimit is
 * Int.MAX_VALUE unless given.
 */
fun legacyPathDistanceStrategy(
    queriedLanguages: LanguageSet,
    pathsToIgnore: Regex?,
    root: Path,
    configurations: Map<String, Any?> = mapOf(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
) = legacyPathDistanceStrategy(
    queriedLanguages,
    JVMLanguageProvider,
    JVMFileSystemProvider.ReadOnly,
    JVMWorkspaceProvider(setOf(root), pathsToIgnore),
    JVMDocumentProvider,
    preScoreLimit,
    softTimeout,
    configurations,
)

/**
 * Uses the same provider wiring as the path-distance wrapper; only the delegated strategy differs.
 */
fun legacyIntersectionOverUnionStrategy(
    queriedLanguages: LanguageSet,
    pathsToIgnore: Regex?,
    root: Path,
    configurations: Map<String, Any?> = mapOf(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
) = legacyIntersectionOverUnionStrategy(
    queriedLanguages,
    JVMLanguageProvider,
    JVMFileSystemProvider.ReadOnly,
    JVMWorkspaceProvider(setOf(root), pathsToIgnore),
    JVMDocumentProvider,
    preScoreLimit,
    softTimeout,
    configurations,
)

/**
 * Forwards maxIndexSize unchanged as the first argument; the rest of the wiring matches the
 * path-distance wrapper.
 */
fun legacyTFIDFStrategy(
    maxIndexSize: Int,
    queriedLanguages: LanguageSet,
    pathsToIgnore: Regex?,
    root: Path,
    configurations: Map<String, Any?> = mapOf(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
) = legacyTFIDFStrategy(
    maxIndexSize,
    queriedLanguages,
    JVMLanguageProvider,
    JVMFileSystemProvider.ReadOnly,
    JVMWorkspaceProvider(setOf(root), pathsToIgnore),
    JVMDocumentProvider,
    preScoreLimit,
    softTimeout,
    configurations,
)

/**
 * Adds an editor-activity provider built from editorActivityMockDataDir, which may be null. The
 * delegate takes the document provider before the file-system provider, unlike the other wrappers.
 */
fun legacyRecentFilesSnippetsStrategy(
    recentFilesLimit: Int,
    queriedLanguages: LanguageSet,
    pathsToIgnore: Regex?,
    root: Path,
    editorActivityMockDataDir: Path? = null,
    configurations: Map<String, Any?> = mapOf(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
) = legacyRecentFilesSnippetsStrategy(
    recentFilesLimit,
    queriedLanguages,
    JVMLanguageProvider,
    JVMWorkspaceProvider(setOf(root), pathsToIgnore),
    JVMEditorActivityProvider(editorActivityMockDataDir),
    JVMDocumentProvider,
    JVMFileSystemProvider.ReadOnly,
    preScoreLimit,
    softTimeout,
    configurations,
)

/**
 * Combines the root-scoped workspace, the editor-activity provider and the encoder supplied by the
 * caller before delegating.
 */
fun legacyFullLineRagStrategy(
    queriedLanguages: LanguageSet,
    pathsToIgnore: Regex?,
    root: Path,
    editorActivityMockDataDir: Path? = null,
    encoder: TextEncoder,
    configurations: Map<String, Any?> = mapOf(),
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
) = legacyFullLineRagStrategy(
    queriedLanguages,
    JVMLanguageProvider,
    JVMFileSystemProvider.ReadOnly,
    JVMWorkspaceProvider(setOf(root), pathsToIgnore = pathsToIgnore),
    JVMEditorActivityProvider(editorActivityMockDataDir),
    JVMDocumentProvider,
    encoder,
    preScoreLimit,
    softTimeout,
    configurations,
)
