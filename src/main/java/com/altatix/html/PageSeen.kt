package com.altatix.html

/** What a browser saw of a page: the errors it raised, what is laid out wrong, its steps and height. */
data class PageSeen(
    val errors: List<String>,
    val layout: List<String> = emptyList(),
    val steps: Int = 0,
    val height: Int = 0,
) {
    /**
     * Errors and layout problems both count; steps and height never make a page unclean.
     */
    val clean: Boolean get() = errors.isEmpty() && layout.isEmpty()

    /** What the model reads after writing the page. */
    fun describe(): String = buildString {
        append("The browser saw $steps steps, ${height}px tall.")
        errors.forEach { append("\n- Error: ").append(it) }
        layout.forEach { append("\n- Layout: ").append(it) }
        if (clean) append("\nNothing was wrong.")
    }
}
