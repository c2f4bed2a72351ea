/*
 * Runs each provider client against one StandInAiServer, started before the class and stopped
 * after it. It checks plain and streamed answers for every type, refusal without a key, failure on
 * a closed port, and ChatRepository.askAll keying results by id. The companion's local() turns a
 * default config into one aimed at the server by swapping only the host, so the clients build
 * their usual request paths. local() reads server.port by default, so it works only after start
 * has run.
 */
package com.example.multiai.data

import com.example.multiai.data.api.ClaudeProvider
import com.example.multiai.data.api.GeminiProvider
import com.example.multiai.data.api.OpenAIProvider
import com.example.multiai.data.settings.ProviderConfig
import com.example.multiai.model.ChatProvider
import com.example.multiai.model.ChatResult
import com.example.multiai.model.StreamChunk
import java.net.ServerSocket
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import stubs.StandInAiServer

class ProvidersTest {
    companion object {
        private lateinit var server: StandInAiServer

        @BeforeClass @JvmStatic
        fun start() { server = StandInAiServer().start() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()

        /** The default config of a type, its host replaced by the stand-in server (paths and trailing "/" kept). */
        fun local(type: String, key: String = "key", port: Int = server.port): ProviderConfig {
            // Custom has no default entry, so newCustom(1) is added to find it; first throws if no
            // config has this type.
            val def = (ProviderConfig.defaults() + ProviderConfig.newCustom(1)).first { it.type == type }
            val base = if (type == "custom") "http://127.0.0.1:$port/compat/v1/" else def.baseUrl.replace(Regex("https://[^/]+"), "http://127.0.0.1:$port")
            // m-<type> reappears in the echoed reply, letting each assertion tell the types apart.
            return def.copy(apiKey = key, baseUrl = base, model = "m-$type")
        }
    }

    @Test
    fun eachTypeAnswersWholeAndStreamed() = runBlocking {
        for (type in listOf("openai", "claude", "gemini", "custom")) {
            val provider = local(type).toChatProvider()!!
            val expected = "[m-$type] 你问的是：一个足够长、会分成几段流式返回的问题"
            val whole = provider.ask("一个足够长、会分成几段流式返回的问题", emptyList()) as ChatResult.Success
            assertEquals(expected, whole.text)
            assertEquals(provider.id, whole.providerId)

            val chunks = provider.askStream("一个足够长、会分成几段流式返回的问题", emptyList()).toList()
            // Every chunk except the last must be a Partial, or the cast throws.
            val partials = chunks.dropLast(1).map { (it as StreamChunk.Partial).text }
            // The server streams 6-character pieces: for openai the 34-character reply comes as 6
            // pieces, so at least three partials are expected.
            assertTrue(type, partials.size >= 3)
            // Each partial is the whole text so far, so it starts with the one before it and is
            // strictly longer.
            partials.zipWithNext().forEach { (a, b) -> assertTrue(b.startsWith(a) && b.length > a.length) }
            assertEquals(expected, partials.last())
            assertEquals(expected, (chunks.last() as StreamChunk.Complete).text)
        }
    }

    @Test
    fun missingKeyAndClosedPortEndAsFailureAndError() = runBlocking {
        // toChatProvider gives no client for a blank key or a disabled config; built by hand, each is refused.
        assertNull(local("openai", key = " ").toChatProvider())
        assertNull(local("claude").copy(enabled = false).toChatProvider())
        val base = "http://127.0.0.1:${server.port}/"
        // Built by hand with an empty key, so no config check stops them. The server answers 401,
        // and each client reports its message as HTTP 401: missing API key.
        for (keyless in listOf<ChatProvider>(
            OpenAIProvider("o", "O", base + "v1", "", "m"), ClaudeProvider("c", "C", base, "", "m"), GeminiProvider("g", "G", base, "", "m")
        )) {
            assertEquals("HTTP 401: missing API key", (keyless.ask("q", emptyList()) as ChatResult.Failure).error)
            // Streaming reports the same failure as one Error chunk and nothing else.
            assertEquals(listOf(StreamChunk.Error("HTTP 401: missing API key")), keyless.askStream("q", emptyList()).toList())
        }

        // Binds a free port and closes it at once, leaving a port where nothing listens, so every
        // connection is refused.
        val closed = ServerSocket(0).use { it.localPort }
        for (type in listOf("openai", "claude", "gemini")) {
            val provider = local(type, port = closed).toChatProvider()!!
            // Only checks that the error names the host, not its exact wording.
            assertTrue((provider.ask("q", emptyList()) as ChatResult.Failure).error.contains("127.0.0.1"))
            assertTrue((provider.askStream("q", emptyList()).toList().single() as StreamChunk.Error).msg.contains("127.0.0.1"))
        }
    }

    @Test
    fun askAllAnswersEveryProviderById() = runBlocking {
        // askAll keys results by provider id; the asserted key set shows these configs' ids equal
        // their type names.
        val results = ChatRepository(listOf(local("claude").toChatProvider()!!, local("gemini").toChatProvider()!!))
            .askAll("你好", emptyList())
        assertEquals(setOf("claude", "gemini"), results.keys)
        assertEquals("[m-gemini] 你问的是：你好", (results["gemini"] as ChatResult.Success).text)
    }
}
