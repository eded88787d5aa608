package com.altatix.ai

/** A model and thinking asked for one run, in place of the settings' own; null keeps theirs. */
data class ModelChoice(val model: String?, val thinking: String?)
