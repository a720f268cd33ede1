/*
 * Builds a context-collection strategy that is made of empty parts: an empty context collector, an
 * empty list, a single no-context picker, and providers that resolve no workspace or document.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.emptyContextCollector
import ai.grazie.code.features.common.completion.context.picker.noContextPicker
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.insight.model.WorkspaceProvider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Reads only the common part of the configuration, and each call builds a new strategy with its
 * own NoCache instance.
 */
fun <Path> fileStrategy(configuration: FileStrategyConfiguration): ContextCollectionStrategy<Path> =
    ContextCollectionStrategy<Path>(
        emptyContextCollector(),
        emptyList(),
        listOf(noContextPicker()),
        object : WorkspaceProvider<Path> {
            // Returns null for every path, and workspaceRoots emits nothing, so no path is ever
            // placed in a workspace.
            override suspend fun findWorkspaceRoot(path: Path): Nothing? = null
            override suspend fun workspaceRoots(): Flow<Path> = emptyFlow()
        },
        // Files are never resolved to documents, so text() is unreachable
        object : DocumentProvider<Path, Any?> {
            // The Nothing? return type lets this override return only null, whatever path it is
            // given.
            override suspend fun document(path: Path): Nothing? = null

            override suspend fun text(document: Any?): CharSequence = error("Should not be called")
        },
        configuration.commonStrategyConfiguration,
        NoCache()
    )
