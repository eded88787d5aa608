package com.altatix.explainer

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.ai.agent.AgentTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import stubs.StandInModel
import tools.jackson.databind.JsonNode

/** The stand-in model, started once for the tests, and the browser they look with. */
internal object StandIn {
    /**
     * Port 0 lets the server pick a free port; the object starts it once, on first use.
     */
    val models = AiModels(AiSettings(StandInModel.baseUrl(StandInModel.start(0)), "test", "stand-in"))
    /**
     * Blank settings leave AI off.
     */
    val off = AiModels(AiSettings())
    val look = ChromePageLook(stepMillis = 50)

    /** A code-reading tool that answers [text] and keeps the paths it was asked for. */
    class CodeTool(override val name: String, val text: String) : AgentTool {
        // Records every path asked for; an empty list means the tool never ran.
        val asked = mutableListOf<String>()
        override val description = "Read a file."
        override val parameters: JsonObjectSchema = JsonObjectSchema.builder().addStringProperty("path").required("path").build()

        override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
            // A missing path is recorded as the empty string.
            asked += args.path("path").asString("")
            return ToolResult(text)
        }
    }
}
