package com.altatix.html

/**
 * Refuses a page the card cannot show: blank, too big, or reaching past the card to the network
 * or the page around it. Each problem is one sentence that says what to change.
 */
class HtmlCheck {

    /**
     * All problems are gathered before refusing, so the writer can fix them at once; warnings come
     * only with an accepted page.
     */
    fun check(title: String, html: String, summary: String): HtmlResult {
        val problems = mutableListOf<String>()
        if (title.isBlank()) problems += "The title is blank: say in a few words what the page explains"
        if (html.isBlank()) problems += "The html is blank: write the whole page"
        // For example, a page of 200,001 characters is refused, while one of exactly 200,000
        // passes.
        if (html.length > MOST_CHARS) {
            problems += "The page is ${html.length} characters, over the $MOST_CHARS allowed: write less markup"
        }
        // Only the first remote address is named.
        REMOTE.find(html)?.let {
            problems += "It loads ${it.groupValues[1]} from the network, which the card cuts off: put every style, script and image inline"
        }
        if (NETWORK.containsMatchIn(html)) {
            problems += "It calls the network (fetch, XMLHttpRequest, WebSocket or EventSource), which the card cuts off: keep all data in the page"
        }
        if (NAVIGATION.containsMatchIn(html)) {
            problems += "It navigates the page around the card (top or parent): keep everything inside the page"
        }
        if (FORM.containsMatchIn(html)) problems += "It has a form, which would leave the card when sent: use inputs and buttons with script"
        if (problems.isNotEmpty()) return HtmlResult.Refused(problems)

        val timeline = TIMELINE.containsMatchIn(html)
        val warnings = listOfNotNull(
            "There is no summary: give one sentence of what the reader should take away".takeIf { summary.isBlank() },
            "No timeline is announced, so the card shows no steps: post {explainer: 1, type: 'timeline', steps: N} if it has any"
                .takeIf { !timeline },
        )
        // Title and summary are trimmed; the html is kept exactly as written.
        return HtmlResult.Accepted(HtmlPage(title.trim(), html, summary.trim(), timeline), warnings)
    }

    private companion object {
        const val MOST_CHARS = 200_000

        val REMOTE = Regex(
            """(?:\b(?:src|href)\s*=\s*|\burl\(\s*|@import\s+)["']?\s*((?:https?:)?//[^\s"')>]*)""",
            RegexOption.IGNORE_CASE,
        )
        /**
         * fetch counts only as a call and not inside a longer word; the other three count by name
         * alone.
         */
        val NETWORK = Regex("""\bfetch\s*\(|\b(?:XMLHttpRequest|WebSocket|EventSource)\b""")
        /**
         * Either reaching top.location or parent.location, or a _top or _parent target, counts.
         */
        val NAVIGATION = Regex("""\b(?:top|parent)\s*\.\s*location\b|\btarget\s*=\s*["']?_(?:top|parent)\b""")
        val FORM = Regex("""<form\b""", RegexOption.IGNORE_CASE)
        /**
         * Any quoted timeline type in the page sets HtmlPage.timeline; the step count is not
         * checked here.
         */
        val TIMELINE = Regex("""type\s*:\s*["']timeline["']""")
    }
}
