/*
 * Builds the app's Compose UI. It reads the stored theme mode from SettingsStore as a flow, wraps
 * the navigation host in MultiAITheme with that mode, and recomposes the theme whenever the stored
 * mode changes.
 */
package com.example.multiai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.multiai.data.settings.SettingsStore
import com.example.multiai.ui.AppNavHost
import com.example.multiai.ui.MultiAITheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per onCreate, so a recreated activity builds a new store over the same
        // saved data.
        val settings = SettingsStore(this)
        setContent {
            // null until the store answers, which follows the system setting meanwhile.
            val themeMode by settings.themeMode().collectAsState(initial = null)
            MultiAITheme(themeMode = themeMode) {
                AppNavHost(context = this)
            }
        }
    }
}
