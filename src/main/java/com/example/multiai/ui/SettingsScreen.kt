/*
 * Renders a settings screen that edits provider configurations and a theme mode held by
 * SettingsStore. Stored configs flow in as state and are copied into a local editable list. Each
 * ProviderCard reports an edit as a whole replaced ProviderConfig, which is swapped into that list
 * by type. Nothing reaches the store until the save button writes the full list in a coroutine,
 * while a theme choice is written as soon as it is picked. The type field serves as both the lazy
 * item key and the match key for replacement, so each type must appear only once.
 */
package com.example.multiai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.multiai.data.settings.ProviderConfig
import com.example.multiai.data.settings.SettingsStore
import kotlinx.coroutines.launch
import androidx.compose.runtime.collectAsState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(settings: SettingsStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Until the flow emits, the screen shows ProviderConfig.defaults(), so the first frame has
    // cards; later emissions replace that value.
    val initial by settings.configs().collectAsState(initial = ProviderConfig.defaults())
    // User edits change only this local copy, never the store directly.
    var list by remember { mutableStateOf(initial) }
    // Reset the editable copy whenever the stored configs change
    LaunchedEffect(initial) { list = initial }
    // Set after save returns and drives the label in the top bar; nothing on this screen clears it
    // again.
    var saved by remember { mutableStateOf(false) }
    // The theme key falls back to "SYSTEM" until the store emits.
    val themeMode by settings.themeMode().collectAsState(initial = "SYSTEM")

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = { TextButton(onClick = onBack) { Text("返回") } },
                actions = {
                    if (saved) {
                        Text("已保存", style = MaterialTheme.typography.bodySmall)
                    }
                },
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed key keeps this item's remembered expanded state separate from the provider
            // cards, which are keyed by type.
            item("theme_mode") {
                var expanded by remember { mutableStateOf(false) }
                // Each pair holds a stored theme key and its display label; only the first element
                // is written to the store.
                val opts = listOf("SYSTEM" to "\u8ddf\u968f\u7cfb\u7edf", "LIGHT" to "\u6d45\u8272", "DARK" to "\u6df1\u8272")
                // A stored key not found in opts shows the label of opts[0], the SYSTEM entry,
                // without changing the stored value.
                val current = opts.firstOrNull { it.first == themeMode }?.second ?: opts[0].second

                Column(modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("主题： $current")
                    }
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        opts.forEach { (key, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = {
                                expanded = false
                                scope.launch { settings.setThemeMode(key) }
                            })
                        }
                    }
                }
            }
            // LazyColumn requires unique keys, so a duplicated type would fail here, and the
            // update lambda replaces every entry whose type matches.
            items(list, key = { it.type }) { cfg ->
                ProviderCard(cfg) { updated ->
                    list = list.map { if (it.type == updated.type) updated else it }
                }
            }
            // Save runs in the screen's coroutine scope; if save throws, the assignment after it
            // is skipped and saved stays false.
            item {
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        scope.launch {
                            // Writes the whole edited list at once; the stored result comes back
                            // through configs() and is copied into list by the LaunchedEffect.
                            settings.save(list)
                            saved = true
                        }
                    }
                ) { Text("保存") }
            }
        }
    }
}

/**
 * Holds no state of its own: each change is reported as a copy of cfg with one field altered, and
 * the card redraws only after the caller passes back the replaced config.
 */
@Composable
private fun ProviderCard(cfg: ProviderConfig, onUpdate: (ProviderConfig) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(cfg.displayName, style = MaterialTheme.typography.titleSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("启用", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(4.dp))
                    Switch(
                        checked = cfg.enabled,
                        onCheckedChange = { onUpdate(cfg.copy(enabled = it)) }
                    )
                }
            }
            // Only the "custom" type shows this protocol note, and only it lacks the restore
            // button below.
            if (cfg.type == "custom") {
                Text(
                    "协议：OpenAI 兼容（Chat Completions）",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            OutlinedTextField(
                value = cfg.apiKey,
                onValueChange = { onUpdate(cfg.copy(apiKey = it.trim())) },
                label = { Text("API Key") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
            )
            OutlinedTextField(
                value = cfg.baseUrl,
                onValueChange = { onUpdate(cfg.copy(baseUrl = it.trim())) },
                label = { Text("Base URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
            )
            OutlinedTextField(
                value = cfg.model,
                onValueChange = { onUpdate(cfg.copy(model = it.trim())) },
                label = { Text("模型") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Restoring requires ProviderConfig.defaults() to hold an entry with the same type,
            // since first throws NoSuchElementException otherwise; only baseUrl and model are
            // reset, while apiKey and enabled are kept.
            if (cfg.type != "custom") {
                TextButton(
                    onClick = {
                        val def = ProviderConfig.defaults().first { it.type == cfg.type }
                        onUpdate(cfg.copy(baseUrl = def.baseUrl, model = def.model))
                    },
                    content = { Text("恢复默认 Base URL / 模型") }
                )
            }
        }
    }
}
