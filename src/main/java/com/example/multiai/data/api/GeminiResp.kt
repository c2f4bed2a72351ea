/*
 * Serializable reply shape: optional candidates, each with optional GeminiBody.Content; absent
 * fields default to null.
 */
package com.example.multiai.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GeminiResp(
    val candidates: List<Candidate>? = null
) {
    @Serializable
    data class Candidate(
        val content: GeminiBody.Content? = null
    )
}
