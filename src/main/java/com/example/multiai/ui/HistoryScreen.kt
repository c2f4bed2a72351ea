/*
 * Shows saved chat history from the local database in one of two modes, chosen by whether a
 * conversation is held in selected: the conversation list or that conversation's saved answers.
 * The conversation list is fetched once when the screen first composes and kept in remembered
 * state. Answers are queried again each time a different conversation is selected, and clearing
 * the selection shows the kept list without another query.
 */
package com.example.multiai.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.multiai.CardState
import com.example.multiai.CardUi
import com.example.multiai.data.db.Answer
import com.example.multiai.data.db.ChatDatabase
import com.example.multiai.data.db.Conversation

import java.text.SimpleDateFormat
import java.util.Locale

// Format of Conversation.createdAt in the history list.
internal val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

/**
 * Suspends on the DAO query, so it must be called from a coroutine such as the LaunchedEffect
 * below.
 */
suspend fun loadConversations(context: Context): List<Conversation> {
    val dao = ChatDatabase.getDatabase(context).chatDao()
    return dao.allConversations()
}

/**
 * The saved conversations; with one selected, its saved answers. Back leaves the answers first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(context: Context, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val conversations = remember { mutableStateOf(emptyList<Conversation>()) }
    val selected = remember { mutableStateOf<Conversation?>(null) }
    // The Unit key runs this only on first composition, so returning from the answers view shows
    // the list already held rather than a fresh query.
    LaunchedEffect(Unit) { conversations.value = loadConversations(context) }
    // Read once per recomposition so the title, the back button and the body all act on the same
    // selection.
    val current = selected.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(current?.title ?: "历史记录") },
                navigationIcon = {
                    TextButton(onClick = { if (current != null) selected.value = null else onBack() }) { Text("返回") }
                }
            )
        }
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding).padding(12.dp)
        // Both modes share this modifier and spacing, so switching views keeps the same layout.
        val spacing = Arrangement.spacedBy(8.dp)
        if (current == null) {
            val items = conversations.value
            LazyColumn(modifier = modifier, verticalArrangement = spacing) {
                items(
                    items.size,
                    key = HistoryItemKey({ (it as Conversation).id }, items),
                    contentType = HistoryItemContentType(HistoryItemDefaultContentType, items),
                    itemContent = historyItemContent(items, selected, scope, context, conversations)
                )
            }
        } else {
            // Keyed on current, so the query restarts when another conversation is chosen, and the
            // list stays empty until it returns.
            val answers by produceState(emptyList<Answer>(), current) {
                value = ChatDatabase.getDatabase(context).chatDao().answersForConversation(current.id)
            }
            LazyColumn(modifier = modifier, verticalArrangement = spacing) {
                items(answers, key = { it.id }) { a ->
                    val state = if (a.text != null) CardState.Answer(a.text, a.elapsedMs) else CardState.Error(a.error.orEmpty())
                    AnswerCard(CardUi(a.providerId, a.providerId, state), Modifier.fillMaxWidth())
                }
            }
        }
    }
}
