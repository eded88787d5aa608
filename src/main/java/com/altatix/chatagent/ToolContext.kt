package com.altatix.chatagent

/** The tool call being answered. */
data class ToolContext(val callId: String)
