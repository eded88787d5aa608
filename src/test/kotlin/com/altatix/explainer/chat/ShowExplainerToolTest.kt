/*
 * Checks ShowExplainerTool against StandInModel and real Chromium: the widget it returns, when the
 * caller's code tools are used, and which inputs become a ToolFailure.
 */
package com.altatix.explainer.chat

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.explainer.ExplainerAgent
import com.altatix.explainer.StandIn
import com.altatix.html.HtmlPage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ShowExplainerToolTest {
    private val code = StandIn.CodeTool("read_file", "fun guess() = 50")
    private val tool = ShowExplainerTool(ExplainerAgent(StandIn.models, look = StandIn.look)) { listOf(code) }

    private fun call(tool: ShowExplainerTool, args: String) = runBlocking { tool.call(Json.mapper.readTree(args), ToolContext("call-1")) }

    @Test
    fun `the widget holds the page and the summary, and the code is read only with about`() {
        val widget = call(tool, """{"goal": "binary search as a guessing game"}""").widget!!
        assertEquals("explainer", widget.type)
        assertEquals("binary search as a guessing game", (widget.data["page"] as HtmlPage).title)
        assertEquals("Binary search as a guessing game, one step at a time.", widget.data["summary"])
        // code.asked is shared across both calls, so it must still be empty before the call with
        // about.
        assertEquals(emptyList(), code.asked)

        val about = call(tool, """{"goal": "the guess", "about": ["Guess.kt"]}""").widget!!
        assertEquals(listOf("Guess.kt"), code.asked)
        // StandInModel quotes the read text in the page, so the page holds the code line.
        assertTrue("fun guess() = 50" in (about.data["page"] as HtmlPage).html)
    }

    @Test
    fun `no goal, or AI off, is a tool failure`() {
        assertFailsWith<ToolFailure> { call(tool, """{"goal": " "}""") }
        // Where ExplainerAgentTest sees AiFailure and IllegalArgumentException for these cases,
        // the tool call gives a ToolFailure, which ToolRegistry turns into result text.
        assertFailsWith<ToolFailure> { call(ShowExplainerTool(ExplainerAgent(StandIn.off)), """{"goal": "search"}""") }
    }
}
