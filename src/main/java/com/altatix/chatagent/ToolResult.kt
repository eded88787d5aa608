package com.altatix.chatagent

import com.altatix.client.response.WidgetResponse

/**
 * What a tool answers: [text] for the model, [display] and [title] for the chat, a [widget] to
 * show, and [lastWords], what the model is told to do next.
 */
data class ToolResult(
    val text: String,
    val display: String? = null,
    val title: String? = null,
    val widget: WidgetResponse? = null,
    val lastWords: String? = null,
)
