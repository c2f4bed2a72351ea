/*
 * A click handler object. Invoking it deletes one conversation from the database in the given
 * scope, then replaces the list state so the screen redraws without it.
 */
package com.example.multiai.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.multiai.data.db.ChatDatabase
import com.example.multiai.data.db.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Deletes the conversation (its answers go with it by the CASCADE) and reloads the list.
class HistoryDeleteAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val conv: Conversation,
    private val conversations: MutableState<List<Conversation>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            ChatDatabase.getDatabase(context).chatDao().deleteConversation(conv)
            // The list is reloaded only after the delete finishes, so the new list no longer holds
            // that conversation.
            conversations.value = loadConversations(context)
        }
    }
}
