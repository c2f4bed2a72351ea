/*
 * Sends one prompt and history to every provider at once. It either waits for all full answers,
 * keyed by provider id, or merges each provider's streamed chunks into one flow tagged with that
 * id.
 */
package com.example.multiai.data

import com.example.multiai.model.ChatMessage
import com.example.multiai.model.ChatProvider
import com.example.multiai.model.ChatResult
import com.example.multiai.model.StreamChunk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 多渠道调度仓库。
 *
 * 支持两种调度方式:
 * 1. [askAll] — 非流式,用 async/awaitAll 并发
 * 2. [askAllStream] — 流式,用 channelFlow 多协程并发
 */
class ChatRepository(
    private val providers: List<ChatProvider>,
) {
    /** 非流式并发调度。*/
    suspend fun askAll(
        prompt: String,
        history: List<ChatMessage>,
    ): Map<String, ChatResult> = withContext(Dispatchers.IO) {
        // coroutineScope makes awaitAll wait for every provider; if one ask throws, the others are
        // cancelled and the exception propagates to the caller.
        coroutineScope {
            // toMap keeps the later result when two providers share an id.
            providers.map { provider ->
                async { provider.id to provider.ask(prompt, history) }
            }.awaitAll().toMap()
        }
    }

    /**
     * 流式并发调度。
     *
     * ChannelFlow 内 N 个协程并发,每个把自己渠道的 [StreamChunk] 以 (providerId, chunk)
     * 送入同一 channel,下游按 providerId 区分渠道。
     */
    fun askAllStream(
        prompt: String,
        history: List<ChatMessage>,
    ): Flow<Pair<String, StreamChunk>> = channelFlow {
        // channelFlow completes only after every launched child finishes, so the flow ends once
        // all providers are done.
        providers.forEach { provider ->
            launch {
                // A failing provider ends with an Error chunk under its own id, while the other
                // providers keep streaming.
                try {
                    // Chunks from different providers interleave in arrival order, and only the id
                    // tag tells them apart.
                    provider.askStream(prompt, history).collect { chunk ->
                        send(provider.id to chunk)
                    }
                } catch (e: Exception) {
                    // 兜底 Error 回调
                    send(provider.id to StreamChunk.Error(e.message ?: "流式请求异常"))
                }
            }
        }
    }
}
