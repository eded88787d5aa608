/*
 * Builds a langchain4j OpenAI chat model from AiSettings and sends each request through it on the
 * IO dispatcher, where it can be interrupted. choosing gives a new AiModels whose settings take
 * the ModelChoice's non-null values and leaves this one unchanged.
 */
package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The chat model the settings name, reached through langchain4j. */
class AiModels(val settings: AiSettings) {

    /**
     * Built at the first chat call, not at construction, and then reused for every later call.
     */
    private val model: ChatModel by lazy {
        OpenAiChatModel.builder()
            .baseUrl(settings.baseUrl)
            .apiKey(settings.apiKey)
            .modelName(settings.model)
            .reasoningEffort(settings.thinking)
            .timeout(TIMEOUT)
            .build()
    }

    /**
     * ModelChoice(null, "high") keeps the model and sets thinking to high.
     */
    fun choosing(choice: ModelChoice): AiModels = AiModels(
        settings.copy(model = choice.model ?: settings.model, thinking = choice.thinking ?: settings.thinking),
    )

    /** One model call, off the caller's thread: cancelling the caller interrupts it. */
    suspend fun chat(request: ChatRequest): ChatResponse = runInterruptible(Dispatchers.IO) { model.chat(request) }

    private companion object {
        val TIMEOUT: Duration = Duration.ofMinutes(5)
    }
}
