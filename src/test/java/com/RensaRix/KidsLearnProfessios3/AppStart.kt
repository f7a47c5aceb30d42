/*
 * Runs the launcher under Robolectric with the settings server and the Dorlebex ad server started,
 * waits until the CAS test activity's banner has content, then prints the visible view tree and
 * saves the window as a PNG. The server URLs go into system properties before the launcher is
 * built, so its SDK setup reads them.
 */
package com.RensaRix.KidsLearnProfessios3

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.cleversolutions.ads.testsuit.CASTestActivity
import com.cleversolutions.await
import com.cleversolutions.internal.RemoteSettingsLoader
import com.dorlebex.sdk.api.server_connect.ServerConnector
import com.dorlebex.server.DorlebexAdServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.SettingsServer
import java.io.File
import java.time.Duration

/**
 * Starts the app (README): the launcher under Robolectric with the stand-in servers up. Prints what
 * the screen shows and writes target/screenshots/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    private fun printTree(view: View, indent: String) {
        // A hidden view is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val state = (view as? CompoundButton)?.let { if (it.isChecked) " [on]" else " [off]" } ?: ""
        println(indent + view.javaClass.simpleName + text + state)
        // Each level of the tree adds two spaces of indent.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }

    @Test
    fun start() {
        val settings = SettingsServer()
        System.setProperty(RemoteSettingsLoader.URL_PROPERTY, settings.url)
        val dorlebex = DorlebexAdServer.start()
        System.setProperty(ServerConnector.SERVER_URL_PROPERTY, dorlebex.url)
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The launcher starts the test activity itself; the intent it sent builds that activity
        // here, so it runs with the launcher's extras.
        val suite = Robolectric.buildActivity(CASTestActivity::class.java, shadowOf(launcher).nextStartedActivity)
            .setup().get()
        await { (CASTestActivity.banner?.childCount ?: 0) > 0 }
        // Advances the looper clock by one second, running the tasks that fall due, before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = suite.window.decorView
        printTree(root, "")
        // The bitmap takes the size of the decor view, which must already be laid out with a
        // nonzero width and height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        settings.stop()
        dorlebex.stop()
    }
}
