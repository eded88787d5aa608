package com.altatix.ai

object ModelJson {
    /**
     * The JSON object in a model's reply, alone, in a fence or among words: from the first `{` to
     * the `}` that closes it, braces inside strings aside; null when there is none.
     */
    fun objectIn(reply: String): String? {
        // Starts at the first brace even outside a string; any text before it is skipped.
        val start = reply.indexOf('{')
        if (start < 0) return null
        var depth = 0
        var quoted = false
        var escaped = false
        for (i in start until reply.length) {
            val c = reply[i]
            when {
                escaped -> escaped = false
                // A backslash escapes only inside a string, so the next character, even a quote,
                // is passed over.
                quoted && c == '\\' -> escaped = true
                c == '"' -> quoted = !quoted
                quoted -> Unit
                c == '{' -> depth++
                c == '}' -> if (--depth == 0) return reply.substring(start, i + 1)
            }
        }
        // The text ran out before the braces closed, as in a cut-off reply.
        return null
    }
}
