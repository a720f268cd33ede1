/*
 * Registers the read-only file-system tools on a ToolRegistry builder, each tool wrapping the
 * given provider; all adds the list, read and exists tools in that order.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.files.model.FileSystemProvider
import ai.koog.agents.core.tools.ToolRegistry

object FileSystemReadTools {
    fun <Path> ToolRegistry.Builder.all(fs: FileSystemProvider.ReadOnly<Path>) {
        list(fs)
        read(fs)
        exists(fs)
    }

    fun <Path> ToolRegistry.Builder.read(read: FileSystemProvider.ReadOnly<Path>) {
        tool(ReadFilesTool(read))
    }

    fun <Path> ToolRegistry.Builder.list(select: FileSystemProvider.ReadOnly<Path>) {
        tool(ListFolderTool(select))
    }

    fun <Path> ToolRegistry.Builder.exists(select: FileSystemProvider.ReadOnly<Path>) {
        tool(PathExistsTool(select))
    }
}
