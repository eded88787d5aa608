package com.altatix.explainer

import com.altatix.html.HtmlKit
import com.altatix.html.PageLook
import com.altatix.html.PageSeen
import com.microsoft.playwright.Browser
import com.microsoft.playwright.BrowserType
import com.microsoft.playwright.Page
import com.microsoft.playwright.Playwright
import com.microsoft.playwright.PlaywrightException
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Looks at a page through a headless Chrome: loads it with the network cut off, walks through its
// steps, and reports the errors it raised and the layout problems it shows.
class ChromePageLook(
    private val width: Int = 640,
    private val stepMillis: Long = 250,
    private val most: Long = 20_000,
) : PageLook {

    // every browser call runs on this one daemon thread
    internal val thread: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor {
        // As a daemon, this thread does not keep the JVM running.
        Thread(it, "page-look").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    /**
     * One look at a time, so the shared browser and these fields are never used by two pages at
     * once.
     */
    private val one = Mutex()
    private var playwright: Playwright? = null
    private var browser: Browser? = null
    private var missing = false

    override suspend fun look(html: String): PageSeen? = one.withLock {
        if (missing) return null // no Chrome to look with: report nothing

        // Null here means the time ran out. Otherwise the outcome holds either the finding or the
        // failure.
        val outcome = withTimeoutOrNull(most, SeenOnThread(this, html))
        if (outcome != null) {
            // On success the finding is returned as is, and it is null when no Chrome could be
            // started.
            val failure = outcome.exceptionOrNull() ?: return outcome.getOrNull()
            // Browser calls run on the page-look thread, so closing does too.
            runInterruptible(thread) { stop() } // it may have died under us: do not keep the carcass
            return PageSeen(listOf("the browser could not load it: ${failure.message?.lineSequence()?.firstOrNull()}"))
        }

        // timed out: the page may still be running, so drop the browser and start fresh next time
        runInterruptible(thread) { stop() }
        // Whole seconds by integer division: 20_000 shows as 20 s, and 1_500 would show as 1 s.
        PageSeen(listOf("it did not finish within ${most / 1000} s: a loop that never ends, or far too much work"))
    }

    internal fun seen(html: String): PageSeen? {
        val browser = browser() ?: return null
        val context = browser.newContext(
            Browser.NewContextOptions()
                .setViewportSize(width, VIEW_HEIGHT)
                .setJavaScriptEnabled(true), // a broken script is the thing being looked for
        )
        try {
            context.route("**/*") { it.abort() } // no network: every request the page makes is aborted
            val page = context.newPage()
            page.setDefaultTimeout(10_000.0)
            val errors = mutableListOf<String>()
            var at = "while loading"
            // The label is read when the error fires, so each error carries the step showing at
            // that moment.
            page.onPageError { errors += "$at: $it" }
            page.onConsoleMessage { if (it.type() == "error") errors += "$at: ${it.text()}" }

            // the viewer's theme, with the probe injected ahead of the page's own script
            val shown = HtmlKit.document(html, TOKENS)
                .replaceFirst("</style><script>", "</style><script>$PROBE</script><script>")
            page.setContent(shown, Page.SetContentOptions().setTimeout(10_000.0))

            // give the page time to run, then walk through its steps, collecting errors after each
            page.waitForTimeout(stepMillis.toDouble())
            fun caught() {
                // splice(0) empties the list, so each posted error is reported once.
                for (message in page.evaluate(CAUGHT) as List<*>) errors += "$at: $message"
            }
            caught()
            // Stays 0 if the page never posted its timeline.
            val steps = (page.evaluate("() => window.__explainSteps || 0") as Number).toInt()
            // Step 0 is the one shown on load. A timeline of 0 or 1 steps sends nothing, and the
            // cap of 60 leaves at most 59 further steps of 250 ms each.
            for (i in 1 until minOf(steps, MOST_STEPS)) {
                // Counted from 1 for the reader, so index 1 reads as step 2.
                at = "at step ${i + 1}"
                page.evaluate("i => window.postMessage({ explainer: 1, type: 'step', index: i }, '*')", i)
                page.waitForTimeout(stepMillis.toDouble())
                caught()
            }

            // a blank page, one too wide, or text too small fail without raising any error
            val box = page.evaluate(LAYOUT) as Map<*, *>
            val wide = (box["width"] as Number).toInt()
            val tall = (box["height"] as Number).toInt()
            val layout = mutableListOf<String>()
            if ((box["visible"] as Number).toInt() == 0) {
                layout += "nothing shows: the page is blank"
            }
            // One pixel of slack, so 641 px passes at a width of 640.
            if (wide > width + 1) {
                layout += "it is ${wide}px wide, wider than the card's ${width}px: " +
                    "let it wrap or scale to the width"
            }
            val small = (box["small"] as Number).toInt()
            if (small > 0) {
                layout += "$small pieces of text are smaller than 10px: too small to read"
            }

            // The same error can arrive more than once, so repeats are dropped.
            return PageSeen(errors.distinct(), layout, steps, tall)
        } finally {
            // Always closed, even on failure. The browser itself is kept for the next look.
            context.close()
        }
    }

    // A Chrome that cannot be started counts as missing.
    private fun browser(): Browser? {
        // A browser that lost its connection is replaced.
        browser?.let { if (it.isConnected) return it }
        return try {
            val started = playwright ?: Playwright.create(
                Playwright.CreateOptions().setEnv(mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1")),
            ).also { playwright = it }
            started.chromium().launch(
                BrowserType.LaunchOptions().setHeadless(true).setChannel("chrome"),
            ).also { browser = it }
        } catch (_: PlaywrightException) {
            // Missing stays set for the life of this object, so later looks return null without
            // trying to launch again.
            missing = true
            stop()
            null
        }
    }

    private fun stop() {
        // Each close is guarded, so a failing browser close still closes Playwright and clears
        // both fields.
        runCatching { browser?.close() }
        runCatching { playwright?.close() }
        browser = null
        playwright = null
    }

    private companion object {
        const val VIEW_HEIGHT = 900

        const val MOST_STEPS = 60

        // collects the errors the page posts, and the number of steps its timeline has
        const val PROBE = "window.__explainErrors = []; addEventListener('message', function (e) { " +
            "var d = e.data; if (!d || d.explainer !== 1) return; " +
            "if (d.type === 'timeline') window.__explainSteps = d.steps; " +
            "if (d.type === 'error') window.__explainErrors.push(d.message + (d.line ? ' (line ' + d.line + ')' : '')); });"

        // takes the errors collected so far
        const val CAUGHT = "() => window.__explainErrors.splice(0)"

        const val TOKENS = ":root{--bg:#151110;--surface:#1a1615;--surface-2:#1f1b1a;--raised:#24201f;" +
            "--line:#282423;--line-2:#332f2e;--line-3:#3e3a39;--text:#eae8e6;--text-2:#d4d1cf;" +
            "--muted:#b3b0ae;--dim:#9d9b99;--accent:#9fcf8f;--accent-soft:#9fcf8f14;--green:#8cc79a;" +
            "--blue:#8bb8e8;--red:#ef8f86;--orange:#e8b27a;--purple:#bea6ee;--yellow:#e5c07b;" +
            "--pink:#e8a0c4;--sans:ui-sans-serif,system-ui,sans-serif;--mono:ui-monospace,Menlo,monospace;" +
            "--r:6px;--r-lg:10px;--dur:.2s;--dur-slow:.35s;--ease-out:cubic-bezier(.2,.8,.2,1)}"

        // measures the page: its size, how much of it shows, and how much text is too small to read
        const val LAYOUT = "() => {\n" +
            "      const root = document.documentElement\n" +
            "      const all = [...document.body.querySelectorAll('*')].filter(e => !['SCRIPT', 'STYLE'].includes(e.tagName))\n" +
            "      const visible = all.filter(e => { const r = e.getBoundingClientRect(); const s = getComputedStyle(e); return r.width > 0 && r.height > 0 && s.visibility !== 'hidden' && s.display !== 'none' }).length\n" +
            "      const small = all.filter(e => [...e.childNodes].some(n => n.nodeType === 3 && n.textContent.trim()) && parseFloat(getComputedStyle(e).fontSize) < 10).length\n" +
            "      return { width: Math.max(root.scrollWidth, document.body.scrollWidth), height: Math.ceil(root.getBoundingClientRect().height), visible, small }\n" +
            "    }"
    }
}
