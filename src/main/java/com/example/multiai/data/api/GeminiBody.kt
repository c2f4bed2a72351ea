/*
 * Serializable Gemini request: a list of turns, each a role with its text parts.
 */
package com.example.multiai.data.api

import kotlinx.serialization.Serializable

/**
 * Gemini generateContent request. Content is also the shape of a candidate's answer in GeminiResp.
 */
@Serializable
data class GeminiBody(
    val contents: List<Content>
) {
    @Serializable
    data class Content(
        val role: String? = null,  // "user" or "model"
        val parts: List<Part> = emptyList()
    )

    /**
     * One text piece; a part without text decodes to null.
     */
    @Serializable
    data class Part(
        val text: String? = null
    )
}
