package com.altatix.explainer

import com.altatix.html.PageSeen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runInterruptible

// Reads what the page shows on the page look's own thread, wrapping any failure in the result.
internal class SeenOnThread(
    private val look: ChromePageLook,
    private val html: String,
) : suspend (CoroutineScope) -> Result<PageSeen?> {
    /**
     * look.seen runs on look.thread; cancelling the caller interrupts it there.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<PageSeen?> =
        runInterruptible(look.thread) {
            // Any failure of look.seen comes back inside the Result instead of being thrown.
            runCatching { look.seen(html) }
        }
}
