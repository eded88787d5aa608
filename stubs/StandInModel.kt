// A stand-in for a model server: no chat model can be had on these machines, so this answers the
// OpenAI-compatible chat-completions calls that AiModels makes with what it works out from each
// request. It reads the code it is offered, writes a plain stepped page for the goal, and answers
// with the summary once the page passed. A real endpoint takes its place by the same settings.
package stubs

import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import tools.jackson.databind.JsonNode

object StandInModel {

    /** Serves on 127.0.0.1 at the port given, or a free one, and prints its base URL. */
    @JvmStatic
    fun main(args: Array<String>) {
        println(baseUrl(start(args.firstOrNull()?.toInt() ?: 0)))
    }

    fun baseUrl(server: HttpServer) = "http://127.0.0.1:${server.address.port}/v1"

    /**
     * This stub accepts any API key because it never reads the Authorization header, while the
     * OpenAI API answers 401 to a missing or wrong key.
     */
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val body = if (exchange.requestMethod == "POST" && exchange.requestURI.path.endsWith("/chat/completions")) {
                Json.mapper.writeValueAsBytes(answer(Json.mapper.readTree(exchange.requestBody)))
            } else null
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    /**
     * The model named in the request is ignored here, while the OpenAI API refuses a model it does
     * not know.
     */
    private fun answer(request: JsonNode): Map<String, Any?> {
        val messages = request.path("messages").toList()
        val prompt = messages.first { it.path("role").asString("") == "user" }.path("content").asString("")
        val goal = GOAL.find(prompt)?.groupValues?.get(1) ?: prompt
        val called = messages.flatMap { it.path("tool_calls") }
            .associate { it.path("id").asString("") to it.path("function").path("name").asString("") }
        val results = messages.filter { it.path("role").asString("") == "tool" }
            .map { called[it.path("tool_call_id").asString("")] to it.path("content").asString("") }
        val offered = request.path("tools").toList().map { it.path("function") }
        val reading = offered.filter { it.path("name").asString("") != WRITE_PAGE }
        val turn = messages.size

        // read the code first: every reading tool once, about what the chat named
        if (reading.isNotEmpty() && reading.none { it.path("name").asString("") in called.values }) {
            val about = ABOUT.find(prompt)?.groupValues?.get(1) ?: goal
            return reply(turn, calls = reading.map { tool ->
                val properties = tool.path("parameters").path("properties")
                val strings = tool.path("parameters").path("required").toList().map { it.asString("") }
                    .filter { properties.path(it).path("type").asString("") == "string" }
                tool.path("name").asString("") to strings.associateWith { about }
            })
        }
        val written = results.lastOrNull { it.first == WRITE_PAGE }?.second
        if (offered.isEmpty() || written != null && "Passed the check" in written && "Fix these" !in written) {
            return reply(turn, content = Json.mapper.writeValueAsString(mapOf("summary" to summary(goal))))
        }
        val read = results.filter { it.first != WRITE_PAGE }.map { it.second.lines().take(QUOTED_LINES).joinToString("\n") }
        val current = CURRENT.find(prompt)?.groupValues?.get(1)
        val html = if (current == null) page(goal, read) else changed(current, goal)
        return reply(turn, calls = listOf(WRITE_PAGE to mapOf("title" to goal, "html" to html, "summary" to summary(goal))))
    }

    private fun summary(goal: String) = "${goal.replaceFirstChar { it.uppercase() }}, one step at a time."

    // a step for each phrase of the goal, then what the code tools read, quoted
    private fun page(goal: String, read: List<String>): String =
        "<!doctype html><html><head><style>$STYLE</style></head><body><h1>${escape(goal)}</h1>" +
            goal.split(PHRASES).map { it.trim() }.filter { it.isNotEmpty() }.joinToString("") { step(it) } +
            read.joinToString("") { "<blockquote><pre>${escape(it)}</pre></blockquote>" } +
            "<script>$SCRIPT</script></body></html>"

    // the page as it stands, with the change as one more step
    private fun changed(current: String, change: String): String {
        val at = current.indexOf("<script").takeIf { it >= 0 } ?: current.length
        return current.substring(0, at) + step(change) + current.substring(at)
    }

    private fun step(text: String) = "<div class=\"step\">${URL.replace(escape(text)) { "<a href=\"${it.value}\">${it.value}</a>" }}</div>"

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Every reply here finishes with stop or tool_calls and carries no usage, while the OpenAI API
     * also returns length when output is cut off and reports usage counts. MakerLoop's tooLong
     * branch is therefore never reached against this stub.
     */
    private fun reply(turn: Int, content: String? = null, calls: List<Pair<String, Map<String, String>>> = emptyList()) = mapOf(
        "id" to "stand-in-$turn",
        "object" to "chat.completion",
        "created" to System.currentTimeMillis() / 1000,
        "model" to "stand-in",
        "choices" to listOf(
            mapOf(
                "index" to 0,
                "message" to mapOf(
                    "role" to "assistant",
                    "content" to content,
                    "tool_calls" to calls.mapIndexed { i, (name, args) ->
                        mapOf(
                            "id" to "call-$turn-$i",
                            "type" to "function",
                            "function" to mapOf("name" to name, "arguments" to Json.mapper.writeValueAsString(args)),
                        )
                    }.ifEmpty { null },
                ),
                "finish_reason" to if (calls.isEmpty()) "stop" else "tool_calls",
            ),
        ),
    )

    private const val WRITE_PAGE = "write_page"
    private const val QUOTED_LINES = 3
    private val GOAL = Regex("""^(?:Explain with a page|Change the page): (.+)$""", RegexOption.MULTILINE)
    private val ABOUT = Regex("""It is about: (.+?)(?:, |\.\s|\.?$)""", RegexOption.MULTILINE)
    private val CURRENT = Regex("""```html\n(.*?)\n```""", RegexOption.DOT_MATCHES_ALL)
    private val PHRASES = Regex("""[,;]|\s+(?:as|and|then)\s+""")
    private val URL = Regex("""https?://[^\s<>"']+""")
    private const val STYLE = "body{margin:16px;background:var(--bg);color:var(--text);font-family:var(--sans)}" +
        ".step{margin:8px 0;padding:8px 12px;border:1px solid var(--line);border-radius:var(--r);opacity:.5}" +
        ".step.on{opacity:1;border-color:var(--accent)}pre{white-space:pre-wrap;overflow-wrap:anywhere;font-family:var(--mono)}"
    private const val SCRIPT = "var steps = document.querySelectorAll('.step');" +
        "function show(n) { steps.forEach(function (s, i) { s.classList.toggle('on', i === n); }); }" +
        "show(0); parent.postMessage({ explainer: 1, type: 'timeline', steps: steps.length }, '*');" +
        "addEventListener('message', function (e) { var d = e.data; if (d && d.explainer === 1 && d.type === 'step') show(d.index); });"
}
