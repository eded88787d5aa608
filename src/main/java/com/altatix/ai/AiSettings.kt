package com.altatix.ai

/**
 * An OpenAI-compatible chat-completions endpoint and the model to ask there; [thinking] is the
 * reasoning effort, when the model takes one. AI is available once the base URL and the model are set.
 */
data class AiSettings(
    val baseUrl: String = "",
    val apiKey: String = "",
    val model: String = "",
    val thinking: String? = null,
) {
    /**
     * A blank API key still counts as available; only the base URL and the model must be
     * non-blank.
     */
    val available: Boolean get() = baseUrl.isNotBlank() && model.isNotBlank()
}
