/*
 * Checks ExplainerLoop's read budget with StandInModel. The model asks for both code tools in one
 * reply, only the first runs, and the page it then writes quotes the spent wording.
 */
package com.altatix.explainer

import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.ToolRegistry
import com.altatix.html.HtmlCheck
import com.altatix.html.PageLook
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ExplainerLoopTest {
    @Test
    fun `past the read budget a code tool is not run and gets the spent wording`() = runBlocking {
        val first = StandIn.CodeTool("read_file", "fun guess() = 50")
        val second = StandIn.CodeTool("find_usages", "guess() in Game.kt")
        val draft = PageDraft()
        val write = WritePageTool(draft, HtmlCheck(), PageLook.NONE)
        val reads = mutableListOf<ToolRead>()
        // With readBudget 1, the first read of 16 characters spends the budget, so find_usages
        // gets the spent text in its place. write_page is in own and still runs.
        val loop = ExplainerLoop(StandIn.models, ToolRegistry(listOf(first, second, write)), setOf(write.name), { reads += it }, readBudget = 1)
        loop.run(ExplainerAgent.SYSTEM, "Explain with a page: the guess", 3)
        assertEquals(listOf("read_file"), reads.map { it.tool })
        assertEquals(emptyList(), second.asked)
        assertTrue(ExplainerLoop.SPENT.lines().first() in draft.best!!.first.html)
    }
}
