package com.altatix.client

import tools.jackson.databind.json.JsonMapper

/**
 * One mapper shared by tools, loops and tests, so JSON reads and writes alike everywhere.
 */
object Json {
    /** The one mapper the product reads and writes JSON with. */
    val mapper: JsonMapper = JsonMapper.builder().build()
}
