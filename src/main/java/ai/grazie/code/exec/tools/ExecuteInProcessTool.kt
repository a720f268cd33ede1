/*
 * Exposes command execution to an agent as a tool. Incoming arguments are deserialized into Args,
 * checked and converted, then run through ExecuteCommandFeature. The raw result is passed to
 * ExecuteOutputTransformationFeature, which is built from the PromptExecutor, and that transformed
 * result is what the tool returns. The companion's descriptor tells the model the tool name and
 * parameters, and its parameter names match the Args field names so deserialized input lines up.
 * Working-directory strings are turned into paths by the injected
 * FileSystemProvider.Serialization, so the tool works with whatever SandboxPath type the feature
 * uses.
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
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlin.comparisons.minOf
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * SandboxPath is only passed between serialization and feature; the tool never inspects it.
 */
class ExecuteInProcessTool<SandboxPath>(
    private val feature: ExecuteCommandFeature<SandboxPath>,
    executor: PromptExecutor,
    private val serialization: FileSystemProvider.Serialization<SandboxPath>,
) : Tool<ExecuteInProcessTool.Args, ExecuteToolResult>() {
    /**
     * Built once per tool instance, so every execute call on this tool reuses the same
     * transformation object.
     */
    private val transform = ExecuteOutputTransformationFeature(executor)

    /**
     * Field names use snake_case so they match the descriptor's parameter names. When omitted,
     * environment defaults to an empty list and timeout to "60s".
     */
    @Serializable
    data class Args(
        val command: String,
        val working_dir: String,
        val environment: List<String> = listOf(),
        val summarize_query: String,
        val timeout: String = "60s",
    ) : Tool.Args


    /**
     * The agent framework decodes raw tool arguments into Args with this serializer before execute
     * is called.
     */
    override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * Every instance returns the same companion descriptor.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): ExecuteToolResult {
        // This is a plain substring test, so "&&" inside a quoted argument is rejected too.
        if (args.command.contains("&&")) {
            fail("Command may execute only one command at a time. Use multiple tools for multiple commands.")
        }

        // Each entry is split at the first "=" only: "A=b=c" gives A to "b=c", and "A=" gives A to
        // an empty value. Any entry with no "=" fails the whole call before anything runs. With
        // duplicate names, associate keeps the last value.
        val environment = args.environment.associate {
            val parts = it.split("=", limit = 2)
            if (parts.size != 2) {
                fail("Invalid environment variable: $parts")
            }
            parts[0] to parts[1]
        }.toMutableMap()

        // Duration.parse accepts forms like "60s" or "2m"; a string it cannot parse throws
        // IllegalArgumentException instead of going through fail.
        val timeout = Duration.parse(args.timeout)
        val maxTimeout = 5.toDuration(DurationUnit.MINUTES)

        // Caps the requested time at five minutes: "10m" becomes 5m, while "45s" stays 45s.
        val effectiveTimeout = minOf(timeout, maxTimeout)

        // working_dir is read as an absolute path string and converted by serialization before the
        // command is handed to the feature with the environment and capped timeout.
        val result = feature.execute(args.command, environment, serialization.fromAbsoluteString(args.working_dir), effectiveTimeout)

        // Logs the full, unsummarized result, which may be large.
        logger.info { "Executed command '${args.command}' with output: $result" }

        // The command and summarize_query go along with the result so the transformation can focus
        // on the requested information.
        val summarized = transform.transform(result, args.command, args.summarize_query)

        logger.info { "Summarized output:\n $summarized" }
        // Callers receive the transformed result, never the raw one from the feature.
        return summarized
    }


    companion object {
        /**
         * One logger shared by all instances of the tool.
         */
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.exec.tools.ExecuteInProcessTool")
        /**
         * Required parameters are command, working_dir and summarize_query, which have no defaults
         * in Args. The optional ones, environment and timeout, are the Args fields that have
         * defaults.
         */
        val descriptor: ToolDescriptor = ToolDescriptor(
            name = "execute_process",
            description = text {
                +"This tool executes a given command as an isolated process within a specified directory. "
                +"It manages the process execution, NOT a shell environment. "
                +"The command runs as a separate process with its own environment settings and working directory. "
                +"Executed processes cannot modify the parent application's working directory or environment variables. "
                +"Commands must use relative path references to files or directories, and must not attempt to access system resources outside the given context."
                +"It should be used only for safe operations and is not intended for commands that modify critical system configurations."
                +"This tool supports filtering or summarizing the output based on a provided query, which helps extract relevant information from potentially verbose output. "
                +"Commands will automatically time out after 30 seconds by default, but this can be configured using the timeout parameter. "
                +"There is a maximum allowed timeout of 5 minutes. "
                +"Long-running commands should be broken down into smaller steps to avoid timeouts."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "command",
                    description = text {
                        +"The exact command to be spawned as a process. "
                        +"This should be formatted as you would provide it to a program launcher, not a shell. "
                        +"Commands must use only relative path references to files or directories. "
                        +"Include any necessary options or parameters as separate arguments."
                    },
                    type = ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    name = "working_dir",
                    description = text {
                        +"An absolute system path where the command must be executed. "
                        +"This path determines the working directory for the command, ensuring it runs in the correct context. "
                    },
                    type = ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    name = "summarize_query",
                    description = text {
                        +"A directive that guides extraction of specific information from command outputs that are too large to process directly. "
                        +"When you specify a command that might generate extensive output, include this parameter to indicate what information you're actually looking for. "
                        +"For instance, if you need error messages, configuration settings, or specific patterns in the output, state this clearly. "
                        +"Without this parameter, large outputs may be truncated or summarized generically. With it, extraction will focus on preserving exactly what you need. "
                        +"Keep under 200 characters and be as specific as possible about your information requirements."
                    },
                    type = ToolParameterType.String,
                )
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "environment",
                    description = text {
                        +"A list of environment variables to be set for the command. "
                        +"These variables will be set in the command's environment before execution. "
                        +"Each of the values should be in a form name=value, such as LANG=en_US.UTF-8."
                    },
                    type = ToolParameterType.List(ToolParameterType.String),
                ),
                ToolParameterDescriptor(
                    name = "timeout",
                    description = text {
                        +"The maximum time to wait for the command to complete. "
                        +"If not specified, the default timeout of 30 seconds will be used. "
                        +"For long-running commands, consider increasing this value or breaking down the command into smaller steps. "
                        +"The value should be a string representing a duration, such as '60s', '2m', or '5m'. "
                        +"Note that there is a maximum allowed timeout of 5 minutes."
                        +"Try avoiding to use to long timeouts unless absolutely necessary. "
                        +"Use the default value of 30sec as much as possible."
                    },
                    type = ToolParameterType.String,
                ),
            ),
        )
    }
}
