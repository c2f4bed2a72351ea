/*
 * Persists the app settings in a Preferences DataStore: the provider list as one JSON string and
 * the theme mode as a plain string. Reads are flows over store.data, so configs() and themeMode()
 * emit again after each save or setThemeMode.
 */
package com.example.multiai.data.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// The delegate keeps one DataStore for the whole process, however many SettingsStore objects exist.
private val Context.dataStore by preferencesDataStore(name = "settings")

private val CONFIGS = stringPreferencesKey("provider_configs")
private val THEME_MODE = stringPreferencesKey("theme_mode")

class SettingsStore(context: Context) {
    // The DataStore is taken from the application context, not from the context passed in.
    private val store = context.applicationContext.dataStore

    /**
     * Until a list is saved, the defaults plus one custom OpenAI-compatible slot.
     */
    fun configs(): Flow<List<ProviderConfig>> = store.data.map { prefs ->
        prefs[CONFIGS]?.let { Json.decodeFromString<List<ProviderConfig>>(it) }
            ?: (ProviderConfig.defaults() + ProviderConfig.newCustom(1))
    }

    // Replaces the whole saved list. Once any list is saved, configs() no longer adds the
    // defaults.
    suspend fun save(configs: List<ProviderConfig>) {
        store.edit { it[CONFIGS] = Json.encodeToString(configs) }
    }

    /** "SYSTEM", "LIGHT" or "DARK"; "SYSTEM" while unset. */
    fun themeMode(): Flow<String> = store.data.map { it[THEME_MODE] ?: "SYSTEM" }

    // The mode is stored exactly as given, and themeMode() emits whatever string was set.
    suspend fun setThemeMode(mode: String) {
        store.edit { it[THEME_MODE] = mode }
    }
}
