package com.altatix.notification

import com.altatix.ai.AiFailure
import com.altatix.chatagent.ToolFailure

/**
 * Messages of other exceptions may not be worded for people, so they give way to fallback.
 */
object FailureReason {
    /** The message of a failure written for people, an [AiFailure] or a [ToolFailure]; else [fallback]. */
    fun of(e: Throwable, fallback: String): String = when (e) {
        is AiFailure, is ToolFailure -> e.message ?: fallback
        else -> fallback
    }
}
