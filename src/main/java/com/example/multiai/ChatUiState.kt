/*
 * Holds the chat screen's state: typed input, per-model cards, and sending flag.
 */
package com.example.multiai

data class ChatUiState(
    val input: String = "",
    val cards: List<CardUi> = emptyList(),
    val isSending: Boolean = false,
    val lastQuestion: String = "",
    val forceCompare: Boolean = false  // 强制对比
)
