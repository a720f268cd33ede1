/*
 * Runs the micro agents end to end through a GrazieLLMClient executor, on a temporary project
 * holding a README, a build file and one source file. A shared handler records tool calls and
 * finished agents as strings, and the tests check the answers, the order of events and the files
 * an agent wrote. The tests pass agent inputs built by call, which are lines made of CALL, a tool
 * name and a JSON object.
 */
package ai.grazie.code.agents.micro

import ai.grazie.code.agents.micro.context.ProjectContextMicroAgent
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.swe.wrench.WrenchAgent
import ai.grazie.code.exec.jvm.JVMSpawnShellExecutionProvider
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.search.content.scan.ScanContentSearchProvider
import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.GrazieLLMClient
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.createGraziePromptExecutor
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stub.gateway.TestGateway

/** The agents over the stand-in gateway, on a temporary project. */
class MicroAgentsTest {
    private val executor = GrazieLLMClient(TestGateway.client()).createGraziePromptExecutor()
    private val fs = JVMFileSystemProvider.ReadWrite
    /**
     * toRealPath resolves symbolic links, and the expected paths in the assertions are built from
     * this resolved root.
     */
    private val root: Path = Files.createTempDirectory("project").toRealPath().also {
        it.resolve("README.md").writeText("# Greeter\nSays hello to the world.\n")
        it.resolve("build.gradle.kts").writeText("plugins { kotlin(\"jvm\") }\n")
        it.resolve("src").createDirectories().resolve("Greeter.kt").writeText("class Greeter {\n    fun greet() = \"hello\"\n}\n")
    }

    /** Tool calls and finished agents, as the event handler sees them. */
    private val events = mutableListOf<String>()
    /**
     * JUnit creates a fresh instance for each test, so each test starts with its own project and
     * an empty events list.
     */
    private val handler: EventHandlerConfig.() -> Unit = {
        onToolCall = { tool, args -> events += "${tool.name} $args" }
        onAgentFinished = { name, _ -> events += "finished $name" }
    }

    /**
     * Builds a new find agent, over scanning content search and structure search, each time it is
     * called.
     */
    private fun find() = FindMicroAgent(root, fs, ScanContentSearchProvider(fs), FilterStructureSearchProvider(fs), handler, executor)

    private fun call(tool: String, vararg args: Pair<String, String>) =
        "CALL $tool " + buildJsonObject { args.forEach { (k, v) -> put(k, v) } }

    @Test
    fun `explore agent summarises the project from the README and build file it read`() = runBlocking {
        val answer = ExploreMicroAgent(root, fs, handler, executor).execute()

        // Only reads and finishes are compared: the README is read before the build file, and then
        // explore finishes.
        assertEquals(
            listOf("read_file Args(path=$root/README.md)", "read_file Args(path=$root/build.gradle.kts)", "finished explore"),
            events.filter { it.startsWith("read_file") || it.startsWith("finished") },
        )
        assertTrue(answer.contains("README.md") && answer.contains("Says hello") && answer.contains("build.gradle.kts"), answer)
    }

    @Test
    fun `a run the gateway refuses ends in the agent's failure text and is reported to the handler`() = runBlocking {
        val refused = GrazieLLMClient(TestGateway.client("wrong-token")).createGraziePromptExecutor()
        val failures = mutableListOf<String>()
        // This run's handler records errors only, as the agent name and the exception class.
        val answer = ExploreMicroAgent(root, fs, { onAgentRunError = { name, _, e -> failures += "$name ${e::class.simpleName}" } }, refused).execute()

        // Comparing a pair shows the answer and the failures together when either one differs.
        assertEquals("Repository exploration failed." to listOf("explore GatewayHTTPException"), answer to failures)
    }

    @Test
    fun `project context agent answers through the find agent's search`() = runBlocking {
        // The doubled backslash leaves \w in the regex, which matches class Greeter in the source
        // file.
        val search = call("search_by_regex", "regex" to "class Greet\\w+", "path" to "$root")
        val answer = ProjectContextMicroAgent(find(), fs, handler, executor)
            .execute(call("find_in_codebase", "query" to search, "path" to "$root"))

        // substringBefore cuts each tool event at its Args text and leaves finished lines whole.
        // The context agent's call leads into the find agent's search, and the inner agent
        // finishes first.
        assertEquals(listOf("find_in_codebase", "search_by_regex", "finished find", "finished agent-project-context"), events.map { it.substringBefore(" A") })
        assertTrue(answer.contains("$root/src/Greeter.kt") && answer.contains("class Greeter"), answer)
    }

    @Test
    fun `coding agent writes and edits a file and runs a command in the project`() = runBlocking {
        val file = "$root/src/hello.txt"
        // Commands run through /bin/sh, so the test needs a POSIX shell.
        val exec = ExecuteInHostCommandFeature(JVMSpawnShellExecutionProvider(shell = "/bin/sh"))
        val agent = WrenchAgent(root, null, find(), exec, fs, handler, executor)

        // The input is an instruction line followed by three CALL lines. The edit with an empty
        // original writes the text, the second edit swaps world for agents, and the shell step
        // copies the file.
        val answer = agent.execute(
            listOf(
                "Write the greeting file and copy it.",
                call("edit_file", "path" to file, "original" to "", "replacement" to "Hello, world\n"),
                call("edit_file", "path" to file, "original" to "world", "replacement" to "agents"),
                call("run_in_shell", "command" to "cp src/hello.txt out.txt && wc -l < out.txt", "working_dir" to "$root"),
            ).joinToString("\n")
        )

        assertEquals("Hello, agents\n", root.resolve("src/hello.txt").readText())
        // The shell ran in root, so out.txt lands there with the edited text.
        assertEquals("Hello, agents\n", root.resolve("out.txt").readText())
        // wc -l counts the single line, so STDOUT holds 1.
        assertTrue(answer.startsWith("Results:") && answer.contains("## STDOUT\n```\n1\n```"), answer)
        assertEquals("finished wrench", events.last())
    }
}
