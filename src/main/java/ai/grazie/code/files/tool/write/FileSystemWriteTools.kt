/*
 * Registers file-system write tools on a tool registry builder, each extension adding one tool
 * built from the given read-write provider, while all registers the four of them together.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.files.model.FileSystemProvider
import ai.koog.agents.core.tools.ToolRegistry

object FileSystemWriteTools {
    fun <Path> ToolRegistry.Builder.mkdirs(
        fs: FileSystemProvider.ReadWrite<Path>
    ) {
        tool(CreateFolderTool(fs))
    }

    fun <Path> ToolRegistry.Builder.delete(
        write: FileSystemProvider.ReadWrite<Path>
    ) {
        tool(DeleteTool(write))
    }

    fun <Path> ToolRegistry.Builder.write(
        write: FileSystemProvider.ReadWrite<Path>
    ) {
        tool(WriteFileTool(write))
    }

    fun <Path> ToolRegistry.Builder.move(
        fs: FileSystemProvider.ReadWrite<Path>
    ) {
        tool(MoveTool(fs))
    }

    /**
     * Passes the same provider to all four tools, so they act on one file system, and registers
     * them in the order create folder, delete, write, move.
     */
    fun <Path> ToolRegistry.Builder.all(
        fs: FileSystemProvider.ReadWrite<Path>
    ) {
        mkdirs(fs)
        delete(fs)
        write(fs)
        move(fs)
    }
}
