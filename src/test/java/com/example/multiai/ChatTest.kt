/*
 * End-to-end tests of the chat screen against local servers. Answers stream in per provider, and a
 * provider that can't connect shows its own error while the others finish. The conversation and
 * every answer are saved, and cancelling stops a send without saving. The compare toggle and
 * export show or copy the same answers.
 */
package com.example.multiai

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule(order = 0)
    val rule = createEmptyComposeRule()

    @get:Rule(order = 1)
    val app = AppRule()

    @Test
    fun everyProviderStreamsItsAnswerAFailingOneEndsInItsOwnErrorAndAllAreSaved() {
        // Binds a free port and closes it at once, so a later connection to it is refused.
        val closed = ServerSocket(0).use { it.localPort }
        rule.saveProviders(OPENAI to "$local/v1", CLAUDE to local, GEMINI to "http://127.0.0.1:$closed")
        rule.ask("请比较三种语言的优缺点")
        // ▌ is shown while some answer is still streaming.
        rule.waitForText("▌", substring = true)
        rule.waitForText("[gpt-4o] 你问的是：请比较三种语言的优缺点")
        rule.waitForText("[claude-3-5-sonnet-20240620] 你问的是：请比较三种语言的优缺点")
        // The failed provider shows its exception message after the error prefix, while the other
        // two still succeed.
        rule.waitForText("错误：Failed to connect", substring = true)
        // The input is enabled again once every provider has finished or failed.
        rule.onNode(hasSetTextAction()).assertIsEnabled()

        // Saving happens after the answers end, so the test waits for the conversation row.
        rule.waitUntil(5_000) { io { dao.allConversations() }.isNotEmpty() }
        val conv = io { dao.allConversations() }.single()
        assertEquals("请比较三种语言的优缺点", conv.title)
        val answers = io { dao.answersForConversation(conv.id) }.associateBy { it.providerId }
        assertEquals(setOf("openai", "claude", "gemini"), answers.keys)
        assertEquals("[gpt-4o] 你问的是：请比较三种语言的优缺点", answers["openai"]!!.text)
        // A failed answer is stored with no text and with its error message.
        assertTrue(answers["gemini"]!!.text == null && answers["gemini"]!!.error!!.startsWith("Failed to connect"))
    }

    @Test
    fun blankInputDoesNothingAndNoUsableProviderGivesTheHint() {
        // A blank question sends nothing, so no hint appears.
        rule.ask("   ")
        rule.onNodeWithText("提示").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("你好")
        // With no usable provider, sending shows the settings hint as an error and leaves the send
        // button in place.
        rule.onNodeWithText("发送").performClick()
        rule.onNodeWithText("错误：请先在「设置」中启用并填写至少一个 AI 的 API Key").assertExists()
        rule.onNodeWithText("发送").assertExists()
    }

    @Test
    fun cancelKeepsTheStreamedTextAndSavesNothing() {
        val closedButSlow = ServerSocket(0)  // accepts no answer: Claude keeps waiting for its first chunk
        // OpenAI answers normally while Claude waits on a connection that never replies.
        rule.saveProviders(OPENAI to "$local/v1", CLAUDE to "http://127.0.0.1:${closedButSlow.localPort}")
        // The question is long, so the echoed answer is still streaming when cancel is clicked.
        val question = "一个很长的问题，".repeat(20)
        rule.ask(question)
        rule.waitForText("[gpt-4o] 你问的是：一个", substring = true)
        rule.onNodeWithText("▌", substring = true).assertExists()
        // Claude has no text yet, so it still shows its thinking state.
        rule.onNodeWithText("思考中…").assertExists()
        rule.onNodeWithText("取消").performClick()
        // Cancelling ends the waiting answer with the cancelled error.
        rule.waitForText("错误：已取消")
        rule.onNode(hasSetTextAction()).assertIsEnabled()
        // Longer than the whole stream would take: a send still running would finish and save.
        val streamEnded = System.currentTimeMillis() + 3_000
        rule.waitUntil(5_000) { System.currentTimeMillis() > streamEnded }
        rule.onNodeWithText("▌", substring = true).assertDoesNotExist()
        rule.onNodeWithText("[gpt-4o] 你问的是：一个", substring = true).assertExists()
        // The full answer never appears, so the stream stopped rather than finishing in the
        // background.
        rule.onNodeWithText("[gpt-4o] 你问的是：$question").assertDoesNotExist()
        // A cancelled send stores no conversation.
        assertTrue(io { dao.allConversations() }.isEmpty())
        closedButSlow.close()
    }

    @Test
    fun compareToggleShowsTheQuestionAboveTheCards() {
        rule.askTwo("天空为什么是蓝的")
        // Comparison mode starts off, so the question heading stays hidden until it is toggled.
        rule.onNodeWithText("问题：天空为什么是蓝的").assertDoesNotExist()
        rule.onNodeWithText("对比：关").performClick()
        rule.onNodeWithText("问题：天空为什么是蓝的").assertExists()
        rule.onNodeWithText("对比：开").assertExists()
    }

    @Test
    fun exportPutsTheComparisonOnTheClipboard() {
        rule.askTwo("一加一")
        rule.onNodeWithText("导出").performClick()
        // Export writes a JSON object with the title and the answers in provider order, each with
        // a name and a text.
        val clip = clipboard.primaryClip!!.getItemAt(0).text.toString()
        val json = JSONObject(clip)
        assertEquals("一加一", json.getString("title"))
        val answers = json.getJSONArray("answers")
        assertEquals(2, answers.length())
        assertEquals("OpenAI", answers.getJSONObject(0).getString("name"))
        assertEquals("[gpt-4o] 你问的是：一加一", answers.getJSONObject(0).getString("text"))
        assertEquals("[claude-3-5-sonnet-20240620] 你问的是：一加一", answers.getJSONObject(1).getString("text"))
        assertEquals("已复制到剪贴板，可粘贴到卡片视图的「⬇ 导入」", ShadowToast.getTextOfLatestToast())
    }
}
