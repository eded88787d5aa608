/*
 * Turns a model's tool call into an inline explainer widget. call reads `goal` and `about` from
 * the JSON arguments and rejects an empty goal or an unavailable agent. It then builds an
 * ExplainRequest whose context names the subjects, and passes it to the agent with read tools only
 * when `about` is non-empty. A result without a page becomes a thrown ToolFailure carrying a
 * message and a suggested next step. Otherwise call returns a widget plus text telling the chat
 * what the user now sees.
 */
package com.altatix.explainer.chat

import com.altatix.ai.agent.AgentTool
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.client.response.WidgetResponse
import com.altatix.explainer.ExplainRequest
import com.altatix.explainer.ExplainerAgent
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Puts an explainer page in the chat: the explainer agent writes and checks one, and it is shown inline.
 * The read tools it gets from [codeTools] are offered only when the page is about this codebase.
 */
class ShowExplainerTool(
    private val agent: ExplainerAgent,
    private val codeTools: () -> List<AgentTool> = { emptyList() },
) : AiTool {
    override val name = NAME
    override val title = "Writing an explainer page"
    override val description =
        "Put an explainer page in the chat: an animated, interactive page the explainer agent writes for one idea and checks in a browser, shown inline. " +
        "Use it when the idea is best understood by playing with it and watching it move, and no other card fits: " +
        "a guessing game before binary search, a physics or geometry toy, syntax sugar unfolding into what it means, a pattern's problem and its fix. " +
        "Prefer show_trace for an algorithm's data stepped through. " +
        "Give `goal` (what to explain, with the example to use) and `about` (files or symbol ids it is about, when it is this codebase). It takes a minute."
    // Only `goal` is required, so `about` may be absent, empty or a non-array, and call handles
    // each of these.
    override val parameters =
        JsonObjectSchema
            .builder()
            .addStringProperty(
                "goal",
                "What the page explains, in the user's words and with their example: \"binary search as a guessing game from 1 to 100\".",
            ).addProperty(
                "about",
                JsonArraySchema
                    .builder()
                    .description("Files or symbol ids it is about, as the tools showed them; empty for a general idea.")
                    .items(JsonStringSchema.builder().build())
                    .build(),
            ).required("goal")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // `path` yields a missing node instead of null, so an absent or non-string goal falls back
        // to "" and fails the emptiness check below.
        val goal = args.path("goal").asString("").trim()
        if (goal.isEmpty()) {
            throw ToolFailure("goal is required.", "say what the page should explain, in a sentence.")
        }
        if (!agent.available) {
            throw ToolFailure("Explainer pages need AI, which is off.", "answer in words.")
        }

        // A missing or non-array `about` gives an empty list; blank entries are dropped and
        // duplicates removed in first-seen order, so ["a.kt", " ", "a.kt "] becomes ["a.kt"].
        val about =
            args.get("about")?.takeIf { it.isArray }?.mapNotNull { it.asString("").trim().ifEmpty { null } }.orEmpty().distinct()

        val request =
            ExplainRequest(
                goal = goal,
                context = context(about),
            )
        // The supplier is invoked only here, once per call and only when there are subjects.
        val code = if (about.isEmpty()) emptyList() else codeTools()
        val result = agent.write(request, code)
        // With no page, the first problem, if any, is appended, giving "...a page that works: X."
        // or just "...a page that works.".
        val page =
            result.page ?: throw ToolFailure(
                "The explainer could not make a page that works" + result.problems.firstOrNull()?.let { ": $it" }.orEmpty() + ".",
                "answer in words, or show another card.",
            )

        val lastWords =
            buildString {
                append("The user now sees the explainer page \"${page.title}\" inline")
                append(if (page.timeline) ", stepped with the card's back, play and next." else ", and plays with it.")
                if (result.summary.isNotBlank()) append(" What it shows: ${result.summary}")
                // A null `seen` adds nothing; only a check that ran and was not clean adds the
                // warning, listing errors before layout issues, separated by "; ".
                if (result.seen?.clean == false) {
                    append(" It may still have problems: ${(result.seen.errors + result.seen.layout).joinToString("; ")}")
                }
            }
        // `text` reports what is on screen, while `lastWords` tells the chat not to describe the
        // page again.
        return ToolResult(
            text = lastWords,
            title = page.title,
            widget =
                Widgets.id(context).let { id ->
                    WidgetResponse(
                        id = id,
                        type = "explainer",
                        title = page.title,
                        data =
                            mapOf(
                                "page" to page,
                                "summary" to result.summary,
                            ),
                    )
                },
            lastWords =
                "the page is on screen. Do not describe it again; say in a sentence what to try first.",
        )
    }

    // With about ["Foo.kt", "Bar"], the default ", " separator gives "... It is about: Foo.kt,
    // Bar. Read these first."; with an empty list only the first sentence remains.
    internal fun context(about: List<String>): String =
        buildString {
            append("Asked from the main chat: the page is shown inline, beside the assistant's answer.")
            if (about.isNotEmpty()) append(" It is about: ${about.joinToString()}. Read these first.")
        }

    companion object {
        const val NAME = "show_explainer"
    }
}
