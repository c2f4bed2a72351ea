/*
 * Sends one prompt to every usable AI provider at once and shows each provider's streamed reply on
 * its own card, then saves the finished replies to the local database. All screen state lives in
 * one state flow that every method rewrites through update, so the cards, the input text and the
 * sending flag change together. send() builds the cards, runs one coroutine that reads the
 * repository's merged stream, and saves the results once the stream ends. cancelSending() stops
 * that coroutine and settles any cards still waiting.
 */
package com.example.multiai

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.multiai.data.ChatRepository
import com.example.multiai.data.db.Answer
import com.example.multiai.data.db.ChatDatabase
import com.example.multiai.data.db.Conversation
import com.example.multiai.data.settings.ProviderConfig
import com.example.multiai.data.settings.SettingsStore
import com.example.multiai.model.ChatResult
import com.example.multiai.model.StreamChunk

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    private val settings = SettingsStore(app)
    private val db = ChatDatabase.getDatabase(app)

    /**
     * Each change copies the whole state, so a card's state changes only through these copy calls.
     */
    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState

    /**
     * Holds the defaults until settings emit. Collected for the whole life of the view model, since
     * send() reads its value and nothing else subscribes.
     */
    val providerConfigs: StateFlow<List<ProviderConfig>> =
        settings.configs().stateIn(viewModelScope, SharingStarted.Eagerly, ProviderConfig.defaults())

    fun onInputChange(text: String) { _uiState.update { it.copy(input = text) } }
    fun toggleCompare() { _uiState.update { it.copy(forceCompare = !it.forceCompare) } }

    /**
     * Holds the coroutine started by send() so that cancelSending() can stop it; it is null when
     * cancelSending() has cleared it.
     */
    private var sendingJob: Job? = null

    /**
     * Cancelling ends the collect in send() with a cancellation, so persistConversation is never
     * reached and nothing from this round is saved.
     */
    fun cancelSending() {
        sendingJob?.cancel()
        sendingJob = null
        _uiState.update { st ->
            st.copy(
                cards = st.cards.map { card ->
                    when (val s = card.state) {
                        is CardState.Streaming -> card.copy(state = CardState.Answer(s.text, 0))
                        is CardState.Loading -> card.copy(state = CardState.Error("已取消"))
                        else -> card
                    }
                },
                isSending = false
            )
        }
    }

    fun send() {
        val prompt = _uiState.value.input.trim()
        // The isSending check blocks a second round while one is running.
        if (prompt.isEmpty() || _uiState.value.isSending) return
        // Providers whose configuration cannot be turned into a client are skipped
        val providers = providerConfigs.value.mapNotNull { cfg ->
            try { cfg.toChatProvider() } catch (_: Throwable) { null }
        }
        // With no usable provider, a single hint card replaces the cards and the input is cleared;
        // isSending stays false and nothing is saved.
        if (providers.isEmpty()) {
            _uiState.update {
                it.copy(
                    input = "",
                    cards = listOf(CardUi("__hint__", "提示",
                        CardState.Error("请先在「设置」中启用并填写至少一个 AI 的 API Key"))),
                    lastQuestion = prompt
                )
            }
            return
        }

        // Each card is keyed by its provider id, and stream chunks are later matched to cards by
        // that key.
        _uiState.update { st ->
            st.copy(
                input = "",
                cards = providers.map { CardUi(it.id, it.displayName, CardState.Loading) },
                isSending = true,
                lastQuestion = prompt
            )
        }

        sendingJob = viewModelScope.launch {
            val finalResults = mutableMapOf<String, ChatResult>()
            // Each emission is a pair of provider id and chunk. A chunk from provider "a" changes
            // only card "a", so replies from different providers can arrive in any order.
            ChatRepository(providers).askAllStream(prompt, emptyList()).collect { (pid, chunk) ->
                _uiState.update { st ->
                    st.copy(cards = st.cards.map { card ->
                        if (card.providerId != pid) return@map card
                        when (chunk) {
                            is StreamChunk.Partial ->
                                card.copy(state = CardState.Streaming(chunk.text))
                            is StreamChunk.Complete -> {
                                // Only Complete and Error chunks are recorded here, so a provider
                                // that sends only partial chunks is left out of the saved
                                // conversation.
                                finalResults[pid] = ChatResult.Success(pid, chunk.text, chunk.elapsedMs)
                                card.copy(state = CardState.Answer(chunk.text, chunk.elapsedMs))
                            }
                            is StreamChunk.Error -> {
                                finalResults[pid] = ChatResult.Failure(pid, chunk.msg)
                                card.copy(state = CardState.Error(chunk.msg))
                            }
                        }
                    })
                }
            }
            // This runs only after the merged stream has completed for all providers.
            _uiState.update { it.copy(isSending = false) }

            persistConversation(prompt, finalResults)
        }
    }

    private suspend fun persistConversation(prompt: String, results: Map<String, ChatResult>) {
        withContext(Dispatchers.IO) {
            val convId = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            // The conversation title is the first 40 characters of the prompt, and all its answers
            // share the same timestamp.
            db.chatDao().insertConversation(Conversation(convId, prompt.take(40), now))
            results.forEach { (pid, r) ->
                val (ans, err) = when (r) {
                    is ChatResult.Success -> r.text to null
                    is ChatResult.Failure -> null to r.error
                }
                db.chatDao().insertAnswer(Answer(
                    UUID.randomUUID().toString(), convId, pid, prompt, ans, err,
                    (r as? ChatResult.Success)?.elapsedMs ?: 0L, now
                ))
            }
        }
    }
}
