/*
 * Builds the command-line tool's Kotlin completion setup over one filesystem root: a list of five
 * context-collection strategies, plus factories for one-line and multi-line completion tasks.
 * `kotlinContextCollectionStrategies` fills a single package cache and passes that same instance
 * to each strategy builder. Each builder creates its own workspace limited to the root and
 * filtered by `kotlinPathsToIgnore`, wraps it in scan-based text and file search, and passes these
 * to a same-named overload that takes the providers. The builders differ only in which Kotlin
 * providers they add: package, imports and declarations. Each builder blocks its caller with
 * `runBlocking` until the strategy is built.
 */
package ai.grazie.code.features.kotlin.cli.completion.context

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiOneLineCompletionTask
import ai.grazie.code.features.jvm.completion.JVMPackageIndexBuilder
import ai.grazie.code.features.kotlin.completion.context.providers.PsiKotlinDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinPackageProvider
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinIouFileAndPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinPackageDeclarationsStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinPackageDistanceStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageDistanceStrategy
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
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

/**
 * Returns the strategies in a fixed order: package distance, package declarations, imported
 * declarations, package plus imported, and the combined file/package/imported one.
 * `syntaxNodeProvider` goes to every builder except the package-distance one, which reads no
 * declarations.
 */
fun kotlinContextCollectionStrategies(
    root: Path,
    indexPath: Path?,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
): List<LegacyContextCollectionStrategy<Path>> {
    // The search-everywhere limit and timeout are shared by all five configurations, so changing
    // them here changes every strategy at once.
    val searchEverywhereLimit = 50
    val searchEverywhereTimeout = 1.seconds

    // Package index shared by all strategies below
    val cache = Caching.suspendable<String, List<Path>>(maxSize = 100_000)
    // Runs before any strategy is built, so each builder receives the cache after `populate` has
    // run on it from `root` and the optional `indexPath`. Each strategy is given this same cache
    // instance rather than a copy, so what one strategy puts in or reads from it is visible to the
    // others.
    JVMPackageIndexBuilder.populate(cache, root, indexPath)

    // Every entry gets the same 300 ms `softTimeout` and leaves `preScoreLimit` at its default of
    // `Int.MAX_VALUE`.
    return listOf(
        legacyKotlinPackageDistanceStrategy(
            root = root,
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
            packageCache = cache,
            softTimeout = 300.milliseconds,
        ),
        legacyKotlinPackageDeclarationsStrategy(
            root = root,
            syntaxNodeProvider = syntaxNodeProvider,
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
            packageCache = cache,
            softTimeout = 300.milliseconds,
        ),
        legacyKotlinImportedDeclarationsStrategy(
            root = root,
            syntaxNodeProvider = syntaxNodeProvider,
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
            packageCache = cache,
            softTimeout = 300.milliseconds,
        ),
        legacyKotlinPackageAndImportedDeclarationsStrategy(
            root = root,
            syntaxNodeProvider = syntaxNodeProvider,
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
            packageCache = cache,
            softTimeout = 300.milliseconds,
        ),
        legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(
            root = root,
            syntaxNodeProvider = syntaxNodeProvider,
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
            packageCache = cache,
            softTimeout = 300.milliseconds,
        ),
    )
}

/**
 * A function named after the class it builds, so callers can write it like a constructor call. Its
 * workspace is built from `root` alone, without the `kotlinPathsToIgnore` filter the strategies
 * use. `filesystem` is `JVMFileSystemProvider.Select`, not the `ReadOnly` variant used for
 * strategy text search.
 */
@Suppress("unused")
fun KotlinAiOneLineCompletionTask(root: Path, encoder: TextEncoder): KotlinAiOneLineCompletionTask<Path, Path> = KotlinAiOneLineCompletionTask(
    document = JVMDocumentProvider,
    workspace = JVMWorkspaceProvider(setOf(root)),
    filesystem = JVMFileSystemProvider.Select,
    encoder = encoder,
)

/**
 * Same wiring as the one-line factory above, but for the multi-line task: `JVMDocumentProvider`,
 * an unfiltered workspace over `root`, the `Select` filesystem and the caller's `encoder`.
 */
@Suppress("unused")
fun KotlinAiMultiLineCompletionTask(root: Path, encoder: TextEncoder): KotlinAiMultiLineCompletionTask<Path, Path> = KotlinAiMultiLineCompletionTask(
    document = JVMDocumentProvider,
    workspace = JVMWorkspaceProvider(setOf(root)),
    filesystem = JVMFileSystemProvider.Select,
    encoder = encoder,
)

/**
 * Adapts plain arguments to the provider-based overload of the same name. The call inside
 * `runBlocking` runs in a coroutine scope, while this function stays non-suspending and blocks the
 * calling thread until the strategy exists. This variant reads only package names, so it needs no
 * syntax nodes, imports provider or declarations provider.
 */
fun legacyKotlinPackageDistanceStrategy(
    root: Path,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
): LegacyContextCollectionStrategy<Path> = runBlocking {
    // A new workspace is built on every call, so strategies share only `packageCache`, never their
    // workspace or search objects.
    val workspace = JVMWorkspaceProvider(setOf(root), kotlinPathsToIgnore)
    // Plain-text search reads files through the `ReadOnly` filesystem. File search below uses
    // `Select` instead, and both scan only what this workspace includes.
    val textSearch = ScanTextSearchProvider.Plain(JVMFileSystemProvider.ReadOnly, workspace)
    val fileSearch = ScanFileSearchProvider(JVMFileSystemProvider.Select, workspace)
    // Named arguments select the provider-taking overload. The package name of a document comes
    // from `RegexKotlinPackageProvider`, and `searchEverywhereLimit` and `searchEverywhereTimeout`
    // are packed into the configuration object rather than passed directly.
    legacyKotlinPackageDistanceStrategy(
        language = JVMLanguageProvider,
        filesystem = JVMFileSystemProvider.ReadOnly,
        document = JVMDocumentProvider,
        textSearch = textSearch,
        workspace = workspace,
        fileSearch = fileSearch,
        packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
        packageCache = packageCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = KotlinPackageDistanceStrategyConfiguration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
        ),
    )
}

/**
 * Same setup as the package-distance builder, plus a declarations provider built from the caller's
 * `syntaxNodeProvider`. The package-distance builder has no such provider.
 */
fun legacyKotlinPackageDeclarationsStrategy(
    root: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
): LegacyContextCollectionStrategy<Path> = runBlocking {
    val workspace = JVMWorkspaceProvider(setOf(root), kotlinPathsToIgnore)
    val textSearch = ScanTextSearchProvider.Plain(JVMFileSystemProvider.ReadOnly, workspace)
    val fileSearch = ScanFileSearchProvider(JVMFileSystemProvider.Select, workspace)
    legacyKotlinPackageDeclarationsStrategy(
        language = JVMLanguageProvider,
        filesystem = JVMFileSystemProvider.ReadOnly,
        textSearch = textSearch,
        workspace = workspace,
        fileSearch = fileSearch,
        document = JVMDocumentProvider,
        packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
        declarationsProvider = PsiKotlinDeclarationsProvider(JVMDocumentProvider, syntaxNodeProvider),
        packageCache = packageCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = KotlinPackageDeclarationsStrategyConfiguration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
        ),
    )
}

/**
 * First builder here that also reads imports. Besides the plain-text search it needs a regex-text
 * search, and both scan the same workspace through the `ReadOnly` filesystem.
 */
fun legacyKotlinImportedDeclarationsStrategy(
    root: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
): LegacyContextCollectionStrategy<Path> = runBlocking {
    val workspace = JVMWorkspaceProvider(setOf(root), kotlinPathsToIgnore)
    val textSearchPlain = ScanTextSearchProvider.Plain(JVMFileSystemProvider.ReadOnly, workspace)
    // Regex search sits beside the plain search; the delegated overload receives both under
    // separate parameter names.
    val textSearchRegex = ScanTextSearchProvider.Regex(JVMFileSystemProvider.ReadOnly, workspace)
    val fileSearch = ScanFileSearchProvider(JVMFileSystemProvider.Select, workspace)
    legacyKotlinImportedDeclarationsStrategy(
        language = JVMLanguageProvider,
        filesystem = JVMFileSystemProvider.ReadOnly,
        textSearchPlain = textSearchPlain,
        textSearchRegex = textSearchRegex,
        workspace = workspace,
        fileSearch = fileSearch,
        document = JVMDocumentProvider,
        packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
        importsProvider = RegexKotlinImportsProvider(JVMDocumentProvider, JVMLanguageProvider),
        declarationsProvider = PsiKotlinDeclarationsProvider(JVMDocumentProvider, syntaxNodeProvider),
        packageCache = packageCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = KotlinImportedDeclarationsStrategyConfiguration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
        ),
    )
}

/**
 * Takes exactly the same inputs and providers as the imported-declarations builder. It differs
 * only in the delegated overload and its configuration type, which combine package and imported
 * declarations.
 */
fun legacyKotlinPackageAndImportedDeclarationsStrategy(
    root: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
): LegacyContextCollectionStrategy<Path> = runBlocking {
    // Built per call, like the other builders, so this strategy's searches never share state with
    // the other strategies except through `packageCache`.
    val workspace = JVMWorkspaceProvider(setOf(root), kotlinPathsToIgnore)
    val textSearchPlain = ScanTextSearchProvider.Plain(JVMFileSystemProvider.ReadOnly, workspace)
    val textSearchRegex = ScanTextSearchProvider.Regex(JVMFileSystemProvider.ReadOnly, workspace)
    val fileSearch = ScanFileSearchProvider(JVMFileSystemProvider.Select, workspace)
    legacyKotlinPackageAndImportedDeclarationsStrategy(
        language = JVMLanguageProvider,
        filesystem = JVMFileSystemProvider.ReadOnly,
        textSearchPlain = textSearchPlain,
        textSearchRegex = textSearchRegex,
        workspace = workspace,
        fileSearch = fileSearch,
        document = JVMDocumentProvider,
        packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
        importsProvider = RegexKotlinImportsProvider(JVMDocumentProvider, JVMLanguageProvider),
        declarationsProvider = PsiKotlinDeclarationsProvider(JVMDocumentProvider, syntaxNodeProvider),
        packageCache = packageCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = KotlinPackageAndImportedDeclarationsStrategyConfiguration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
        ),
    )
}

/**
 * Same inputs and providers as the package-and-imported builder. It delegates to the overload of
 * its own name with its own configuration type.
 */
fun legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(
    root: Path,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    searchEverywhereLimit: Int,
    searchEverywhereTimeout: Duration,
    packageCache: SuspendableCache<String, List<Path>>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration,
): LegacyContextCollectionStrategy<Path> = runBlocking {
    // Workspace, both text searches and file search are set up exactly as in the two builders
    // above. Any change to the ignore list or filesystem choice has to be repeated in each builder
    // to stay consistent.
    val workspace = JVMWorkspaceProvider(setOf(root), kotlinPathsToIgnore)
    val textSearchPlain = ScanTextSearchProvider.Plain(JVMFileSystemProvider.ReadOnly, workspace)
    val textSearchRegex = ScanTextSearchProvider.Regex(JVMFileSystemProvider.ReadOnly, workspace)
    val fileSearch = ScanFileSearchProvider(JVMFileSystemProvider.Select, workspace)
    legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(
        language = JVMLanguageProvider,
        filesystem = JVMFileSystemProvider.ReadOnly,
        document = JVMDocumentProvider,
        textSearchPlain = textSearchPlain,
        textSearchRegex = textSearchRegex,
        workspace = workspace,
        fileSearch = fileSearch,
        packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
        importsProvider = RegexKotlinImportsProvider(JVMDocumentProvider, JVMLanguageProvider),
        declarationsProvider = PsiKotlinDeclarationsProvider(JVMDocumentProvider, syntaxNodeProvider),
        packageCache = packageCache,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
        configuration = KotlinIouFileAndPackageAndImportedDeclarationsStrategyConfiguration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
        ),
    )
}
