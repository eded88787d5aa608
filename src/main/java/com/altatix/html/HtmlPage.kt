package com.altatix.html

/** A page that passed the check; [timeline] when its script announces steps. */
data class HtmlPage(
    val title: String,
    val html: String,
    val summary: String,
    val timeline: Boolean,
)
