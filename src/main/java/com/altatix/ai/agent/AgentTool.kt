package com.altatix.ai.agent

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool an agent loop can call; the caller's code-reading tools come in as these. */
interface AgentTool {
    val name: String
    val description: String
    val parameters: JsonObjectSchema

    /**
     * args holds the model's JSON arguments; a ToolFailure thrown here is worded for the model by
     * ToolRegistry.
     */
    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}
