package com.dorlarex.inknotes

import android.app.Application
import com.dorlarex.inknotes.ui.AppLock

/** The application: installs the app lock, which watches every screen. */
class InkNotesApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLock.install(this)
    }
}
