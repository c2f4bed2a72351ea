/*
 * Contract for a chat backend that answers a prompt plus earlier history, either as one result or
 * as a stream of chunks.
 */
package com.example.multiai.model

import kotlinx.coroutines.flow.Flow

interface ChatProvider {
    val id: String
    val displayName: String

    suspend fun ask(prompt: String, history: List<ChatMessage>): ChatResult
    fun askStream(prompt: String, history: List<ChatMessage>): Flow<StreamChunk>
}
