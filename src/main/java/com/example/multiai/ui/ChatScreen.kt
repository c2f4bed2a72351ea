/*
 * Draws the multi-AI chat screen from ChatViewModel's ui state, which is collected as Compose
 * state so that each new value recomposes the screen. In landscape, or when forceCompare is set,
 * the answer cards are laid out side by side under an input at the top; otherwise they form a
 * vertical list with the input at the bottom. Typing, sending, cancelling and toggling compare go
 * straight to the view model. The top bar can also copy the current cards to the clipboard as JSON
 * and, in landscape, navigate to other routes. Both layouts draw each card through AnswerCard,
 * which switches on the card's state.
 */
package com.example.multiai.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.multiai.CardState
import com.example.multiai.CardUi
import com.example.multiai.ChatUiState
import com.example.multiai.ChatViewModel
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    navController: NavController,
    viewModel: ChatViewModel = viewModel(),
    isLandscape: Boolean = false
) {
    // The `by` delegate reads the latest collected value, and that one value is handed to the top
    // bar and to whichever body layout is chosen.
    val state by viewModel.uiState.collectAsState()
    val config = LocalConfiguration.current
    // The caller's flag can only force landscape on: if it is false, the current configuration
    // still decides.
    val isLandscapeEffective = isLandscape ||
            config.orientation == Configuration.ORIENTATION_LANDSCAPE
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { chatTopBarTitle() },
                actions = {
                    chatTopBarActions(isLandscapeEffective, viewModel, navController, context, state)
                }
            )
        }
    ) { padding ->
        if (isLandscapeEffective
            || state.forceCompare
        ) {
            // The side-by-side layout is chosen in portrait too when forceCompare is on, so a
            // portrait phone with compare enabled shows the cards as columns.
            LandscapeChat(
                state = state,
                viewModel = viewModel,
                padding = padding
            )
        } else {
            PortraitChat(
                state = state,
                viewModel = viewModel,
                padding = padding
            )
        }
    }
}

@Composable
private fun PortraitChat(
    state: ChatUiState,
    viewModel: ChatViewModel,
    padding: PaddingValues
) {
    // The Scaffold padding keeps the content clear of the top bar; the second padding adds an 8dp
    // inner margin.
    Column(Modifier.fillMaxSize().padding(padding).padding(8.dp)) {
        // weight(1f) gives the list all the height left once InputRow is measured, which keeps the
        // input pinned below the list.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(state.cards) { card ->
                AnswerCard(card, Modifier.fillMaxWidth())
            }
        }
        InputRow(state, viewModel)
    }
}

@Composable
private fun LandscapeChat(
    state: ChatUiState,
    viewModel: ChatViewModel,
    padding: PaddingValues
) {
    Column(Modifier.fillMaxSize().padding(padding).padding(8.dp)) {
        // 提问输入框固定在横向顶部，占满宽度；下方展示横向并排应答
        InputRow(state, viewModel, singleLine = true)
        // The question caption is shown only when lastQuestion has non-whitespace text, so a fresh
        // screen shows just the input and the hint.
        if (state.lastQuestion.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "问题：${state.lastQuestion}",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Spacer(Modifier.height(6.dp))
        // The layout is picked by card count. With zero cards, a hint fills the space. With one to
        // four, the cards share the width equally, so three cards each get a third of it less the
        // 8dp gaps. With five or more, each card is 280dp wide in a row that scrolls horizontally.
        when {
            state.cards.isEmpty() -> {
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "横屏模式下，多个 AI 的回答将并排显示，方便对照。",
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }
            state.cards.size <= 4 -> {
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each card gets weight(1f) and fillMaxHeight inside the weighted Row, so all
                    // columns are equally wide and as tall as the space left below the input.
                    state.cards.forEach { card ->
                        AnswerCard(
                            card = card,
                            modifier = Modifier.weight(1f).fillMaxHeight()
                        )
                    }
                }
            }
            else -> {
                // Items of a lazy row cannot take a weight, so a fixed width is used here instead.
                LazyRow(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(state.cards) { card ->
                        AnswerCard(
                            card = card,
                            modifier = Modifier
                                .width(280.dp)
                                .fillMaxHeight()
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun InputRow(
    state: ChatUiState,
    viewModel: ChatViewModel,
    singleLine: Boolean = false
) {
    Row(
        Modifier.fillMaxWidth().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The field is disabled while a request is in flight, so the question cannot be edited
        // mid-send; every edit goes to onInputChange.
        OutlinedTextField(
            value = state.input,
            onValueChange = viewModel::onInputChange,
            modifier = Modifier.weight(1f),
            enabled = !state.isSending,
            placeholder = { inputPlaceholder() },
            singleLine = singleLine
        )
        Spacer(Modifier.width(8.dp))
        // While sending, the send button is replaced by a cancel button, so send cannot be
        // triggered again from this row until isSending is false.
        if (state.isSending) {
            OutlinedButton(onClick = viewModel::cancelSending) { cancelLabel() }
        } else {
            Button(onClick = viewModel::send) { sendLabel() }
        }
    }
}

@Composable
fun AnswerCard(card: CardUi, modifier: Modifier = Modifier.fillMaxWidth()) {
    // Its own scrolling needs a bounded height, which a lazy list doesn't give its items: a card
    // is at most one screen high and scrolls beyond.
    Card(
        modifier = modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(
            Modifier
                .padding(12.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text(card.displayName, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(6.dp))
            // A streaming card appends a block cursor to the partial text to show it is still
            // growing, while a finished answer is shown plain and an error uses the error colour.
            when (val s = card.state) {
                is CardState.Loading -> Text("思考中…", color = MaterialTheme.colorScheme.outline)
                is CardState.Streaming -> Text(
                    "${s.text}▌",
                    color = MaterialTheme.colorScheme.onSurface
                )
                is CardState.Answer -> Text(s.text)
                is CardState.Error -> Text(
                    "错误：${s.msg}",
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

// 把当前多 AI 对比导出为 JSON 复制到剪贴板（可粘贴到卡片视图的「导入」）
internal fun exportComparison(context: Context, state: ChatUiState) {
    // Builds one {name, text} object per card, in the same order as the cards on screen.
    val arr = JSONArray()
    for (card in state.cards) {
        // Cards whose providerId is "__hint__" are left out of the export.
        if (card.providerId == "__hint__") continue
        // Every card state maps to a string, so an unfinished or failed card still appears in the
        // export: streaming cards give whatever text has arrived so far, and loading or error
        // cards give a bracketed placeholder.
        val text = when (val s = card.state) {
            is CardState.Answer -> s.text
            is CardState.Streaming -> s.text
            is CardState.Loading -> "（生成中）"
            is CardState.Error -> "（错误：${s.msg}）"
        }
        arr.put(JSONObject().apply {
            put("name", card.displayName)
            put("text", text)
        })
    }
    val payload = JSONObject().apply {
        // A blank question falls back to a fixed default title, so the payload always has a
        // non-empty title.
        put("title", state.lastQuestion.ifBlank { "未命名对比" })
        put("answers", arr)
    }
    // toString(2) pretty-prints the JSON with a two-space indent.
    val json = payload.toString(2)
    val cm =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces whatever is on the primary clip with this JSON as plain text.
    cm.setPrimaryClip(ClipData.newPlainText("多AI对比导出", json))
    Toast.makeText(
        context,
        "已复制到剪贴板，可粘贴到卡片视图的「⬇ 导入」",
        Toast.LENGTH_LONG
    ).show()
}

@Composable
private fun chatTopBarTitle() {
    Text("多 AI 对话")
}

// In landscape AppNavHost hides the bottom bar, so the other tabs are reached from here.
@Composable
private fun chatTopBarActions(
    isLandscape: Boolean,
    viewModel: ChatViewModel,
    navController: NavController,
    context: Context,
    state: ChatUiState
) {
    // The label reflects the current forceCompare value; in portrait, toggling it switches
    // ChatScreen between the list and side-by-side layouts.
    TextButton(onClick = viewModel::toggleCompare) {
        Text(if (state.forceCompare) "对比：开" else "对比：关")
    }
    // The export captures the state value at the time of the last recomposition, so it holds the
    // cards as they are currently drawn.
    TextButton(onClick = { exportComparison(context, state) }) { Text("导出") }
    if (isLandscape) {
        // launchSingleTop stops repeated taps from stacking copies of the same destination on the
        // back stack.
        listOf("卡片" to "web", "历史" to "history", "设置" to "settings").forEach { (label, route) ->
            TextButton(onClick = { navController.navigate(route) { launchSingleTop = true } }) { Text(label) }
        }
    }
}

@Composable
private fun inputPlaceholder() {
    Text("向所有已启用的 AI 提问…")
}

@Composable
private fun sendLabel() {
    Text("发送")
}

@Composable
private fun cancelLabel() {
    Text("取消")
}
