/*
 * Talks to OpenAI-style Chat Completions in two ways. ask goes through a Retrofit interface with a
 * suspend call. askStream posts the same body by hand through sseData, so it can read the event
 * stream line by line.
 */
package com.example.multiai.data.api

import com.example.multiai.model.ChatMessage
import com.example.multiai.model.ChatProvider
import com.example.multiai.model.ChatResult
import com.example.multiai.model.StreamChunk
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.encodeToString
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * OpenAI-compatible Chat Completions, for the "openai" and "custom" types. A base URL that Retrofit
 * can't take throws here, so the caller skips this provider.
 */
class OpenAIProvider(
    override val id: String,
    override val displayName: String,
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String,
) : ChatProvider {
    /**
     * endpoint(baseUrl, "") always ends in "/", which Retrofit requires of a base URL. The shared
     * client and json keep timeouts and decoding the same as in the other providers.
     */
    private val api: OpenAIApi = Retrofit.Builder()
        .baseUrl(endpoint(baseUrl, ""))
        .client(http)
        .addConverterFactory(json.asConverterFactory(jsonType))
        .build()
        .create(OpenAIApi::class.java)

    private fun body(prompt: String, history: List<ChatMessage>, stream: Boolean) =
        OpenAIBody(model, history + ChatMessage("user", prompt), stream)

    override suspend fun ask(prompt: String, history: List<ChatMessage>): ChatResult = timedAsk(id) {
        // A non-2xx answer surfaces as Retrofit's HttpException, which timedAsk turns into
        // httpError's text through readable.
        api.chat("Bearer $apiKey", body(prompt, history, false))
            .choices.firstOrNull()?.message?.content.orEmpty()
    }

    /**
     * [DONE] is checked before decoding because it isn't JSON; decoding it would end the stream in
     * Error instead of Complete.
     */
    override fun askStream(prompt: String, history: List<ChatMessage>): Flow<StreamChunk> = streamText(
        sseData(
            endpoint(baseUrl, "chat/completions"),
            mapOf("Authorization" to "Bearer $apiKey"),
            json.encodeToString(body(prompt, history, true))
        )
    ) { data ->
        // The stream ends with the payload [DONE].
        if (data == "[DONE]") null
        else json.decodeFromString<OpenAIResp>(data).choices.firstOrNull()?.delta?.content
    }
}
