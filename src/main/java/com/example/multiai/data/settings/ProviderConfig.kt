/*
 * Serializable settings record for one chat provider. toChatProvider maps its type string onto a
 * client class, and the companion supplies the three built-in entries and a template for
 * user-added custom ones.
 */
package com.example.multiai.data.settings

import com.example.multiai.data.api.ClaudeProvider
import com.example.multiai.data.api.GeminiProvider
import com.example.multiai.data.api.OpenAIProvider
import com.example.multiai.model.ChatProvider
import kotlinx.serialization.Serializable

@Serializable
data class ProviderConfig(
    val id: String,           // 唯一标识，如 "openai", "claude", "custom_1"
    val displayName: String,  // 显示名称，如 "OpenAI", "Claude", "自定义 1"
    val type: String,         // "openai", "claude", "gemini", "custom"
    val enabled: Boolean = true,
    val apiKey: String = "",
    val baseUrl: String = "",
    val model: String = "",
) {
    fun toChatProvider(): ChatProvider? {
        // Disabled entries, and keys that are empty or only whitespace, both return null before
        // the type is examined; e.g. a default entry with apiKey "" gives null.
        if (!enabled || apiKey.isBlank()) return null
        // Type matching is exact and case-sensitive; "custom" reuses OpenAIProvider with the
        // user's baseUrl and model, and any unknown type gives null.
        return when (type) {
            "openai" -> OpenAIProvider(
                id = id,
                displayName = displayName,
                baseUrl = baseUrl,
                apiKey = apiKey,
                model = model
            )
            "claude" -> ClaudeProvider(
                id = id,
                displayName = displayName,
                baseUrl = baseUrl,
                apiKey = apiKey,
                model = model
            )
            "gemini" -> GeminiProvider(
                id = id,
                displayName = displayName,
                baseUrl = baseUrl,
                apiKey = apiKey,
                model = model
            )
            "custom" -> OpenAIProvider(
                id = id,
                displayName = displayName,
                baseUrl = baseUrl,
                apiKey = apiKey,
                model = model
            )
            else -> null
        }
    }

    companion object {
        /**
         * All three keep the default empty apiKey, so toChatProvider returns null for each until a
         * key is set.
         */
        fun defaults(): List<ProviderConfig> = listOf(
            ProviderConfig(
                id = "openai",
                displayName = "OpenAI",
                type = "openai",
                enabled = true,
                baseUrl = "https://api.openai.com/v1",
                model = "gpt-4o",
            ),
            ProviderConfig(
                id = "claude",
                displayName = "Claude",
                type = "claude",
                enabled = true,
                baseUrl = "https://api.anthropic.com/",
                model = "claude-3-5-sonnet-20240620",
            ),
            ProviderConfig(
                id = "gemini",
                displayName = "Gemini",
                type = "gemini",
                enabled = true,
                baseUrl = "https://generativelanguage.googleapis.com/",
                model = "gemini-1.5-flash",
            ),
        )

        /**
         * Builds an enabled custom entry whose id and label embed index, e.g. 3 gives id custom_3;
         * baseUrl holds only the scheme prefix and model is empty. Ids stay distinct only if the
         * caller passes an unused index.
         */
        fun newCustom(index: Int): ProviderConfig = ProviderConfig(
            id = "custom_$index",
            displayName = "自定义 $index",
            type = "custom",
            enabled = true,
            baseUrl = "https://",
            model = "",
        )
    }
}
