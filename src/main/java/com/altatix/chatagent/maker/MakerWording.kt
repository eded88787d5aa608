package com.altatix.chatagent.maker

/** What a [MakerLoop] tells its model, and the [purpose] its failures name. */
data class MakerWording(
    val purpose: String,
    val spent: String,
    val lastRound: String,
    val answerNow: String,
    val tooLong: String,
)
