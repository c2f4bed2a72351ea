/*
 * Outcome of one provider request, tagged by provider id: either text with elapsed milliseconds,
 * or an error message.
 */
package com.example.multiai.model

sealed interface ChatResult {
    val providerId: String

    data class Success(
        override val providerId: String,
        val text: String,
        val elapsedMs: Long,
    ) : ChatResult

    data class Failure(
        override val providerId: String,
        val error: String,
    ) : ChatResult
}
