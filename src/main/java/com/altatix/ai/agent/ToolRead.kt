package com.altatix.ai.agent

/** What one reading tool gave the loop: its name and the text it read. */
data class ToolRead(val tool: String, val text: String)
