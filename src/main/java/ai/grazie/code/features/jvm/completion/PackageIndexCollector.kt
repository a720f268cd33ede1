/*
 * Acts as a flow collector that writes, for each emitted Java or Kotlin path, its package name
 * into the shared map passed in, using the providers held by JVMPackageIndexBuilder; other paths
 * leave the map unchanged.
 */
package ai.grazie.code.features.jvm.completion

import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinPackageProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import java.nio.file.Path
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects every processed Java/Kotlin file into the **forward index** (`Path → packageName`).
 * Files in other languages are skipped.
 */
internal class PackageIndexCollector(
    private val forwardIndex: MutableMap<Path, String>,
) : FlowCollector<Path> {
    override suspend fun emit(value: Path) {
        // Language is chosen from the path alone, and a path emitted twice overwrites its earlier
        // entry.
        when (JVMLanguageProvider.language(value)) {
            Language.java -> forwardIndex[value] = JVMPackageIndexBuilder.javaPackageProvider.getPackageName(value)
            // Kotlin scripts use the same package provider as regular Kotlin files.
            Language.kotlin, Language.kotlinScript ->
                forwardIndex[value] = JVMPackageIndexBuilder.kotlinPackageProvider.getPackageName(value)
            else -> {}
        }
    }
}
