package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import dev.langchain4j.agent.tool.ToolSpecification
import tools.jackson.databind.JsonNode

/** The tools a model is offered, run by name. */
class ToolRegistry(tools: List<AgentTool>) {

    /**
     * A later tool with the same name replaces an earlier one here, yet both stay in
     * specifications.
     */
    private val byName = tools.associateBy { it.name }

    val specifications: List<ToolSpecification> = tools.map {
        ToolSpecification.builder().name(it.name).description(it.description).parameters(it.parameters).build()
    }

    /** Runs the tool named [name]; an unknown name or a [ToolFailure] is told in the result's text. */
    suspend fun run(name: String, args: JsonNode, context: ToolContext): ToolResult {
        // The model is told the real names so it can call again.
        val tool = byName[name] ?: return ToolResult("There is no tool named $name. The tools are: ${byName.keys.joinToString()}.")
        return try {
            tool.call(args, context)
        } catch (e: ToolFailure) {
            // Only ToolFailure is caught; any other exception reaches the caller.
            ToolResult("Failed: ${e.message}\nNext: ${e.next}")
        }
    }
}
