/*
 * Bundles request inputs; only goal is required, while the others default to empty text, null or
 * an empty list.
 */
package com.altatix.explainer

data class ExplainRequest(
    val goal: String,
    val context: String = "",
    val model: String? = null,
    val thinking: String? = null,
    val current: String? = null,
    val conversation: List<String> = emptyList(),
)
