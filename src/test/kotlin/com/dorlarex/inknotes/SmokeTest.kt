package com.dorlarex.inknotes

import com.dorlarex.inknotes.ui.LibraryActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun starts() {
        assertTrue(RuntimeEnvironment.getApplication() is InkNotesApp)
        val a = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        assertTrue(a.window.decorView.width >= 0)
    }
}
