/*
 * Builds a Kotlin one-line completion over a temporary folder and checks it against the test
 * gateway. Real JVM providers supply documents, the workspace and the file selection, and a legacy
 * directory strategy gathers context from sibling files. The task and the strategy are joined in
 * the raw completion feature, which is called with a file and a caret offset.
 */
package ai.grazie.code.features.completion.tasks

import ai.grazie.code.features.common.completion.context.strategy.contexts
import ai.grazie.code.features.common.completion.context.strategy.legacyDirectoryStrategy
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiOneLineCompletionTask
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stub.gateway.TestGateway

class CompletionTaskTest {
    @Test
    fun `a one-line completion uses the folder's other files and closes the line`(@TempDir root: Path) = runBlocking {
        // The caret will sit right after "greetE", inside an unclosed println call.
        val main = root.resolve("Main.kt").apply { writeText("fun main() {\n    println(greetE\n}\n") }
        root.resolve("Util.kt").writeText("fun greetEveryone(names: List<String>) = names.forEach(::println)\n")
        // This text file repeats a different "greetE" word, so the expected "veryone)" shows that
        // the completion follows Util.kt's greetEveryone.
        root.resolve("notes.txt").writeText("greetExtra greetExtra greetExtra")
        val task = KotlinAiOneLineCompletionTask(JVMDocumentProvider, JVMWorkspaceProvider(setOf(root)), JVMFileSystemProvider.Select, StarCoderTextEncoder())
        val strategy = legacyDirectoryStrategy(JVMFileSystemProvider.ReadOnly, JVMLanguageProvider)
        val feature = TaskAiRawCompletionFeatureBase(TestGateway.client().tasksWithStreamData(), task, JVMLanguageProvider, strategy::contexts)

        // The offset is the length of the prefix, which is the caret position. The result finishes
        // the identifier and adds the closing parenthesis that the line lacks.
        assertEquals("veryone)", feature.execute(main, "fun main() {\n    println(greetE".length))
        // A file that does not exist yields an empty completion rather than an error.
        assertEquals("", feature.execute(root.resolve("Missing.kt"), 0))
    }
}
