/*
 * Runs a tool-calling conversation: each round sends the whole message list with every tool
 * offered, adds the model's calls and their results, and returns the first reply that has no
 * calls. Tools in own always run. Other calls are reads whose text lengths add up, and once the
 * total reaches readBudget they get the spent wording instead. After the last round, one request
 * with no tools asks for the answer.
 */
package com.altatix.chatagent.maker

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolRegistry
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import java.util.concurrent.CancellationException

/**
 * The agent loop: the model calls tools round after round until it answers in words. The tools in
 * [own] always run; the others read, and their text counts against [readBudget].
 */
class MakerLoop(
    private val models: AiModels,
    private val tools: ToolRegistry,
    private val own: Set<String>,
    private val wording: MakerWording,
    private val readBudget: Int,
    private val onRead: (ToolRead) -> Unit,
) {
    suspend fun run(system: String, prompt: String, rounds: Int): String {
        val messages = mutableListOf<ChatMessage>(SystemMessage.from(system), UserMessage.from(prompt))
        var read = 0
        for (round in 0 until rounds) {
            // The model is warned first on the last round, and tools are still offered in that
            // round.
            if (round == rounds - 1) messages += UserMessage.from(wording.lastRound)
            val reply = chat(messages, tools.specifications)
            // a reply cut off mid-call cannot be answered: drop it and ask for less
            if (reply.finishReason() == FinishReason.LENGTH) {
                messages += UserMessage.from(wording.tooLong)
                continue
            }
            val ai = reply.aiMessage()
            if (!ai.hasToolExecutionRequests()) return ai.text().orEmpty()
            messages += ai
            for (call in ai.toolExecutionRequests()) {
                val text = when {
                    call.name() in own -> call(call)
                    // The budget is checked before the call, so the read that crosses it still
                    // runs in full. With readBudget 1, a first read of 16 characters runs and
                    // every later read gets spent.
                    read >= readBudget -> wording.spent
                    else -> call(call).also {
                        read += it.length
                        onRead(ToolRead(call.name(), it))
                    }
                }
                messages += ToolExecutionResultMessage.from(call, text)
            }
        }
        messages += UserMessage.from(wording.answerNow)
        return chat(messages, emptyList()).aiMessage().text().orEmpty()
    }

    private suspend fun call(call: ToolExecutionRequest): String {
        // Blank arguments count as an empty object. Arguments that are not JSON become the tool's
        // text rather than a failure.
        val args = runCatching { Json.mapper.readTree(call.arguments().ifBlank { "{}" }) }
            .getOrElse { return "The arguments are not JSON: ${it.message}" }
        return tools.run(call.name(), args, ToolContext(call.id())).text
    }

    private suspend fun chat(messages: List<ChatMessage>, offered: List<ToolSpecification>): ChatResponse = try {
        models.chat(ChatRequest.builder().messages(messages).toolSpecifications(offered).build())
    } catch (e: CancellationException) {
        // Cancellation is rethrown as it is, so cancelling the caller still stops the loop; any
        // other failure becomes an AiFailure.
        throw e
    } catch (e: Exception) {
        throw AiFailure("AI_FAILED", "The ${wording.purpose} model could not answer: ${e.message}")
    }
}
