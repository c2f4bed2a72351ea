/*
 * Decoding shape for Chat Completions answers and stream chunks; every field has a default, so a
 * chunk missing any of them still decodes.
 */
package com.example.multiai.data.api

import kotlinx.serialization.Serializable

/**
 * A chat completion, or one chunk of a streamed one: only the fields the provider reads.
 */
@Serializable
data class OpenAIResp(
    val choices: List<Choice> = emptyList()
) {
    /** message in a whole answer, delta in a streamed chunk. */
    @Serializable
    data class Choice(
        val message: Text? = null,
        val delta: Text? = null
    )

    /**
     * content is null in chunks that carry no text, and streamText skips those.
     */
    @Serializable
    data class Text(
        val content: String? = null
    )
}
