/*
 * Builds a CodeStructure for one path from its code block tree, an optional package lookup and its
 * collected imports.
 */
package ai.grazie.code.features.test.generation.context.v2

import ai.grazie.code.insight.model.CodeBlockTree
import ai.grazie.code.insight.model.ImportsProvider
import ai.grazie.code.insight.model.PackageProvider
import kotlinx.coroutines.flow.toList

suspend fun <P> buildCodeStructure(
    tree: CodeBlockTree,
    packageProvider: PackageProvider<P>?,
    path: P,
    importsProvider: ImportsProvider<P>,
): CodeStructure {
    // packageName is null when no PackageProvider is passed.
    val packageName = packageProvider?.getPackageName(path)
    // toList suspends until the imports flow completes.
    val imports = importsProvider.collectImports(path).toList()

    return CodeStructure(
        packageName = packageName,
        imports = imports,
        codeBlocks = listOf(tree)
    )
}
