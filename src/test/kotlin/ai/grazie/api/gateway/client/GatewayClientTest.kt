/*
 * Checks that refused credentials surface as GatewayHTTPException: an empty token gives status 401
 * with a message that names the token, and a wrong token also fails a profile listing.
 */
package ai.grazie.api.gateway.client

import ai.grazie.client.common.GatewayHTTPException
import ai.grazie.code.features.websearch.WebSearchFeature
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stub.gateway.TestGateway

class GatewayClientTest {
    @Test
    fun `a request without the right token is refused and the caller sees why`() = runBlocking<Unit> {
        val refused = assertThrows<GatewayHTTPException> {
            // The inner runBlocking is needed because assertThrows takes a plain, non-suspending
            // block.
            runBlocking { WebSearchFeature(TestGateway.client("").tasksWithStreamData()).execute("anything") }
        }
        assertEquals(401, refused.status)
        assertTrue(refused.message!!.contains("token"), refused.message)
        assertThrows<GatewayHTTPException> { runBlocking { TestGateway.client("wrong").llm().v7().profiles() } }
    }
}
