/*
 * Builds a RepoMap over a workspace snapshot for Java, JavaScript, Kotlin, Python and TypeScript
 * sources, with per-language parsers, reference providers and symbol collectors all sharing one
 * syntax node provider. The factory function returns a MutableSymbolIndex that is not yet built,
 * plus a RepoMap that reads that index. The entry point calls them in a required order: it builds
 * the index from every snapshot file, hands each file to the RepoMap, then waits for all requested
 * files to finish. Both phases are timed and printed to standard output.
 */
package ai.jetbrains.code.features.repomap.cli.references

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.javascript.resolve.JavascriptSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.resolve.DummyResolveProvider
import ai.grazie.code.features.resolve.MutableSymbolIndex
import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.ComposedReferenceProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.useNodeStartOffsetAsReference
import ai.jetbrains.code.features.repomap.RepoMap
import ai.jetbrains.code.features.repomap.cli.WorkspaceSnapshot

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser

import java.nio.file.Path

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.asFlow

import kotlin.time.measureTime

import org.jetbrains.annotations.TestOnly

/**
 * Returns the finished map; cs, dispatcher and concurrency go straight to the RepoMap and control
 * how its file work is scheduled.
 */
suspend fun buildRepoMapOnAllReferences(
    snapshot: WorkspaceSnapshot,
    cs: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    concurrency: Int = RepoMap.DEFAULT_CONCURRENCY,
): RepoMap<Path, SyntaxNode> {
    println(
        "Building a RepoMap on all references for " + snapshot.files.size + " files." +
                " Supported languages: Java, JavaScript, Kotlin, Python and TypeScript"
    )

    val (symbolIndex, repoMap) = createEmptyIndexAndRepoMapOnAllReferences(snapshot.workspaceProvider, cs, dispatcher, concurrency)
    // The index comes back empty, so it is built from the full file list before any file reaches
    // the RepoMap; references met later can then resolve against symbols from any snapshot file.
    val symbolIndexTime = measureTime { symbolIndex.build(snapshot.files.asFlow()) }
    println("Symbol index has been built in $symbolIndexTime")

    val repoMapTime = measureTime {
        for (file in snapshot.files) {
            repoMap.processFile(file)
        }
        // Waiting here keeps the timed block and the returned map from finishing while requested
        // files are still pending.
        repoMap.waitForRequestedFilesToBeProcessed()
    }

    println("RepoMap has been built in $repoMapTime")
    return repoMap
}

/**
 * Hands back the index unbuilt alongside a RepoMap that shares it, so a caller must run build on
 * the index before processing files.
 */
@TestOnly
fun createEmptyIndexAndRepoMapOnAllReferences(
    workspaceProvider: WorkspaceProvider<Path>,
    cs: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    concurrency: Int = RepoMap.DEFAULT_CONCURRENCY,
): Pair<MutableSymbolIndex<Path>, RepoMap<Path, SyntaxNode>> {
    // Each language maps to a parser factory, and this one node provider instance is shared by all
    // five reference providers and all five symbol collectors below.
    val nodeProvider = CachedSyntaxNodeProvider(
        JVMLanguageProvider,
        JVMDocumentProvider,
        mapOf(
            Language.java to { JavaPsiParser() },
            Language.javaScript to { JsxPsiParser() },
            Language.kotlin to { KotlinPsiParser() },
            Language.python to { PythonPsiParser() },
            Language.typeScript to { TxPsiParser() },
        )
    )

    // Each provider covers one language, and the composed provider joins them so the RepoMap sees
    // references from every listed language through one provider.
    val refProvider = ComposedReferenceProvider(
        listOf(
            JavaReferenceProviderForRepoMap(
                JVMLanguageProvider,
                JVMDocumentProvider,
                nodeProvider
            ),
            JavascriptReferenceProviderForRepoMap(
                JVMLanguageProvider,
                JVMDocumentProvider,
                nodeProvider
            ),
            KotlinReferenceProviderForRepoMap(
                JVMLanguageProvider,
                JVMDocumentProvider,
                nodeProvider
            ),
            PythonReferenceProviderForRepoMap(
                JVMLanguageProvider,
                JVMDocumentProvider,
                nodeProvider
            ),
            TypescriptReferenceProviderForRepoMap(
                JVMLanguageProvider,
                JVMDocumentProvider,
                nodeProvider
            ),
        )
    )

    val symbolCollectors = arrayOf(
        JavaSymbolCollector(
            JVMLanguageProvider,
            JVMDocumentProvider,
            nodeProvider
        ),
        JavascriptSymbolCollector(
            JVMLanguageProvider,
            JVMDocumentProvider,
            nodeProvider
        ),
        KotlinSymbolCollector(
            JVMLanguageProvider,
            JVMDocumentProvider,
            nodeProvider
        ),
        PythonSymbolCollector(
            JVMLanguageProvider,
            JVMDocumentProvider,
            nodeProvider
        ),
        TypescriptSymbolCollector(
            JVMLanguageProvider,
            JVMDocumentProvider,
            nodeProvider
        ),
    )

    // The index gathers symbols with the five collectors, selecting and reading files through the
    // JVM file system, and is given the workspace provider.
    val symbolIndex = MutableSymbolIndex(
        symbolCollectors.toList(),
        JVMFileSystemProvider.Select,
        JVMFileSystemProvider.Read,
        JVMLanguageProvider,
        workspaceProvider
    )

    // The resolve provider reads the same index the RepoMap receives, so resolution reflects
    // whatever the index holds when files are processed.
    val resolveProvider = DummyResolveProvider(
        symbolIndex,
        emptyList(),
        JVMLanguageProvider,
        JVMDocumentProvider
    ).useNodeStartOffsetAsReference()

    // The index is passed to the RepoMap directly as well as through the resolve provider, and
    // that same instance is returned first in the pair.
    return symbolIndex to RepoMap(
        refProvider,
        resolveProvider,
        JVMFileSystemProvider.Select,
        cs,
        dispatcher,
        concurrency,
        symbolIndex
    )
}
