package com.dorlarex.inknotes

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.dorlarex.inknotes.stubs.DownloadsProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (see README): launches the manifest's launcher activity as the device would,
 * through the Application class, lets it settle, prints the texts on screen and writes a PNG of
 * it to target/screen.png (or -Dscreen=PATH).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
        val app = Screen.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val a = Screen.start(cls, launch)
        Screen.idle(500)
        println("Screen: ${a.javaClass.simpleName}")
        Screen.texts(a.window.decorView).forEach { println("  $it") }
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val out = File(System.getProperty("screen") ?: "target/screen.png")
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${out.absolutePath}")
    }
}
