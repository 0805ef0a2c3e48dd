/*
 * Shows the system's device-credential prompt and reports the outcome to AppLock. A successful
 * unlock calls AppLock.opened and closes the activity. Any other result calls AppLock.refused and
 * leaves the activity open. If no prompt intent is returned or starting it throws,
 * AppLock.couldNotAsk is called and the activity finishes.
 */
package com.dorlarex.inknotes.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle

/** Hosts the system's screen-lock question for [AppLock]; draws nothing itself. */
class UnlockActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state means the prompt was already started before the activity was recreated, so
        // it is not started a second time.
        if (savedInstanceState != null) return
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        val ask: Intent? = km.createConfirmDeviceCredentialIntent("Notes", "Unlock to open your notes")
        try {
            // A null intent is thrown so that it takes the same couldNotAsk path as a failed
            // start.
            if (ask == null) throw IllegalStateException("no screen lock prompt")
            startActivityForResult(ask, ASK)
        } catch (e: Exception) {
            AppLock.couldNotAsk(this)
            finish()
        }
    }

    @Deprecated("Activity result of the screen-lock prompt")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result of this activity's own prompt is acted on.
        if (requestCode != ASK) return
        if (resultCode == RESULT_OK) { AppLock.opened(); finish() } else AppLock.refused(this)
    }

    private companion object { const val ASK = 1 }
}
