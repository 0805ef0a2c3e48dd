package com.dorlarex.inknotes.ui

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.dorlarex.inknotes.data.Prefs
import java.util.WeakHashMap

/**
 * One unlock for the whole app.
 *
 * Every activity is watched centrally: when the app comes to the foreground, asking for the screen
 * lock is forced on top of whatever is on it, and the real screen is only shown once that has
 * succeeded.
 */
object AppLock : Application.ActivityLifecycleCallbacks {

    /** Activities currently started. */
    private var started = 0
    /** True once this foreground spell has been satisfied. */
    private var unlocked = false
    /** The system screen-lock question is on screen right now. Asked once, never to pile up. */
    private var asking = false
    /** Activities darkened only for the moment between being laid out and the lock being answered. */
    private val hidden = WeakHashMap<Activity, Boolean>()

    fun install(app: Application) = app.registerActivityLifecycleCallbacks(this)

    /**
     * Whether this moment needs the lock at all. Checked again every time an activity starts, so
     * switching the feature off or removing the device's screen lock takes effect at once.
     */
    fun wanted(ctx: Context): Boolean = Prefs(ctx).requireUnlock && deviceIsSecure(ctx)

    fun deviceIsSecure(ctx: Context): Boolean =
        (ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    /**
     * Registered on the Application, so only activities started after this call are counted.
     */
    override fun onActivityStarted(activity: Activity) {
        // Counted before the UnlockActivity check, so the lock screen itself keeps the count above
        // zero and its own stop is balanced.
        started++
        if (activity is UnlockActivity) return
        // With the lock not wanted, this spell counts as unlocked, so switching it on later does
        // not ask until the app has left the foreground.
        if (!wanted(activity)) { unlocked = true; cover(activity, false); return }
        if (unlocked) { cover(activity, false); return }
        // Cover first, ask second, so the notes do not show before the lock question.
        cover(activity, true)
        // Another activity starting while the question is up stays covered and waits for the same
        // answer.
        if (asking) return
        asking = true
        // Ask once the activity's window has been set up.
        activity.window.decorView.post {
            // The lock may have been answered before this runs; the flag is cleared so a later
            // foreground can ask again.
            if (unlocked) { asking = false; return@post }
            ask(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Floored at zero because a stop can arrive for an activity whose start was never counted.
        started = (started - 1).coerceAtLeast(0)
        if (started == 0) {
            // That was the last of ours on screen: the lock is asked again when the app comes back.
            unlocked = false
            asking = false
        }
        hidden.remove(activity)
    }

    private fun ask(activity: Activity) {
        try {
            activity.startActivity(
                Intent(activity, UnlockActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            )
        } catch (e: Exception) {
            // Leaving the notes covered forever would be worse than letting the person in. This is a
            // failure to reach the lock screen, not a refusal of it, so it gets explained.
            asking = false
            letIn(activity, "The screen lock could not be shown, so the notes opened without it.")
        }
    }

    fun opened() { asking = false; letIn(null) }

    /** The lock question was refused, so the app is closed. */
    fun refused(a: Activity) {
        asking = false
        // finishAffinity closes this task's activities; skipped when the activity is already
        // finishing.
        if (!a.isFinishing) a.finishAffinity()
    }

    /**
     * The lock screen could not even be put up. That is not a refusal of the question, so the answer
     * is not to close the app on them — it is to get them into the notes and say why.
     */
    fun couldNotAsk(a: Activity) {
        asking = false
        letIn(a, "The screen lock could not be shown, so the notes opened without it.")
    }

    /** Marks the app unlocked and uncovers every screen; shows [why] when there is one to give. */
    private fun letIn(activity: Activity?, why: String? = null) {
        unlocked = true
        uncoverAll()
        if (activity != null && why != null) {
            Toast.makeText(activity, why, Toast.LENGTH_LONG).show()
        }
    }

    private fun cover(activity: Activity, on: Boolean) {
        activity.findViewById<View>(android.R.id.content)?.visibility =
            if (on) View.INVISIBLE else View.VISIBLE
        // hidden is weak-keyed, so a covered activity that goes away without a stop is not kept
        // alive by it.
        if (on) hidden[activity] = true else hidden.remove(activity)
    }

    /**
     * Copied first, since cover(false) removes entries from hidden while it is being walked.
     */
    private fun uncoverAll() =
        hidden.keys.toList().forEach { cover(it, false) }

    // Once unlocked, any screen coming back to the front is shown.
    override fun onActivityResumed(activity: Activity) {
        if (unlocked) cover(activity, false)
    }

    override fun onActivityDestroyed(activity: Activity) { hidden.remove(activity) }
    override fun onActivityCreated(activity: Activity, state: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
}
