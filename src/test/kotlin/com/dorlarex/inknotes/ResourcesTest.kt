/*
 * Checks that every field of R's nested classes resolves to the same id through getIdentifier.
 */
package com.dorlarex.inknotes

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** The packaged resources carry the ids that R.java holds. */
    @Test fun everyIdInRJavaNamesItsPackagedResource() {
        val res = Screen.app.resources
        val ids = R::class.java.declaredClasses.flatMap { type ->
            type.declaredFields.map { "${type.simpleName}/${it.name}" to it.getInt(null) }
        }
        // Exactly eleven ids are expected, so adding a resource changes this count.
        assertEquals(11, ids.size)
        for ((name, id) in ids) {
            // Style lookups use dots where R's field names have underscores.
            val resource = if (name.startsWith("style/")) name.replace('_', '.') else name
            assertEquals(name, id, res.getIdentifier(resource, null, Screen.app.packageName))
        }
        assertEquals("Notes", res.getString(R.string.app_name))
    }
}
