/*
 * Runs two web searches through the test gateway and checks the rendered text. Each result block
 * echoes its query, and URL and Title fields appear on their own lines. maxResults limits how many
 * results are rendered, and different queries render different text.
 */
package ai.grazie.code.features.websearch

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stub.gateway.TestGateway

class WebSearchFeatureTest {
    @Test
    fun `a web search renders the results found for each query`() = runBlocking {
        val search = WebSearchFeature(TestGateway.client().tasksWithStreamData())
        // With maxResults = 2 the second result appears but the third does not.
        val kotlin = search.execute("kotlin coroutines", maxResults = 2)
        // Without a limit, at least three results are rendered, since a title numbered 3 is
        // expected.
        val ktor = search.execute("ktor streaming")

        assertTrue(kotlin.contains("> kotlin coroutines"), kotlin)
        assertTrue(kotlin.contains("URL:\nhttps://search.invalid/kotlin-coroutines/2"), kotlin)
        assertTrue(!kotlin.contains("kotlin-coroutines/3"), kotlin)
        assertTrue(ktor.contains("Title:\nktor streaming (3)"), ktor)
        assertNotEquals(kotlin, ktor)
    }
}
