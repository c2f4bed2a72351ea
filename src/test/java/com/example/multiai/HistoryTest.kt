/*
 * Tests the history tab. Two saved conversations are listed newest first with their titles and
 * formatted times. Opening one shows its stored answers, including a failed one, and deleting
 * removes the conversation and its answers from the database.
 */
package com.example.multiai

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.multiai.ui.fmt
import java.net.ServerSocket
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HistoryTest {
    @get:Rule(order = 0)
    val rule = createEmptyComposeRule()

    @get:Rule(order = 1)
    val app = AppRule()

    @Test
    fun listsConversationsNewestFirstShowsTheirAnswersAndDeletes() {
        // A freed port, so Gemini fails and its error is saved as well.
        val closed = ServerSocket(0).use { it.localPort }
        rule.saveProviders(OPENAI to "$local/v1", GEMINI to "http://127.0.0.1:$closed")
        for ((n, question) in listOf("第一个问题", "第二个问题").withIndex()) {
            rule.ask(question)
            rule.waitForText("[gpt-4o] 你问的是：$question")
            // Waiting for each save keeps the two creation times in order.
            rule.waitUntil(5_000) { io { dao.allConversations() }.size == n + 1 }
        }
        // The DAO lists the newest first, so the later question comes first.
        val (second, first) = io { dao.allConversations() }

        rule.onNodeWithText("历史").performClick()
        // Each card is clickable and merges its title and time into one node's texts.
        val cards = rule.onAllNodes(hasClickAction() and hasText("个问题", substring = true)).fetchSemanticsNodes()
        assertEquals(
            listOf(listOf("第二个问题", fmt.format(Date(second.createdAt))), listOf("第一个问题", fmt.format(Date(first.createdAt)))),
            cards.map { card -> card.config[SemanticsProperties.Text].map { it.text } }
        )

        // The unmerged tree reaches the title text inside the card.
        rule.onNodeWithText("第一个问题", useUnmergedTree = true).performClick()
        rule.waitForText("[gpt-4o] 你问的是：第一个问题")
        rule.onNodeWithText("错误：Failed to connect", substring = true).assertExists()
        // Back to the list before deleting.
        rule.onNodeWithText("返回").performClick()

        // Index 1 is the Delete of the second card, the older conversation.
        rule.onAllNodesWithText("Delete")[1].performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("第一个问题").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("第二个问题", substring = true).assertExists()
        assertEquals(listOf(second), io { dao.allConversations() })
        // Its answers were removed along with it.
        assertTrue(io { dao.answersForConversation(first.id) }.isEmpty())
    }
}
