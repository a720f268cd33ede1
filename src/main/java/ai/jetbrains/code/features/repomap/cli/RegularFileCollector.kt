/*
 * Passes on only paths that are regular files, so directories, other non-regular entries and
 * missing paths are dropped.
 */
package ai.jetbrains.code.features.repomap.cli

import java.nio.file.Path
import kotlin.io.path.isRegularFile

import kotlinx.coroutines.flow.FlowCollector

internal class RegularFileCollector<in T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // With no link options, symbolic links are followed, so a link to a regular file passes.
        if ((value as Path).isRegularFile())
            downstream.emit(value)
    }
}
