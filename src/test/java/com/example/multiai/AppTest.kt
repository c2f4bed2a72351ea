/*
 * Robolectric UI tests of the app shell. The launcher opens MainActivity on the chat screen, and
 * each tab shows its screen. In landscape the bottom bar disappears while the tabs stay reachable
 * from the top bar.
 */
package com.example.multiai

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * The lower order is the outer rule, so the compose rule wraps AppRule.
     */
    @get:Rule(order = 0)
    val rule = createEmptyComposeRule()

    @get:Rule(order = 1)
    val app = AppRule()

    @Test
    fun launcherStartsChatAndEachTabOpensItsScreen() {
        // onActivity runs on the main thread with the live activity.
        app.scenario.onActivity { assertEquals(MainActivity::class.java, it.javaClass) }
        rule.onNodeWithText("多 AI 对话").assertIsDisplayed()
        rule.onNodeWithText("卡片").performClick()
        rule.onNodeWithText("⬇ 导入").assertIsDisplayed()
        rule.onNodeWithText("历史").performClick()
        rule.onNodeWithText("历史记录").assertIsDisplayed()
        rule.onNodeWithText("设置").performClick()
        // While no mode is stored, the theme row shows the follow-system choice.
        rule.onNodeWithText("主题： 跟随系统").assertIsDisplayed()
        rule.onNodeWithText("对话").performClick()
        rule.onNodeWithText("发送").assertIsDisplayed()
    }

    @Test
    fun landscapeHidesTheBottomBarAndOffersTheTabsInTheTopBar() {
        // New qualifiers take effect only once the activity is recreated.
        RuntimeEnvironment.setQualifiers("+land")
        app.scenario.recreate()
        // The chat tab label appears only in the bottom bar, so its absence shows the bar is gone.
        rule.onNodeWithText("对话").assertDoesNotExist()
        rule.onNodeWithText("历史").performClick()
        rule.onNodeWithText("历史记录").assertIsDisplayed()
    }
}
