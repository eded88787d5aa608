/*
 * Runs pages in a real Chromium through ChromePageLook and checks what comes back as errors,
 * layout problems and a step count.
 */
package com.altatix.explainer

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

// On real Chromium: .ci/run installs it.
class ChromePageLookTest {
    private val look = ChromePageLook(stepMillis = 100)

    /**
     * A null result from look fails the test instead of letting it pass with nothing checked.
     */
    private fun seen(html: String) = runBlocking { look.look(html) } ?: error("no Chrome to look with")

    @Test
    fun `a script error is reported with the step it came at`() {
        val seen = seen(
            "<p>Counting</p><script>parent.postMessage({ explainer: 1, type: 'timeline', steps: 3 }, '*');" +
                "addEventListener('message', e => { if (e.data.type === 'step' && e.data.index === 2) countTo(3) })</script>",
        )
        assertEquals(3, seen.steps)
        // countTo is undefined, so the message with index 2 throws; the errors are expected to be
        // labelled "at step 3", one above the index.
        assertTrue(seen.errors.isNotEmpty() && seen.errors.all { it.startsWith("at step 3: ") && "countTo" in it }, "${seen.errors}")
    }

    @Test
    fun `a page too wide, text too small and a blank page are layout problems`() {
        val wide = seen("<div style=\"width: 900px\">wide</div><p style=\"font-size: 8px\">tiny</p>")
        // The 900px div and the 8px paragraph each give one layout problem, in that order, and
        // neither counts as an error.
        assertEquals(2, wide.layout.size, "${wide.layout}")
        assertTrue("wider than the card's 640px" in wide.layout[0] && "1 pieces of text are smaller than 10px" in wide.layout[1])
        assertTrue(wide.errors.isEmpty(), "${wide.errors}")
        assertEquals(listOf("nothing shows: the page is blank"), seen("<div></div>").layout)
        assertTrue(seen("<p>Fine</p>").clean)
    }
}
