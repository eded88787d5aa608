/*
 * Checks each page the assistant submits and, only if the check accepts it, loads it through the
 * page look. The result is recorded in the shared PageDraft and turned into a text answer for the
 * assistant plus a short display label. A refusal only replaces the draft's problems. An accepted
 * page is kept with what was seen, and the browser's errors and layout findings become the new
 * problems. Because the same draft outlives each call, its best pick spans every attempt this
 * turn.
 */
package com.altatix.explainer

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.html.HtmlCheck
import com.altatix.html.HtmlResult
import com.altatix.html.PageLook
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * The tool the assistant writes the page with. Every page it is given is checked, then loaded in
 * a browser at the card's width, every step of its timeline played, and what the browser saw is
 * the answer.
 */
class WritePageTool(
    private val draft: PageDraft,
    private val check: HtmlCheck,
    private val look: PageLook,
) : AiTool {

    companion object {
        const val NAME = "write_page"
    }

    override val name = NAME
    override val title = "Writing the page"
    override val description =
        "Write the whole page: one HTML document. It is checked, then loaded in a browser at the " +
            "card's width with every step of its timeline played; the answer says what was refused " +
            "or what the browser saw. Fix every problem and write the whole page again."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("title", "What it explains, in a few words.")
        .addStringProperty("html", "The whole page: one HTML document, every style and script inline.")
        .addStringProperty("summary", "What the reader should take away, in one sentence.")
        .required("title", "html")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // Missing arguments become empty strings, so a call without html still reaches the check
        // and is judged there rather than failing here.
        val checked = check.check(
            args.path("title").asString(""),
            args.path("html").asString(""),
            args.path("summary").asString(""),
        )

        return when (checked) {
            is HtmlResult.Refused -> {
                // No page is kept on refusal, so best still returns whichever earlier draft it
                // would have chosen.
                draft.refused(checked.problems)
                ToolResult(
                    text = "Refused, not shown. Fix every problem and write the whole page again:\n" +
                        checked.problems.joinToString("\n") { "- $it" },
                    display = "Refused",
                )
            }
            is HtmlResult.Accepted -> {
                val (page, warnings) = checked
                // seen is null when there is no browser; the draft then counts this page as clean
                // when choosing best.
                val seen = look.look(page.html)
                draft.keep(page, seen)
                val picture = seen?.describe()
                    ?: "This machine has no browser to look with: the check is all that ran."
                ToolResult(
                    text = buildString {
                        append("Passed the check.").append('\n')
                        // Warnings reach the assistant only through this text; the draft never
                        // stores them.
                        warnings.forEach { append("- Warning: ").append(it).append('\n') }
                        append(picture)
                        // The retry request is added only when the look actually ran and found
                        // problems; with a null seen the answer ends with the no-browser note.
                        if (seen != null && !seen.clean) append('\n').append("Fix these and write the whole page again.")
                    },
                    display = if (seen == null || seen.clean) "Wrote ${page.title}"
                    else "Looked, found problems",
                )
            }
        }
    }
}
