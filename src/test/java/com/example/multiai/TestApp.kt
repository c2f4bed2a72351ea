/*
 * Starts the app as a launcher would and drives its Compose screens for tests. AppRule resets the
 * process-wide settings and database before each launch. The ComposeTestRule extensions type into
 * the settings screen, send a question and wait for replies. The server is created lazily on first
 * read of server or local, then shared by every test in the process. askTwo runs saveProviders
 * before ask, so keys and Base URLs are saved before the question goes out.
 */
package com.example.multiai

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.multiai.data.db.ChatDatabase
import com.example.multiai.data.settings.ProviderConfig
import com.example.multiai.data.settings.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.rules.ExternalResource
import stubs.StandInAiServer

// Test helpers: the app as a user starts it, the stand-in server, and steps through the screens.

/** One stand-in AI server for the whole test run. */
val server by lazy { StandInAiServer().start() }

val local get() = "http://127.0.0.1:${server.port}"

val context: Context get() = ApplicationProvider.getApplicationContext()

val clipboard: ClipboardManager get() = context.getSystemService(ClipboardManager::class.java)!!

val dao get() = ChatDatabase.getDatabase(context).chatDao()

/**
 * Resets the settings and the database, which live as long as the process, then starts the app
 * from its launcher activity as a launcher does: the manifest's launcher, started by its component.
 * Closes it after the test.
 */
class AppRule : ExternalResource() {
    // Assigned in before; reading it earlier throws UninitializedPropertyAccessException.
    lateinit var scenario: ActivityScenario<MainActivity>

    override fun before() {
        // Blocks until the writes finish on Dispatchers.IO, so the activity launched below reads
        // the reset settings and empty tables, not what an earlier test left.
        io {
            // The three defaults plus one custom config give the four list positions that OPENAI,
            // CLAUDE and GEMINI index into.
            SettingsStore(context).save(ProviderConfig.defaults() + ProviderConfig.newCustom(1))
            SettingsStore(context).setThemeMode("SYSTEM")
            ChatDatabase.getDatabase(context).clearAllTables()
        }
        // The activity comes from resolving the launcher intent, so whatever the manifest marks as
        // launcher is started; if nothing resolves, the !! throws here.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        scenario = ActivityScenario.launch(Intent.makeMainActivity(ComponentName(info.packageName, info.name)))
    }

    override fun after() = scenario.close()
}

/**
 * Runs block on Dispatchers.IO and blocks the calling thread until it returns its value.
 */
fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

/** Positions in the settings list: OpenAI, Claude, Gemini, 自定义 1. */
const val OPENAI = 0
const val CLAUDE = 1
const val GEMINI = 2

/** Types an API key and, key by key, a Base URL for each provider in the settings screen, saves, and returns to chat. */
fun ComposeTestRule.saveProviders(vararg baseUrls: Pair<Int, String>) {
    onNodeWithText("设置").performClick()
    for ((index, url) in baseUrls) {
        // index picks the field by its position among all fields with that label, so it must be a
        // list position; the key typed is key-0, key-1 and so on.
        onAllNodesWithText("API Key")[index].performTextInput("key-$index")
        onAllNodesWithText("Base URL")[index].performTextClearance()
        // After clearing, the URL is typed one character per performTextInput call, so the field
        // ends holding exactly url.
        url.forEach { onAllNodesWithText("Base URL")[index].performTextInput(it.toString()) }
    }
    onNodeWithText("保存").performClick()
    // Waits for the saved confirmation before switching tabs, so the save has finished before any
    // question is asked.
    waitForText("已保存")
    onNodeWithText("对话").performClick()
}

fun ComposeTestRule.ask(question: String) {
    // onNode needs exactly one text-input node on the chat screen and throws if it finds none or
    // several.
    onNode(hasSetTextAction()).performTextInput(question)
    onNodeWithText("发送").performClick()
}

/**
 * Polls for up to 10 seconds until some node shows text, or contains it when substring is true,
 * and otherwise throws ComposeTimeoutException.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** OpenAI and Claude at the stand-in server, asked one question. */
fun ComposeTestRule.askTwo(question: String) {
    saveProviders(OPENAI to "$local/v1", CLAUDE to local)
    ask(question)
    // The server echoes the model and the question, so each wait names a default config's model,
    // e.g. [gpt-4o] 你问的是：你好 for 你好.
    waitForText("[gpt-4o] 你问的是：$question")
    waitForText("[claude-3-5-sonnet-20240620] 你问的是：$question")
}
