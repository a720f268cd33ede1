/*
 * Forwards a path to the wrapped downstream collector only when it exists on disk; other paths are
 * dropped.
 */
package ai.jetbrains.code.features.repomap.cli

import java.nio.file.Path
import kotlin.io.path.exists

import kotlinx.coroutines.flow.FlowCollector

internal class ExistingPathCollector<in T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value must be a Path, because the unchecked cast throws ClassCastException for any
        // other type.
        if ((value as Path).exists())
            downstream.emit(value)
    }
}
