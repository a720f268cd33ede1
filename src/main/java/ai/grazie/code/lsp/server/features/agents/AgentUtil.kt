/*
 * Builds the read-write file system that agents use under a workspace root, and turns interactive
 * execution records into state updates for the client. getFileSystemProvider looks for ignore
 * files directly in the root. If any exist, it wraps a base provider in an ignore sandbox;
 * otherwise it filters the base provider by the root. The base provider is the plain JVM one, or,
 * when a session diff context is given, a composite that reads through the JVM provider and writes
 * through a diff proxy. toAgentStateUpdate turns an agent record and all its nested children into
 * a tree of updates.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.sandbox.AiIgnoreFileNamesHolder
import ai.grazie.code.files.sandbox.standard.FileSystemIgnoreSandbox
import ai.grazie.code.files.vfs.filtered.filterByRoot
import ai.grazie.code.lsp.server.features.AgentStateUpdate
import ai.grazie.code.lsp.server.features.ExecutionStateUpdate
import ai.grazie.code.lsp.server.features.ToolStateUpdate
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveToolDescription
import ai.grazie.code.lsp.server.features.agents.execution.JVMFileSystemProviderDiffProxy
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.features.agents.execution.ToolInteractiveExecutionData
import ai.koog.agents.core.tools.ToolResult
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.io.path.exists

internal object AgentUtil {
    fun getFileSystemProvider(root: Path, sessionDiffContext: SessionDiffContext? = null): FileSystemProvider.ReadWrite<Path> {
        val ignoreFiles = resolveDotIgnoreFiles(root)
        // The sandbox call suspends, so runBlocking blocks the calling thread until it is set up,
        // because this function is not suspend.
        return if (ignoreFiles.isNotEmpty()) runBlocking {
            FileSystemIgnoreSandbox.sandbox(root, ignoreFiles, getFileSystemProvider(sessionDiffContext))
        } else {
            getFileSystemProvider(sessionDiffContext).filterByRoot(root)
        }
    }

    /**
     * Only the root directory itself is checked, not parents or subdirectories, and the result
     * keeps a fixed order: .gitignore first, then the AI ignore names.
     */
    private fun resolveDotIgnoreFiles(start: Path): List<Path> {
        val dotIgnoreFileNames = listOf(".gitignore") + AiIgnoreFileNamesHolder.FILE_NAMES
        val resolvedFiles = dotIgnoreFileNames.map { start.resolve(it) }.filter { it.exists() }
        if (resolvedFiles.isNotEmpty()) return resolvedFiles
        return emptyList()
    }

    /**
     * With no diff context, reads and writes both go straight to the JVM provider.
     */
    private fun getFileSystemProvider(sessionDiffContext: SessionDiffContext?): FileSystemProvider.ReadWrite<Path> {
        if (sessionDiffContext == null) {
            return JVMFileSystemProvider.ReadWrite
        }

        val readOnlyDelegate = JVMFileSystemProvider.ReadOnly
        val writeDelegate = JVMFileSystemProviderDiffProxy.Write(sessionDiffContext)

        // Reads use the JVM read-only provider, and every write member is delegated to the diff
        // proxy built from sessionDiffContext.
        return object : FileSystemProvider.ReadWrite<Path>,
            FileSystemProvider.ReadOnly<Path> by readOnlyDelegate,
            FileSystemProvider.Write<Path> by writeDelegate {
            // Path serialization goes straight to the JVM serializer, whichever delegate also offers it.
            @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
            override fun toPathString(path: Path) = JVMFileSystemProvider.Serialization.toPathString(path)

            override fun toAbsolutePathString(path: Path) = JVMFileSystemProvider.Serialization.toAbsolutePathString(path)

            override fun fromAbsoluteString(path: String) = JVMFileSystemProvider.Serialization.fromAbsoluteString(path)

            override fun fromRelativeString(base: Path, path: String) =
                JVMFileSystemProvider.Serialization.fromRelativeString(base, path)

            override suspend fun name(path: Path) = JVMFileSystemProvider.Serialization.name(path)

            override suspend fun extension(path: Path) = JVMFileSystemProvider.Serialization.extension(path)
        }
    }

    /**
     * Only the top call uses the caller's isReadonly and isAgentRoot; every descendant is built
     * with isReadonly true and isAgentRoot false. For example, a root agent with one tool child
     * gives the root empty args, while the child's args come from its registered tool description.
     */
    fun InteractiveExecutionData.toAgentStateUpdate(isReadonly: Boolean, isAgentRoot: Boolean = true): ExecutionStateUpdate {
        val children = when (this) {
            is AgentInteractiveExecutionData -> children.map { it.toAgentStateUpdate(true, isAgentRoot = false) }
            is ToolInteractiveExecutionData -> emptyList()
        }

        val presentableArgs = if (isAgentRoot) emptyList() else {
            // Throws if a non-root node, including a nested agent, has no description registered
            // under its name.
            val description = InteractiveToolDescription.all[name]!!
            description.args(args)
        }

        // A null result gives isFailed false and a null resultText; a failure with no message also
        // gives a null resultText.
        val isFailed = result?.isFailure ?: false
        val resultText = result?.fold(
            onSuccess = { it },
            onFailure = { it.message?.let(ToolResult::Text) }
        )?.toStringDefault()

        // Only agent updates carry isReadonly and children, and only tool updates carry
        // isThinkingTool.
        return when (this) {
            is AgentInteractiveExecutionData -> AgentStateUpdate(
                uuid = uuid.toString(),
                name = name,
                description = description,
                isFinished = isFinished(),
                isFailed = isFailed,
                result = resultText,
                args = presentableArgs,
                isReadonly = isReadonly,
                children = children,
            )
            is ToolInteractiveExecutionData -> ToolStateUpdate(
                uuid = uuid.toString(),
                name = name,
                description = description,
                isFinished = isFinished(),
                isFailed = isFailed,
                result = resultText,
                args = presentableArgs,
                isThinkingTool = isThinkingTool,
            )
        }
    }
}
