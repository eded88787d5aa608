package com.altatix.chatagent

/**
 * The call id makes the widget id unique per call, so a second call gives a second widget.
 */
object Widgets {
    /** The id of the widget a tool call puts in the chat: one per call. */
    fun id(context: ToolContext): String = "widget-${context.callId}"
}
