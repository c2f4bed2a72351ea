/*
 * Serializable chat turn pairing a role string with its message text.
 */
package com.example.multiai.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val role: String,
    val content: String,
)
