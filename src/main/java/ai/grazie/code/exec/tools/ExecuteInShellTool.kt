/*
 * Runs a shell command on behalf of an agent and hands the raw outcome to an output-transformation
 * step before returning it. Incoming JSON arguments are decoded into Args. `execute` then turns
 * the environment entries into a map, resolves the working directory through the file-system
 * serialization, and caps the timeout. It passes these to ExecuteCommandFeature and sends that
 * result, with the command and optional query, through ExecuteOutputTransformationFeature. The
 * companion's descriptor advertises the parameters that Args decodes.
 */
package ai.grazie.code.exec.tools

import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.exec.tools.llm.ExecuteOutputTransformationFeature
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.fail
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.text.text
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * A tool that executes a shell command in a working directory,
 * returning stdout, stderr, and exit code.
 */
class ExecuteInShellTool<Path>(
    private val feature: ExecuteCommandFeature<Path>,
    executor: PromptExecutor,
    private val serialization: FileSystemProvider.Serialization<Path>
) : Tool<ExecuteInShellTool.Args, ExecuteToolResult>() {

    /**
     * Built once per tool instance from the given executor; the executor itself is not kept
     * anywhere else in this class.
     */
    private val transform = ExecuteOutputTransformationFeature(executor)

    /**
     * Arguments for the [ExecuteInShellTool].
     */
    @Serializable
    data class Args(
        val command: String,
        val working_dir: String,
        val summarize_query: String? = null,
        val environment: List<String> = emptyList(),
        val timeout_sec: Int = 60,
    ) : Tool.Args

    /**
     * Generated from Args; any optional field left out of the input takes its declared default, so
     * an omitted timeout_sec becomes 60.
     */
    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * Every instance returns the single descriptor held in the companion, so its parameter names
     * must stay in step with the Args property names.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    /**
     * The environment is parsed before anything runs, so a malformed entry stops the call before
     * the command starts.
     */
    override suspend fun execute(args: Args): ExecuteToolResult {
        // Each entry is "name=value"; only the first '=' separates name from value
        val environment = args.environment
            .map { it.split("=", limit = 2) }
            .associate {
                // An entry with no '=' splits into one piece, so "DEBUG" gives a size of 1 and is
                // rejected.
                if (it.size != 2) {
                    // Reports the bad entry through fail so that it[1] is never read from a
                    // one-element list.
                    fail("Invalid environment variable: $it")
                }
                // associate keeps the last pair for a repeated name, so "A=1" followed by "A=2"
                // leaves A mapped to "2".
                it[0] to it[1]
            }.toMutableMap()

        // The working directory string is turned into a Path by the serialization. The timeout is
        // clamped only from above: 600 seconds becomes 5 minutes, while 45 stays 45 seconds.
        val result = feature.execute(
            args.command,
            environment,
            serialization.fromAbsoluteString(args.working_dir),
            args.timeout_sec.seconds.coerceAtMost(5.minutes)
        )

        // summarize_query may be null; it is passed along unchanged with the command for the
        // transformation to use.
        return transform.transform(result, args.command, args.summarize_query)
    }

    companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.exec.tools.ExecuteInShellTool")

        /**
         * command and working_dir are listed as required. environment, summarize_query and
         * timeout_sec are optional, which matches the fields that have defaults in Args.
         */
        val descriptor: ToolDescriptor = ToolDescriptor(
            name = "run_in_shell",
            description = text {
                +"Executes a user‐specified shell commandIN  a given working directory."
                +"It captures stdout, stderr, and exit code, returning them in a structured result."
                +"Do not use this tool to change system configuration, install software, or escalate privileges."
                +"If the command exceeds the timeout or returns a non‐zero exit code, that information is surfaced to the caller."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "command",
                    description = text {
                        +"The exact shell command line to execute, e.g. \"git status\" or \"./gradlew assemble\"."
                        +"Do not include 'cd' commands here, instead utilize working_dir"
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "working_dir",
                    description = text {
                        +"An absolute filesystem path where the command runs, e.g. \"/home/user/project\"."
                        +"Must exist and be accessible; otherwise execution will fail immediately."
                    },
                    type = ToolParameterType.String
                ),
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "environment",
                    description = text {
                        +"Additional environment variables, each in name=value format."
                        +"For example: LANG=en_US.UTF-8 or DEBUG=false."
                    },
                    type = ToolParameterType.List(ToolParameterType.String),
                ),
                ToolParameterDescriptor(
                    name = "summarize_query",
                    description = text {
                        +"A brief natural-language query to extract or summarize relevant portions"
                        +"from potentially large outputs, e.g. \"show only error lines\" or \"extract config settings\"."
                        +"Keep under 200 characters."
                    },
                    type = ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    name = "timeout_sec",
                    description = text {
                        +"(Optional) Maximum execution time in seconds (1 to 300)."
                        +"Defaults to 60 sec. If the command runs longer, it will be terminated."
                    },
                    type = ToolParameterType.Integer,
                )
            )
        )
    }
}
