/*
 * Tests the card screen through the real chat flow. A comparison exported on the chat page and
 * imported from the clipboard must appear as escaped HTML in the WebView, and unusable clipboard
 * contents must only raise a toast. The page is read back from Robolectric's WebView shadow.
 */
package com.example.multiai

import android.content.ClipData
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class CardViewTest {
    @get:Rule(order = 0)
    val rule = createEmptyComposeRule()

    @get:Rule(order = 1)
    val app = AppRule()

    /**
     * Depth-first search of the view tree for the first WebView.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /**
     * waitForIdle lets the AndroidView update run first; the shadow records the data of the last
     * loadDataWithBaseURL call.
     */
    private fun html(): String {
        var html = ""
        rule.waitForIdle()
        app.scenario.onActivity { html = shadowOf(findWebView(it.window.decorView)).lastLoadDataWithBaseURL.data }
        return html
    }

    @Test
    fun importShowsTheExportedComparisonAsCards() {
        // The question contains < and &, so the check covers HTML escaping of the title and the
        // answers.
        rule.askTwo("1 < 2 & 3")
        rule.onNodeWithText("导出").performClick()
        rule.onNodeWithText("卡片").performClick()
        rule.onNodeWithText("⬇ 导入").performClick()
        val html = html()
        for (part in listOf("<h3>1 &lt; 2 &amp; 3</h3>", ">OpenAI<", ">Claude<", "[gpt-4o] 你问的是：1 &lt; 2 &amp; 3", "[claude-3-5-sonnet-20240620] 你问的是：1 &lt; 2 &amp; 3")) {
            assertTrue(part, html.contains(part))
        }
    }

    @Test
    fun anEmptyOrForeignClipboardGivesAMessageAndChangesNothing() {
        rule.onNodeWithText("卡片").performClick()
        val before = html()
        // null clears the clipboard; the second clip is JSON with a title but no answers array.
        for (clip in listOf(null, "{\"title\": \"no answers\"}")) {
            if (clip == null) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(ClipData.newPlainText("x", clip))
            // Reset so that the toast checked is the one from this click.
            ShadowToast.reset()
            rule.onNodeWithText("⬇ 导入").performClick()
            assertEquals("剪贴板中没有可导入的对比，请先在对话页导出", ShadowToast.getTextOfLatestToast())
            // The page must still be the hint page from before.
            assertEquals(before, html())
        }
    }
}
