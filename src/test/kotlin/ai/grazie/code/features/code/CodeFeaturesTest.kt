/*
 * Checks that the code rewrite feature produces an empty stream when the document provider has no
 * document for the given path. The document and language stubs make every path a Kotlin file that
 * never resolves to a document.
 */
package ai.grazie.code.features.code

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextRange
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stub.gateway.TestGateway

class CodeFeaturesTest {
    /**
     * document() always returns null, so every path counts as missing; text() just echoes its
     * input.
     */
    private val documents = object : DocumentProvider<String, String> {
        override suspend fun document(path: String): String? = null
        override suspend fun text(document: String): CharSequence = document
    }
    private val languages = object : LanguageProvider<String> {
        override fun language(path: String) = Language.kotlin
    }
    private val tasks = TestGateway.client().tasksWithStreamData()

    @Test
    fun `a path without a document streams nothing`() = runBlocking {
        // The range (0, 0) and the instruction "x" do not matter here, since without a document
        // the flow completes with no elements.
        assertEquals(emptyList<String>(), CodeRewriteFeature(documents, languages, tasks).generate("x", "Missing.kt", TextRange(0, 0)).toList())
    }
}
