/*
 * Adapts the shared MakerLoop to explainer pages. The constructor fixes the explainer wording and
 * reading budget once, and run passes a system prompt, user prompt and round limit straight
 * through, returning the model's final answer.
 */
package com.altatix.explainer

import com.altatix.ai.AiModels
import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.maker.MakerLoop
import com.altatix.chatagent.maker.MakerWording

/**
 * One explainer agent run: the shared [MakerLoop] under explainer wording.
 */
internal class ExplainerLoop(
    models: AiModels,
    tools: ToolRegistry,
    own: Set<String>,
    onRead: (ToolRead) -> Unit,
    readBudget: Int = READ_BUDGET,
) {
    private val loop = MakerLoop(
        models = models,
        tools = tools,
        own = own,
        wording = WORDING,
        readBudget = readBudget,
        onRead = onRead,
    )

    suspend fun run(system: String, prompt: String, rounds: Int): String = loop.run(system, prompt, rounds)

    companion object {
        const val PURPOSE = "explainer"

        /** This much of code or browser output read before the page itself has to be written. */
        const val READ_BUDGET = 60000

        // These messages reach MakerWording by position, in the order PURPOSE, SPENT, LAST_ROUND,
        // ANSWER_NOW, TOO_LONG, and name write_page literally, matching ExplainerAgent.WRITE_PAGE.
        const val SPENT = "Not run: the reading budget for this page is spent.\n" +
                "Next: write the page from what you have read, with write_page."
        const val LAST_ROUND = "This is your last round with tools. " +
                "If the page is not written and working, write it with write_page now."
        const val TOO_LONG = "Your answer was cut off at the output limit, so the page was not written. " +
                "Write a shorter page with write_page: less markup, the same idea."
        // Asks for the same summary JSON that ExplainerAgent.summary reads.
        const val ANSWER_NOW = "Answer now with the JSON: summary."

        val WORDING = MakerWording(PURPOSE, SPENT, LAST_ROUND, ANSWER_NOW, TOO_LONG)
    }
}
