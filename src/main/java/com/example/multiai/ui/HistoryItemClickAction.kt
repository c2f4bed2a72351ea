/*
 * A click handler that stores the clicked conversation in the shared selected state.
 */
package com.example.multiai.ui

import androidx.compose.runtime.MutableState
import com.example.multiai.data.db.Conversation

// Selects the clicked conversation, so the history screen shows its answers.
class HistoryItemClickAction(
    private val conv: Conversation,
    private val selected: MutableState<Conversation?>
) : () -> Unit {
    override fun invoke() {
        selected.value = conv
    }
}
