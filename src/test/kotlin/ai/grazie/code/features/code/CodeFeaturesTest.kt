package ai.grazie.code.features.code

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextRange
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stub.gateway.TestGateway

class CodeFeaturesTest {
    private val text = "package demo\n\nfun greet(name: String) = \"Hello, \$name\"\n\nfun main() = println(greet(\"x\"))\n"
    private val documents = object : DocumentProvider<String, String> {
        override suspend fun document(path: String): String? = if (path == "Demo.kt") text else null
        override suspend fun text(document: String): CharSequence = document
    }
    private val languages = object : LanguageProvider<String> {
        override fun language(path: String) = Language.kotlin
    }
    private val tasks = TestGateway.client().tasksWithStreamData()
    private val greet = text.indexOf("fun greet").let { TextRange(it, text.indexOf('\n', it)) }

    @Test
    fun `a rewrite streams the new code for the selection`() = runBlocking {
        val chunks = CodeRewriteFeature(documents, languages, tasks).generate("use a block body", "Demo.kt", greet).toList()
        assertTrue(chunks.size > 1, "$chunks")
        assertEquals("// use a block body\nfun greet(name: String) = \"Hello, \$name\"", chunks.joinToString(""))
    }

    @Test
    fun `documentation streams a comment naming the selected element`() = runBlocking {
        val feature = FleetGenerateDocumentationFeature(documents, languages, tasks)
        assertEquals("/**\n * greet: 1 lines of kotlin.\n */", feature.generate("Demo.kt", greet, null).toList().joinToString(""))
        assertEquals("/**\n * hello: 1 lines of kotlin.\n */", feature.generate("Demo.kt", greet, "hello").toList().joinToString(""))
    }

    @Test
    fun `a path without a document streams nothing`() = runBlocking {
        assertEquals(emptyList<String>(), CodeRewriteFeature(documents, languages, tasks).generate("x", "Missing.kt", greet).toList())
    }
}
