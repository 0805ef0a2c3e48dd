/*
 * Tests the app lock and the settings screen. A @Before step resets AppLock's private started,
 * unlocked and asking fields by reflection. The lock tests start LibraryActivity with a secure
 * keyguard and requireUnlock on. They then return UnlockActivity's credential result, showing that
 * OK lifts the cover while a cancel keeps it. The settings test flips choices on SettingsActivity
 * and checks that a new notebook and NoteActivity use them.
 */
package com.dorlarex.inknotes

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.dorlarex.inknotes.Screen.idle
import com.dorlarex.inknotes.Screen.next
import com.dorlarex.inknotes.Screen.start
import com.dorlarex.inknotes.Screen.tap
import com.dorlarex.inknotes.Screen.texts
import com.dorlarex.inknotes.data.Library
import com.dorlarex.inknotes.data.Prefs
import com.dorlarex.inknotes.data.Template
import com.dorlarex.inknotes.ink.StrokeRenderer
import com.dorlarex.inknotes.ui.AppLock
import com.dorlarex.inknotes.ui.LibraryActivity
import com.dorlarex.inknotes.ui.NoteActivity
import com.dorlarex.inknotes.ui.RecognitionActivity
import com.dorlarex.inknotes.ui.SettingsActivity
import com.dorlarex.inknotes.ui.UnlockActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAndLockTest {
    /**
     * Its Robolectric shadow sets whether the device counts as having a screen lock.
     */
    private val keyguard = Screen.app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    /** AppLock is one object for the process; each test starts it as a fresh app would. */
    @Before fun freshLock() {
        // The values match a fresh process: started 0, unlocked false and asking false.
        for (f in listOf("started" to 0, "unlocked" to false, "asking" to false))
            AppLock::class.java.getDeclaredField(f.first).apply { isAccessible = true }.set(AppLock, f.second)
    }

    /**
     * The lock hides the content view, and any visibility other than VISIBLE counts as covered.
     */
    private fun covered(a: Activity) = a.findViewById<View>(android.R.id.content)!!.visibility != View.VISIBLE

    @Test fun requireUnlockCoversTheAppUntilTheCredentialIsConfirmed() {
        shadowOf(keyguard).setIsDeviceSecure(true)
        Prefs(Screen.app).requireUnlock = true
        val shelf = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        idle()
        assertTrue(covered(shelf.get()))
        // UnlockActivity is built from the intent the shelf started. It then receives RESULT_OK
        // for the credential screen it asked for.
        val prompt = Robolectric.buildActivity(UnlockActivity::class.java, shadowOf(shelf.get()).nextStartedActivity).setup()
        val unlock = prompt.get()
        shadowOf(unlock).receiveResult(shadowOf(unlock).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertFalse(covered(shelf.get()))
        assertTrue(unlock.isFinishing)
        prompt.pause().stop().destroy()

        // Leaving and coming back asks again; a refusal closes the app.
        shelf.pause().stop(); idle()
        shelf.restart().start().resume(); idle()
        assertTrue(covered(shelf.get()))
        val again = next(shelf.get(), UnlockActivity::class.java)
        // RESULT_CANCELED finishes the prompt and the shelf stays covered.
        shadowOf(again).receiveResult(shadowOf(again).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(again.isFinishing)
        assertTrue(covered(shelf.get()))
    }

    /**
     * requireUnlock is on but the keyguard is never set secure. Nothing covers the shelf, no
     * prompt starts, and the settings screen hides the Require unlock row.
     */
    @Test fun nothingIsAskedWithTheSwitchOffOrNoScreenLock() {
        Prefs(Screen.app).requireUnlock = true
        val a = start(LibraryActivity::class.java)
        assertFalse(covered(a))
        assertNull(shadowOf(a).nextStartedActivity)
        val s = start(SettingsActivity::class.java)
        assertFalse("Require unlock" in texts(s.window.decorView))
    }

    @Test fun settingsChangedOnTheScreenAreWhatTheNoteScreenAndNewNotebooksUse() {
        shadowOf(keyguard).setIsDeviceSecure(true)
        val s = start(SettingsActivity::class.java)
        assertTrue("Standard drawing, no display daemon" in texts(s.window.decorView))
        assertTrue(texts(s.window.decorView).any { it.startsWith("stroke commit") })
        // The end of the test checks the result: pressure off, finger drawing and pinch on, and
        // Grid as the default template.
        tap(s, "Pen pressure"); tap(s, "Draw with finger"); tap(s, "Pinch to zoom"); tap(s, "Grid")
        tap(s, "Require unlock")
        assertTrue(Prefs(s).requireUnlock)
        tap(s, "Recognition")
        // next() requires that the Recognition row started RecognitionActivity.
        next(s, RecognitionActivity::class.java)

        val nb = Library(Screen.app).create("New", Prefs(s).defaultTemplate)
        assertEquals(Template.GRID, nb.template)
        val note = start(NoteActivity::class.java,
            Intent(Screen.app, NoteActivity::class.java).putExtra(NoteActivity.EXTRA_NOTEBOOK, nb.id))
        assertTrue(note.canvas.pinchEnabled && note.canvas.fingerDraws)
        assertFalse(StrokeRenderer.pressureEnabled)
    }
}
