package com.altatix.ai

/** A failure of the AI, worded for people; [code] says which kind. */
class AiFailure(val code: String, message: String) : Exception(message)
