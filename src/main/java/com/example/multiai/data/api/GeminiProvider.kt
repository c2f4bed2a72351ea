/*
 * Sends a chat to Gemini, either whole or streamed. body() turns the history plus the new prompt
 * into GeminiBody turns. text() pulls the answer out of a GeminiResp and serves both the whole
 * answer and each streamed event.
 */
package com.example.multiai.data.api

import com.example.multiai.model.ChatMessage
import com.example.multiai.model.ChatProvider
import com.example.multiai.model.ChatResult
import com.example.multiai.model.StreamChunk
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.encodeToString

/** Gemini generateContent / streamGenerateContent. */
class GeminiProvider(
    override val id: String,
    override val displayName: String,
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String,
) : ChatProvider {
    /**
     * The key travels as a request header rather than in the URL.
     */
    private val headers = mapOf("x-goog-api-key" to apiKey)

    // Gemini names the assistant's turns "model".
    private fun body(prompt: String, history: List<ChatMessage>) = json.encodeToString(
        GeminiBody((history + ChatMessage("user", prompt)).map {
            GeminiBody.Content(
                if (it.role == "assistant") "model" else "user",
                listOf(GeminiBody.Part(it.content))
            )
        })
    )

    /**
     * Only the first candidate is read; missing candidates, content or parts give "", which
     * streamText skips.
     */
    private fun text(resp: GeminiResp) =
        resp.candidates?.firstOrNull()?.content?.parts.orEmpty().joinToString("") { it.text.orEmpty() }

    override suspend fun ask(prompt: String, history: List<ChatMessage>): ChatResult = timedAsk(id) {
        // With base "b/" and model "m" this is "b/v1beta/models/m:generateContent".
        val url = endpoint(baseUrl, "v1beta/models/$model:generateContent")
        text(json.decodeFromString<GeminiResp>(postJson(url, headers, body(prompt, history))))
    }

    /**
     * alt=sse requests server-sent event framing, so sseData can split the response into data:
     * payloads, each a GeminiResp holding the next piece.
     */
    override fun askStream(prompt: String, history: List<ChatMessage>): Flow<StreamChunk> = streamText(
        sseData(endpoint(baseUrl, "v1beta/models/$model:streamGenerateContent?alt=sse"), headers, body(prompt, history))
    ) { data -> text(json.decodeFromString<GeminiResp>(data)) }
}
