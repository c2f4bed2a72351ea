/*
 * Pieces of a streamed reply: partial text, completed text with elapsed time, or an error.
 */
package com.example.multiai.model

sealed interface StreamChunk {
    data class Partial(val text: String) : StreamChunk
    data class Complete(val text: String, val elapsedMs: Long) : StreamChunk
    data class Error(val msg: String) : StreamChunk
}
