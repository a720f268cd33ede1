/*
 * Passes on only files whose size in bytes is strictly below maxFileSize, wrapping the downstream
 * collector like the other path filters.
 */
package ai.jetbrains.code.features.repomap.cli

import java.nio.file.Path
import kotlin.io.path.fileSize

import kotlinx.coroutines.flow.FlowCollector

internal class SmallFileCollector<in T>(private val downstream: FlowCollector<T>, private val maxFileSize: Long) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // fileSize throws if the path cannot be read, so it must already exist; with maxFileSize
        // 1024, a 1024-byte file is dropped.
        if ((value as Path).fileSize() < maxFileSize)
            downstream.emit(value)
    }
}
