/*
 * Sends a chat to Anthropic's Messages endpoint in one of two ways. One request returns a whole
 * answer whose text blocks are joined into a ChatResult; the other opens a server-sent event
 * stream whose text deltas streamText adds up. Both share body(), which appends the new prompt to
 * the history, and the headers fixed at construction, while ProviderHttp does the HTTP, timing and
 * error text.
 */
package com.example.multiai.data.api

import com.example.multiai.model.ChatMessage
import com.example.multiai.model.ChatProvider
import com.example.multiai.model.ChatResult
import com.example.multiai.model.StreamChunk
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/** Anthropic Messages API. */
class ClaudeProvider(
    override val id: String,
    override val displayName: String,
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String,
) : ChatProvider {
    /**
     * The shared json leaves default values out, so stream = false is omitted from the encoded
     * body and only streaming requests send stream: true.
     */
    @Serializable
    private data class Body(
        val model: String,
        @SerialName("max_tokens") val maxTokens: Int,
        val messages: List<ChatMessage>,
        val stream: Boolean = false,
    )

    /** A whole answer (content), or one stream event (type, delta, error). */
    @Serializable
    private data class Resp(
        val type: String? = null,
        val content: List<Text> = emptyList(),
        val delta: Text? = null,
        val error: Text? = null,
    )

    @Serializable
    private data class Text(val text: String? = null, val message: String? = null)

    /**
     * Built once per provider; a base URL with or without a trailing slash gives the same
     * endpoint.
     */
    private val url = endpoint(baseUrl, "v1/messages")
    private val headers = mapOf("x-api-key" to apiKey, "anthropic-version" to "2023-06-01")

    // The API knows only the roles user and assistant.
    private fun body(prompt: String, history: List<ChatMessage>, stream: Boolean) = json.encodeToString(
        Body(
            model, 4096,
            (history + ChatMessage("user", prompt)).map {
                ChatMessage(if (it.role == "assistant") "assistant" else "user", it.content)
            },
            stream
        )
    )

    override suspend fun ask(prompt: String, history: List<ChatMessage>): ChatResult = timedAsk(id) {
        // Blocks without text add nothing, so an answer with empty content becomes a Success with
        // empty text.
        json.decodeFromString<Resp>(postJson(url, headers, body(prompt, history, false)))
            .content.joinToString("") { it.text.orEmpty() }
    }

    override fun askStream(prompt: String, history: List<ChatMessage>): Flow<StreamChunk> =
        streamText(sseData(url, headers, body(prompt, history, true))) { data ->
            val event = json.decodeFromString<Resp>(data)
            // Only content_block_delta carries new text. The thrown IOException reaches
            // streamText's catch and ends the stream in an Error chunk. Every other event type
            // gives null and adds nothing.
            when (event.type) {
                "content_block_delta" -> event.delta?.text
                "error" -> throw IOException(event.error?.message ?: data)
                else -> null
            }
        }
}
