/*
 * Returns a composable lambda for a card's ColumnScope instead of drawing directly, so
 * HistoryItemContent can pass it as a Card's content. It reads only the given Conversation for
 * display and passes the coroutine scope, context and the shared conversations list state on to
 * the delete handler, which is not called here.
 */
package com.example.multiai.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.multiai.data.db.Conversation
import kotlinx.coroutines.CoroutineScope
import java.util.Date

// Card body for one conversation: title and creation date on the left, action button on the right.
internal fun historyCardContent(
    conv: Conversation,
    scope: CoroutineScope,
    context: Context,
    conversations: MutableState<List<Conversation>>
): @Composable ColumnScope.() -> Unit = {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets this column take whatever width the button leaves, keeping the button in
        // the row.
        Column(modifier = Modifier.weight(1.0f)) {
            Text(text = conv.title, style = MaterialTheme.typography.titleSmall)
            Spacer(modifier = Modifier.height(4.dp))
            // Date(Long) reads createdAt as milliseconds since the epoch before fmt formats it.
            Text(text = fmt.format(Date(conv.createdAt)), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
        // A handler is built for each card, so each button acts on its own conversation.
        TextButton(onClick = HistoryDeleteAction(scope, context, conv, conversations)) {
            Text("Delete")
        }
    }
}
