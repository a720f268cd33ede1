/*
 * Wraps a downstream collector and forwards a path only when JVMLanguageProvider assigns it a
 * language contained in supportedLanguages; elements outside the set are dropped silently.
 */
package ai.jetbrains.code.features.repomap.cli

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.LanguageSet

import java.nio.file.Path

import kotlinx.coroutines.flow.FlowCollector

internal class SupportedLanguageCollector<in T>(
    private val downstream: FlowCollector<T>,
    private val supportedLanguages: LanguageSet,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The value must be a Path; the cast throws otherwise, before any language lookup happens.
        val language = JVMLanguageProvider.language(value as Path)
        if (supportedLanguages.contains(language))
            downstream.emit(value)
    }
}
