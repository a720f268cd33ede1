/*
 * Builds the Java completion objects for a command-line run over one source root given as a
 * file-system path. The completion task factory wires the JVM document, workspace and file-system
 * providers to a token encoder. The strategy list factory fills one bounded package cache from the
 * root and an optional index path, then hands that same cache and a shared soft timeout to five
 * strategy builders. Each builder makes its own workspace provider for the root, skipping the
 * paths in javaPathsToIgnore, and blocks until the same-named imported builder returns a strategy.
 */
package ai.grazie.code.features.java.cli.completion.context

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.completion.tasks.java.JavaAiOneLineCompletionTask
import ai.grazie.code.features.java.completion.context.providers.PsiJavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.code.features.java.completion.context.strategy.JavaImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.JavaPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.JavaPackageDeclarationsStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.JavaPackageDistanceStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.legacyJavaImportedDeclarationsStrategy
import ai.grazie.code.features.java.completion.context.strategy.legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.java.completion.context.strategy.legacyJavaPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.java.completion.context.strategy.legacyJavaPackageDeclarationsStrategy
import ai.grazie.code.features.java.completion.context.strategy.legacyJavaPackageDistanceStrategy
import ai.grazie.code.features.jvm.completion.JVMPackageIndexBuilder
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.search.scan.ScanFileSearchProvider
import ai.grazie.code.files.model.search.scan.ScanTextSearchProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.runBlocking

/**
 * Shares its name with the task class it returns. The inner call with documentProvider and similar
 * named arguments therefore resolves to that class's constructor, not back to this function.
 */
fun JavaAiOneLineCompletionTask(
    root: Path,
    encoder: TextEncoder
): JavaAiOneLineCompletionTask<Path, Path> {
    // Includes only the root and passes no skip patterns, unlike the strategy builders below,
    // which all pass javaPathsToIgnore.
    val workspaceProvider = JVMWorkspaceProvider(setOf(root))

    // Uses the Select file system, while the strategies read files through ReadOnly. The encoder
    // is passed through unchanged as the tokenEncoder.
    return JavaAiOneLineCompletionTask(
        documentProvider = JVMDocumentProvider,
        workspaceProvider = workspaceProvider,
        fileSystemProvider = JVMFileSystemProvider.Select,
        tokenEncoder = encoder,
    )
}

/**
 * Returns five strategies in a fixed order: package distance, package declarations, imported
 * declarations, package plus imported, and Iou file plus package plus imported. packageIndexPath
 * may be null and is handed as-is to the index builder. None of the calls passes preScoreLimit, so
 * each strategy gets Int.MAX_VALUE.
 */
fun javaContextCollectionStrategies(
    root: Path,
    packageIndexPath: Path?,
    syntaxNodeProvider: SyntaxNodeProvider<Path>
): List<LegacyContextCollectionStrategy<Path>> {
    // Given only to the three strategies that take search-everywhere settings. They receive it
    // inside their configuration objects, together with the one-second timeout below.
    val searchEverywhereLimit = 50
    val searchEverywhereTimeout = 1.toDuration(DurationUnit.SECONDS)

    // One cache instance is shared by all five strategies, so what is populated here is seen by
    // all of them. The cache holds at most 100_000 String keys, each mapped to a list of paths.
    // Population runs inside also, before listOf, so every strategy is built after the cache has
    // been filled.
    val packageCache = Caching.suspendable<String, List<Path>>(maxSize = 100_000)
        .also { JVMPackageIndexBuilder.populate(it, root, packageIndexPath) }

    // The same 300 ms soft timeout goes to every strategy. It is separate from the one-second
    // search-everywhere timeout.
    val softTimeout = 300.toDuration(DurationUnit.MILLISECONDS)

    return listOf(
        legacyJavaPackageDistanceStrategy(root, packageCache, softTimeout = softTimeout),
        legacyJavaPackageDeclarationsStrategy(root, syntaxNodeProvider, packageCache, softTimeout = softTimeout),
        legacyJavaImportedDeclarationsStrategy(
            root,
            syntaxNodeProvider,
            searchEverywhereLimit,
            searchEverywhereTimeout,
            packageCache,
            softTimeout = softTimeout,
        ),
        legacyJavaPackageAndImportedDeclarationsStrategy(
            root,
            syntaxNodeProvider,
            searchEverywhereLimit,
            searchEverywhereTimeout,
            packageCache,
            softTimeout = softTimeout,
        ),
        legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy(
            root,
            syntaxNodeProvider,
            searchEverywhereLimit,
            searchEverywhereTimeout,
            packageCache,
            softTimeout = softTimeout,
        ),
    )
}

/**
 * Wraps the imported builder of the same name in runBlocking, so the calling thread waits until
 * the strategy is built. The named arguments, such as languageProvider, do not match this
 * function's parameters, so the inner call resolves to the imported overload rather than
 * recursing. The default Int.MAX_VALUE for preScoreLimit applies whenever a caller omits it.
 */
fun legacyJavaPackageDistanceStrategy(
    root: Path,
    packageCache: SuspendableCache<String, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration
): LegacyContextCollectionStrategy<Path> = runBlocking {
    // Built fresh for each call, so every strategy holds its own workspace provider for the same
    // root. The text and file search providers below are created around this same instance, so
    // their scans cover the same included and skipped paths.
    val workspaceProvider = JVMWorkspaceProvider(pathsToInclude = setOf(root), pathPatternsToSkip = javaPathsToIgnore)

    // Plain text search and document reading go through the ReadOnly file system, while file
    // search goes through Select. The package provider is regex based, and this strategy gets no
    // declarations provider.
    legacyJavaPackageDistanceStrategy(
        languageProvider = JVMLanguageProvider,
        fileSystemProvider = JVMFileSystemProvider.ReadOnly,
        documentProvider = JVMDocumentProvider,
        textSearchProvider = ScanTextSearchProvider.Plain(JVMFileSystemProvider.ReadOnly, workspaceProvider),
        workspaceProvider = workspaceProvider,
        fileSearchProvider = ScanFileSearchProvider(fileSystemProvider = JVMFileSystemProvider.Select, workspaceProvider = workspaceProvider),
        packageProvider = RegexJavaPackageProvider(JVMDocumentProvider),
        cache = packageCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = JavaPackageDistanceStrategyConfiguration(),
    )
}

/**
 * Like the distance builder, but it also takes a syntax node provider. That provider is used to
 * extract declarations through PsiJavaDeclarationsProvider.
 */
fun legacyJavaPackageDeclarationsStrategy(
    root: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration
): LegacyContextCollectionStrategy<Path> = runBlocking {
    val workspaceProvider = JVMWorkspaceProvider(pathsToInclude = setOf(root), pathPatternsToSkip = javaPathsToIgnore)

    // This call resolves to the imported overload because of its named arguments. The
    // configuration is built with its defaults, and no search-everywhere settings are passed.
    legacyJavaPackageDeclarationsStrategy(
        languageProvider = JVMLanguageProvider,
        fileSystemProvider = JVMFileSystemProvider.ReadOnly,
        textSearchProvider = ScanTextSearchProvider.Plain(JVMFileSystemProvider.ReadOnly, workspaceProvider),
        workspaceProvider = workspaceProvider,
        fileSearchProvider = ScanFileSearchProvider(fileSystemProvider = JVMFileSystemProvider.Select, workspaceProvider = workspaceProvider),
        documentProvider = JVMDocumentProvider,
        declarationsProvider = PsiJavaDeclarationsProvider(JVMDocumentProvider, syntaxNodeProvider),
        packageProvider = RegexJavaPackageProvider(JVMDocumentProvider),
        cache = packageCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = JavaPackageDeclarationsStrategyConfiguration()
    )
}

/**
 * Adds searchEverywhereLimit and searchEverywhereTimeout, which go only into the configuration
 * object. preScoreLimit and softTimeout are passed straight to the imported builder.
 */
fun legacyJavaImportedDeclarationsStrategy(
    root: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration
): LegacyContextCollectionStrategy<Path> = runBlocking {
    // Separate from the instances made by the other builders even when they share a root. Both the
    // plain and regex text search providers wrap this one instance.
    val workspaceProvider = JVMWorkspaceProvider(pathsToInclude = setOf(root), pathPatternsToSkip = javaPathsToIgnore)

    // Compared with the package builders, this strategy also gets a regex text search provider and
    // a regex imports provider. The imports provider is built from the document and language
    // providers.
    legacyJavaImportedDeclarationsStrategy(
        languageProvider = JVMLanguageProvider,
        fileSystemProvider = JVMFileSystemProvider.ReadOnly,
        workspaceProvider = workspaceProvider,
        documentProvider = JVMDocumentProvider,
        textSearchProvider = ScanTextSearchProvider.Plain(JVMFileSystemProvider.ReadOnly, workspaceProvider),
        textSearchProviderRegex = ScanTextSearchProvider.Regex(JVMFileSystemProvider.ReadOnly, workspaceProvider),
        fileSearchProvider = ScanFileSearchProvider(fileSystemProvider = JVMFileSystemProvider.Select, workspaceProvider = workspaceProvider),
        declarationsProvider = PsiJavaDeclarationsProvider(JVMDocumentProvider, syntaxNodeProvider),
        packageProvider = RegexJavaPackageProvider(JVMDocumentProvider),
        importsProvider = RegexJavaImportsProvider(JVMDocumentProvider, JVMLanguageProvider),
        cache = packageCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = JavaImportedDeclarationsStrategyConfiguration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout
        )
    )
}

/**
 * Takes the same parameters as the imported-declarations builder and wires the same set of
 * providers. Only the imported builder it calls and the configuration type it builds are
 * different.
 */
fun legacyJavaPackageAndImportedDeclarationsStrategy(
    root: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration
): LegacyContextCollectionStrategy<Path> = runBlocking {
    val workspaceProvider = JVMWorkspaceProvider(pathsToInclude = setOf(root), pathPatternsToSkip = javaPathsToIgnore)

    // Every provider here is constructed the same way as in the imported-declarations builder. The
    // search-everywhere values go into JavaPackageAndImportedDeclarationsStrategyConfiguration.
    legacyJavaPackageAndImportedDeclarationsStrategy(
        languageProvider = JVMLanguageProvider,
        fileSystemProvider = JVMFileSystemProvider.ReadOnly,
        documentProvider = JVMDocumentProvider,
        textSearchProvider = ScanTextSearchProvider.Plain(JVMFileSystemProvider.ReadOnly, workspaceProvider),
        textSearchProviderRegex = ScanTextSearchProvider.Regex(JVMFileSystemProvider.ReadOnly, workspaceProvider),
        workspaceProvider = workspaceProvider,
        fileSearchProvider = ScanFileSearchProvider(fileSystemProvider = JVMFileSystemProvider.Select, workspaceProvider = workspaceProvider),
        declarationsProvider = PsiJavaDeclarationsProvider(JVMDocumentProvider, syntaxNodeProvider),
        packageProvider = RegexJavaPackageProvider(JVMDocumentProvider),
        importsProvider = RegexJavaImportsProvider(JVMDocumentProvider, JVMLanguageProvider),
        cache = packageCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = JavaPackageAndImportedDeclarationsStrategyConfiguration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout
        )
    )
}

/**
 * Same parameters and provider wiring as the two builders above. It calls the imported Iou builder
 * with its own configuration type.
 */
fun legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy(
    root: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration
): LegacyContextCollectionStrategy<Path> = runBlocking {
    val workspaceProvider = JVMWorkspaceProvider(pathsToInclude = setOf(root), pathPatternsToSkip = javaPathsToIgnore)

    // This call resolves to the imported overload through its named arguments. The cache argument
    // is the instance the caller passed in, and in javaContextCollectionStrategies that is the
    // cache shared by all five strategies.
    legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy(
        languageProvider = JVMLanguageProvider,
        fileSystemProvider = JVMFileSystemProvider.ReadOnly,
        documentProvider = JVMDocumentProvider,
        textSearchProvider = ScanTextSearchProvider.Plain(JVMFileSystemProvider.ReadOnly, workspaceProvider),
        textSearchProviderRegex = ScanTextSearchProvider.Regex(JVMFileSystemProvider.ReadOnly, workspaceProvider),
        workspaceProvider = workspaceProvider,
        fileSearchProvider = ScanFileSearchProvider(fileSystemProvider = JVMFileSystemProvider.Select, workspaceProvider = workspaceProvider),
        declarationsProvider = PsiJavaDeclarationsProvider(JVMDocumentProvider, syntaxNodeProvider),
        packageProvider = RegexJavaPackageProvider(JVMDocumentProvider),
        importsProvider = RegexJavaImportsProvider(JVMDocumentProvider, JVMLanguageProvider),
        cache = packageCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout
        )
    )
}
