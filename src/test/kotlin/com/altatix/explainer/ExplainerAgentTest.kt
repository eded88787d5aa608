/*
 * Drives ExplainerAgent.write end to end against StandInModel's local server and real Chromium. It
 * checks the written page, a change to it, a refusal reaching the notifier, refused requests, and
 * code read through the caller's tools. The expected titles, steps and summaries follow from what
 * StandInModel writes for each goal.
 */
package com.altatix.explainer

import com.altatix.ai.AiFailure
import com.altatix.ai.agent.ToolRead
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

// Against the stand-in model and real Chromium.
class ExplainerAgentTest {
    private val agent = ExplainerAgent(StandIn.models, look = StandIn.look)

    @Test
    fun `a page comes back checked, looked at and clean, with a summary`() = runBlocking {
        val result = agent.write(ExplainRequest("binary search as a guessing game from 1 to 100"))
        val page = assertNotNull(result.page)
        assertEquals("binary search as a guessing game from 1 to 100", page.title)
        assertTrue(page.timeline)
        // There are two steps because StandInModel splits the goal at " as ": "binary search" and
        // "a guessing game from 1 to 100".
        assertTrue(result.seen!!.clean && result.seen.steps == 2, "${result.seen}")
        assertEquals("Binary search as a guessing game from 1 to 100, one step at a time.", result.summary)
    }

    @Test
    fun `a change keeps the current page and adds the change`() = runBlocking {
        // When the prompt carries the current page in an html fence, StandInModel inserts the
        // change as one more step before its first <script, so the text before that tag stays as
        // it was.
        val current = agent.write(ExplainRequest("binary search")).page!!.html
        val result = agent.write(ExplainRequest("show the middle guess", current = current))
        val html = result.page!!.html
        assertTrue(html.startsWith(current.substringBefore("<script")) && "show the middle guess" in html, html)
        assertEquals(2, result.seen?.steps)
    }

    @Test
    fun `a page the check refuses ends with no page, the problems, and the notifier told`() = runBlocking {
        val told = mutableListOf<String>()
        val notifier = object : Notifier {
            override fun begin(work: Work) = object : Notifier.Running {
                override fun done() { told += "done" }

                override fun failed(reason: String) { told += reason }

                override fun cancelled() { told += "cancelled" }
            }
        }
        // StandInModel turns the URL in the goal into a link inside a step, which the check
        // refuses as a network load. One problem is expected, and the notifier is ended once,
        // through failed.
        val result = ExplainerAgent(StandIn.models, look = StandIn.look, notifier = notifier)
            .write(ExplainRequest("the guessing game at https://example.com/game"))
        assertNull(result.page)
        assertEquals(1, result.problems.size)
        assertTrue(result.problems[0].startsWith("It loads https://example.com/game from the network"))
        assertEquals(listOf("The page did not pass: ${result.problems[0]}"), told)
    }

    @Test
    fun `AI off and a blank goal are refused`() {
        // Default AiSettings leave the base URL and the model blank, so AI is unavailable and
        // write fails with code AI_OFF. A whitespace goal gives an IllegalArgumentException.
        val off = assertFailsWith<AiFailure> { runBlocking { ExplainerAgent(StandIn.off).write(ExplainRequest("search")) } }
        assertEquals("AI_OFF", off.code)
        assertFailsWith<IllegalArgumentException> { runBlocking { agent.write(ExplainRequest("  ")) } }
    }

    @Test
    fun `the code is read before the page is written, handed on and quoted`() = runBlocking {
        val code = StandIn.CodeTool("read_file", "fun guess(low: Int, high: Int) = (low + high) / 2")
        val reads = mutableListOf<ToolRead>()
        // StandInModel takes the path from "It is about: Guess.kt." in the prompt, calls each
        // reading tool once with it, and quotes up to three lines of what it read in the page.
        val request = ExplainRequest("how guess halves the range", context = "It is about: Guess.kt. Read these first.")
        val result = agent.write(request, listOf(code)) { reads += it }
        assertEquals(listOf("Guess.kt"), code.asked)
        assertEquals(listOf(ToolRead("read_file", code.text)), reads)
        assertTrue("fun guess(low: Int, high: Int) = (low + high) / 2" in result.page!!.html)
    }
}
