package com.altatix.explainer

import com.altatix.html.HtmlPage
import com.altatix.html.PageSeen

/**
 * The page under construction this turn: each time the assistant writes the page, kept as the
 * latest draft; each time the page is refused, kept as the reason things are not safe yet. The
 * assistant writes as many drafts as it takes; the last draft that passed the look is what is
 * shipped, or failing that, the most recent draft.
 */
class PageDraft {

    /**
     * In write order; [best] searches from the end, so the newest draft wins among equals.
     */
    private val kept: MutableList<Pair<HtmlPage, PageSeen?>> = mutableListOf()

    /** Why things are not safe yet — the check's complaints, or the browser's answer from the looking. */
    var problems: List<String> = emptyList()
        private set

    /** The assistant wrote a page; [seen] is nullable because not every machine has a browser to look with. */
    fun keep(page: HtmlPage, seen: PageSeen?) {
        kept += page to seen
        // Replaces earlier problems rather than adding to them: browser errors first, then layout.
        // With no browser ([seen] null) the list becomes empty.
        problems = seen?.let { it.errors + it.layout }.orEmpty()
    }

    /** The assistant's page was refused; [problems] is what the check found. */
    fun refused(problems: List<String>) {
        // Nothing is added to the kept drafts, so a refusal never changes [best].
        this.problems = problems
    }

    /**
     * The page to show: the latest draft that came back [PageSeen.clean] from the look, or was not
     * looked at — or, when not one came back clean, the latest draft anyway; null when nothing has
     * been kept. Passing the check is already guaranteed to have happened, because only a passing
     * page is ever kept.
     */
    val best: Pair<HtmlPage, PageSeen?>?
        get() = kept.lastOrNull { (_, seen) -> seen?.clean ?: true } ?: kept.lastOrNull()
}
