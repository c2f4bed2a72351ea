package com.example.multiai.data.api

import com.example.multiai.model.ChatMessage
import kotlinx.serialization.Serializable

/**
 * OpenAI 요청 DTO
 */
@Serializable
data class OpenAIBody(
    val model: String,
    val messages: List<ChatMessage>,
    val stream: Boolean = false
)
