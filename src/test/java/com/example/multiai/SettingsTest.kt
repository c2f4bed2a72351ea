/*
 * Tests the settings screen and SettingsStore together. Saving writes the provider list that the
 * next send uses, and the theme choice is stored as a mode string. The reset button restores a
 * provider's default base URL and model while keeping its key. Stored values are read straight
 * from SettingsStore.
 */
package com.example.multiai

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.multiai.data.settings.SettingsStore
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule(order = 0)
    val rule = createEmptyComposeRule()

    @get:Rule(order = 1)
    val app = AppRule()

    /**
     * Reads the saved list once and picks the first config of that type; first throws if none
     * matches.
     */
    private fun stored(type: String) = io { SettingsStore(context).configs().first() }.first { it.type == type }

    @Test
    fun saveStoresTheListAndTheNextSendUsesIt() {
        // The trailing slash is stored as typed; endpoint drops it when building URLs.
        rule.saveProviders(GEMINI to "http://127.0.0.1:${server.port}/")
        assertEquals("key-2", stored("gemini").apiKey)
        assertEquals("http://127.0.0.1:${server.port}/", stored("gemini").baseUrl)
        rule.ask("今天星期几")
        // The answer comes from the newly saved local URL.
        rule.waitForText("[gemini-1.5-flash] 你问的是：今天星期几")
    }

    @Test
    fun themeChoiceIsStored() {
        rule.onNodeWithText("设置").performClick()
        // With no stored mode, the row shows the follow-system choice.
        rule.onNodeWithText("主题： 跟随系统").performClick()
        rule.onNodeWithText("深色").performClick()
        rule.waitForText("主题： 深色")
        // The dark choice is stored as "DARK".
        assertEquals("DARK", io { SettingsStore(context).themeMode().first() })
    }

    @Test
    fun resetBringsBackTheDefaultsAndKeepsTheKeyAndTheCustomSlotIsListed() {
        rule.onNodeWithText("设置").performClick()
        // The unsaved list already includes the first custom slot.
        rule.onNodeWithText("自定义 1").assertExists()
        rule.onNodeWithText("协议：OpenAI 兼容（Chat Completions）").assertExists()
        // Three rows offer a reset button.
        rule.onAllNodesWithText("恢复默认 Base URL / 模型").assertCountEquals(3)

        rule.onAllNodesWithText("API Key")[CLAUDE].performTextInput("sk-claude")
        rule.onAllNodesWithText("Base URL")[CLAUDE].performTextReplacement("http://example.invalid")
        rule.onAllNodesWithText("模型")[CLAUDE].performTextReplacement("other-model")
        // Reset after the edits returns the base URL and model to their defaults, while the typed
        // key stays.
        rule.onAllNodesWithText("恢复默认 Base URL / 模型")[CLAUDE].performClick()
        rule.onNodeWithText("保存").performClick()
        rule.waitForText("已保存")
        assertEquals(
            listOf("sk-claude", "https://api.anthropic.com/", "claude-3-5-sonnet-20240620"),
            stored("claude").let { listOf(it.apiKey, it.baseUrl, it.model) }
        )
    }
}
