/*
 * Shows an exported comparison as cards. importComparison parses the clipboard JSON into a
 * Comparison, and the screen keeps it in state. cardsHtml renders it into a page, which the
 * WebView reloads on each recomposition. A failed import leaves the current page as it was.
 */
package com.example.multiai.ui

import android.content.ClipboardManager
import android.content.Context
import android.text.TextUtils
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import org.json.JSONException
import org.json.JSONObject

// A comparison as exportComparison writes it: the title and (name, text) per answer.
private class Comparison(val title: String, val answers: List<Pair<String, String>>)

/**
 * The card view: "⬇ 导入" reads an exported comparison from the clipboard and shows it as cards in
 * a WebView. In landscape the cards stand side by side and, without the bottom bar, a back button
 * returns through navController.
 */
@Composable
fun WebViewScreen(navController: NavController, isLandscape: Boolean) {
    val context = LocalContext.current
    /**
     * remember keeps the comparison only while this composition lives; once it is dropped, the
     * screen starts again from the hint.
     */
    var comparison by remember { mutableStateOf<Comparison?>(null) }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row {
            if (isLandscape) {
                TextButton(onClick = { navController.popBackStack() }) { Text("返回") }
            }
            // A null result, after the toast, keeps the comparison shown before.
            Button(onClick = { importComparison(context)?.let { comparison = it } }) { Text("⬇ 导入") }
        }
        // Built on every recomposition; the landscape flag decides the card direction.
        val html = cardsHtml(comparison, isLandscape)
        // factory makes the WebView once; update loads the page again after each recomposition,
        // with no base URL.
        AndroidView(
            factory = { WebView(it) },
            update = { it.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) },
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
    }
}

// An empty clipboard or text that is no export gives a toast and null.
private fun importComparison(context: Context): Comparison? {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the first item of the primary clip is read; no clip or no items gives null text.
    val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
    return try {
        // Throwing JSONException for null text lets the single catch handle an empty clipboard
        // too.
        val obj = JSONObject(text ?: throw JSONException("empty"))
        // A JSON object without an answers array, such as one holding only a title, throws here.
        val arr = obj.getJSONArray("answers")
        // Answers keep the array's order; an entry missing name or text rejects the whole import.
        Comparison(obj.getString("title"), List(arr.length()) {
            val a = arr.getJSONObject(it)
            a.getString("name") to a.getString("text")
        })
    } catch (e: JSONException) {
        Toast.makeText(context, "剪贴板中没有可导入的对比，请先在对话页导出", Toast.LENGTH_LONG).show()
        null
    }
}

/**
 * All user text passes through htmlEncode, so "1 < 2 & 3" appears as "1 &lt; 2 &amp; 3" and adds
 * no markup.
 */
private fun cardsHtml(comparison: Comparison?, isLandscape: Boolean): String {
    val body = if (comparison == null) {
        "<p class=\"hint\">在对话页导出对比后，点「⬇ 导入」在此查看卡片。</p>"
    } else {
        "<h3>${TextUtils.htmlEncode(comparison.title)}</h3><div class=\"cards\">" +
            comparison.answers.joinToString("") { (name, text) ->
                "<div class=\"card\"><b>${TextUtils.htmlEncode(name)}</b><p>${TextUtils.htmlEncode(text)}</p></div>"
            } + "</div>"
    }
    // Cards share the width side by side in landscape and stack in portrait; flex:1 gives each
    // card an equal share, and pre-wrap keeps the answers' line breaks.
    val direction = if (isLandscape) "row" else "column"
    return "<html><head><meta charset=\"utf-8\"><style>" +
        "body{font-family:sans-serif;margin:8px}.hint{color:#667}" +
        ".cards{display:flex;flex-direction:$direction;gap:8px}" +
        ".card{flex:1;border:1px solid #ccd;border-radius:12px;padding:8px}" +
        ".card p{white-space:pre-wrap}</style></head><body>$body</body></html>"
}
