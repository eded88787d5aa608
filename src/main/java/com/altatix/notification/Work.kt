package com.altatix.notification

/** Work the user is shown while it runs. */
data class Work(val purpose: String, val title: String)
