package com.altatix.html

/** Looks at a page as a browser shows it; null when there is nothing to look with. */
interface PageLook {
    /**
     * null means no browser could look, not that the page is fine.
     */
    suspend fun look(html: String): PageSeen?

    companion object {
        /** Looks at nothing: the check is all that runs. */
        val NONE: PageLook = object : PageLook {
            override suspend fun look(html: String): PageSeen? = null
        }
    }
}
