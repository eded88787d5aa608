package com.altatix.chatagent

/** A failure told to the model, with what to do [next]. */
class ToolFailure(message: String, val next: String) : Exception(message)
