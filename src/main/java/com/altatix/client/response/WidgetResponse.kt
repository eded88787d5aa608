package com.altatix.client.response

/** A widget for the chat's client to show: its [type] says how, [data] what. */
data class WidgetResponse(
    val id: String,
    val type: String,
    val title: String,
    val data: Map<String, Any?>,
)
