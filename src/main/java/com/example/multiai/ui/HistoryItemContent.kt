package com.example.multiai.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.multiai.data.db.Conversation
import kotlinx.coroutines.CoroutineScope

// Renders the conversation at the given index as a clickable card.
fun historyItemContent(
    items: List<Any?>,
    selected: MutableState<Conversation?>,
    scope: CoroutineScope,
    context: Context,
    conversations: MutableState<List<Conversation>>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val conv = items[index] as Conversation
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = HistoryItemClickAction(conv, selected)), content = historyCardContent(conv, scope, context, conversations))
}
