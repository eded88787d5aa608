/*
 * Checks HtmlCheck.check on pages it must refuse, with one problem each. It also checks pages it
 * accepts: the title is trimmed, the timeline is found, and a missing summary or timeline gives a
 * warning.
 */
package com.altatix.html

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class HtmlCheckTest {
    private val check = HtmlCheck()

    private fun problems(html: String, title: String = "A title") =
        assertIs<HtmlResult.Refused>(check.check(title, html, "summary")).problems

    @Test
    fun `what cannot be shown is refused, each problem said`() {
        // A blank title together with a blank page gives two problems.
        assertEquals(2, problems(" ", title = "").size)
        // 200,001 x's inside <p></p> make 200,008 characters, the length the message must begin
        // with.
        assertTrue(problems("<p>" + "x".repeat(200_001) + "</p>").single().startsWith("The page is 200008 characters"))
        for (remote in listOf(
            "<img src=\"https://example.com/a.png\">", "<a href='//cdn.example.com/x'>x</a>",
            "<style>body { background: url(http://example.com/b.png) }</style>", "<style>@import 'https://example.com/c.css';</style>",
        )) {
            // Each remote form, https or protocol-relative, in src, href, url() or @import, gives
            // one problem that names the host.
            assertTrue(problems(remote).single().contains("example.com"), remote)
        }
        for (reaching in listOf("fetch('/data')", "new WebSocket(u)", "new EventSource(u)", "new XMLHttpRequest()")) {
            assertTrue(problems("<script>$reaching</script>").single().startsWith("It calls the network"), reaching)
        }
        assertTrue(problems("<script>top.location = '#'</script>").single().startsWith("It navigates"))
        assertTrue(problems("<a target=\"_parent\" href=\"#a\">a</a>").single().startsWith("It navigates"))
        assertTrue(problems("<form><input></form>").single().startsWith("It has a form"))
    }

    @Test
    fun `a page that stays in the card is accepted, warned of a missing summary and timeline`() {
        val stepped = "<a href=\"#step\">x</a><script>parent.postMessage({ explainer: 1, type: 'timeline', steps: 2 }, '*')</script>"
        val accepted = assertIs<HtmlResult.Accepted>(check.check(" Steps ", stepped, "It steps."))
        // The title comes back trimmed, and timeline is true because the script posts type
        // 'timeline'.
        assertEquals(HtmlPage("Steps", stepped, "It steps.", true), accepted.page)
        assertEquals(emptyList(), accepted.warnings)

        val bare = assertIs<HtmlResult.Accepted>(check.check("Still", "<p>still</p>", ""))
        assertEquals(false, bare.page.timeline)
        // An empty summary and a missing timeline post each give one warning, in that order, and
        // the page is still accepted.
        assertTrue(bare.warnings.size == 2 && bare.warnings[0].startsWith("There is no summary") && bare.warnings[1].startsWith("No timeline"))
    }
}
