package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool

/** A tool of the chat: an [AgentTool] whose [title] the chat shows while it runs. */
interface AiTool : AgentTool {
    /**
     * The chat's label while the tool runs, apart from name and description.
     */
    val title: String
}
