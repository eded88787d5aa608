/*
 * Holds a nullable page plus optional seen data, summary text and problem list, each defaulting
 * when omitted.
 */
package com.altatix.explainer

import com.altatix.html.HtmlPage
import com.altatix.html.PageSeen

data class ExplainResult(
    val page: HtmlPage?,
    val seen: PageSeen? = null,
    val summary: String = "",
    val problems: List<String> = emptyList(),
)
