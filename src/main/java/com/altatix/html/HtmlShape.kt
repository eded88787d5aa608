/*
 * Gives the page writer the page's rules as one prompt text: nothing loaded from the network,
 * theme variables for colours and fonts, a 640px card, and a step protocol over postMessage.
 */
package com.altatix.html

/** The page's contract: the rules the check and the look apply, told to the writer up front. */
object HtmlShape {
    fun prompt(): String =
        "The page:\n" +
            "- One HTML document, every style and script inline. No network: nothing from an http(s) or // address " +
            "in src, href, url() or @import; no fetch, XMLHttpRequest, WebSocket or EventSource; no form; " +
            "never navigate top or parent. The check refuses any of these.\n" +
            "- Colours and fonts from the theme's variables, already defined: --bg, --surface, --raised, --line, " +
            "--text, --text-2, --muted, --dim, --accent, --green, --blue, --red, --orange, --purple, --yellow, --pink, " +
            "--sans, --mono, --r, --r-lg, --dur, --ease-out.\n" +
            "- It fits a card 640px wide and wraps or scales to it; no text under 10px; something always shows.\n" +
            "- For steps, post {explainer: 1, type: 'timeline', steps: N} to parent once at load, show step 0 first, " +
            "and show step `index` on each {explainer: 1, type: 'step', index} message. The browser plays every step, " +
            "and an error at any of them counts."
}
