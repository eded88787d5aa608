package com.altatix.html

/**
 * tokens and html go in unescaped, so tokens must not contain a closing style tag.
 */
object HtmlKit {
    /**
     * The page as the card shows it: the theme's [tokens] and the error reporter open the head,
     * and the page follows, its own head and body falling into place after them.
     */
    fun document(html: String, tokens: String): String =
        "<!doctype html><html><head><meta charset=\"utf-8\"><style>$tokens</style><script>$REPORT</script>$html"

    // tells the card of every error the page does not catch
    private const val REPORT = "addEventListener('error', function (e) { " +
        "parent.postMessage({ explainer: 1, type: 'error', message: String(e.message), line: e.lineno }, '*'); });"
}
