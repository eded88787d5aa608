package com.altatix.html

/** What the check made of a page. */
sealed interface HtmlResult {
    /**
     * An accepted page may still carry warnings; they never stop it.
     */
    data class Accepted(val page: HtmlPage, val warnings: List<String>) : HtmlResult

    /**
     * problems is never empty: HtmlCheck refuses only when it found one.
     */
    data class Refused(val problems: List<String>) : HtmlResult
}
