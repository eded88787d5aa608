// Asks for an explainer page as the chat does: show_explainer through a ToolRegistry, with the goal
// and any `about` paths from the arguments, and one code-reading tool of the caller's.
package example

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.ai.agent.AgentTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.ToolResult
import com.altatix.client.Json
import com.altatix.explainer.ChromePageLook
import com.altatix.explainer.ExplainerAgent
import com.altatix.explainer.chat.ShowExplainerTool
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.io.File
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.JsonNode

object ExplainerExample {
    @JvmStatic
    fun main(args: Array<String>) = runBlocking {
        // AI is off unless the endpoint and the model are set
        val settings = AiSettings(
            baseUrl = System.getenv("AI_BASE_URL").orEmpty(),
            apiKey = System.getenv("AI_API_KEY").orEmpty(),
            model = System.getenv("AI_MODEL").orEmpty(),
        )
        // The settings may be blank here; then AI is off and the tool call fails as a ToolFailure,
        // which the registry returns as text rather than throwing.
        val agent = ExplainerAgent(AiModels(settings), look = ChromePageLook())
        // The lambda hands the explainer the caller's reading tools; the tool test shows they are
        // read only when `about` names paths.
        val chat = ToolRegistry(listOf(ShowExplainerTool(agent) { listOf(ReadFile) }))
        val call = Json.mapper.createObjectNode().put("goal", args.firstOrNull().orEmpty())
        // Every argument after the goal becomes one `about` path; with none the array is empty.
        call.putArray("about").apply { args.drop(1).forEach { add(it) } }
        // An unknown name or a ToolFailure comes back as text, so result.text is printed on
        // failure too.
        val result = chat.run(ShowExplainerTool.NAME, call, ToolContext("example"))
        println(result.text)
        // widget is null when the call failed; Jackson then writes null.
        println(Json.mapper.writeValueAsString(result.widget))
    }
}

/** The caller's code reading: a file of this checkout, by its path. */
private object ReadFile : AgentTool {
    override val name = "read_file"
    override val description = "Read a file of this checkout by its path."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "The file's path from the checkout's root.")
        .required("path")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing path reads as the empty string, which is no file, so the check below fails.
        val path = args.path("path").asString("")
        println("Reading $path")
        val file = File(path)
        // ToolRegistry.run turns this into "Failed:" and "Next:" lines for the model.
        if (!file.isFile) throw ToolFailure("There is no file at $path.", "read a path the chat named.")
        return ToolResult(file.readText())
    }
}
