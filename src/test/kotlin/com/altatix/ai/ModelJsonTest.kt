/*
 * Checks ModelJson.objectIn on bare, fenced, nested and string-braced objects, and on text with
 * none.
 */
package com.altatix.ai

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ModelJsonTest {
    @Test
    fun `finds the object alone, fenced or among words, braces in strings aside`() {
        assertEquals("{\"a\":1}", ModelJson.objectIn("{\"a\":1}"))
        assertEquals("{\"a\":{\"b\":2}}", ModelJson.objectIn("Done.\n```json\n{\"a\":{\"b\":2}}\n```\nThen {more}"))
        assertEquals("{\"s\":\"a } and \\\" {\"}", ModelJson.objectIn("here: {\"s\":\"a } and \\\" {\"} ok"))
        assertNull(ModelJson.objectIn("no object here"))
        // Depth never returns to zero here, so the scan ends with null.
        assertNull(ModelJson.objectIn("{\"cut\": "))
    }
}
