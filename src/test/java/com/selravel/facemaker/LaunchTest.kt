/*
 * Robolectric tests of how the app starts. Robolectric only records the activities that are
 * started, so each recorded intent is taken and built by hand into the next screen: the launcher,
 * then EntryActivity, then MainActivity. Host.setUp runs before each test, and waitUntil drives
 * the main looper while background work reports back. A second test refuses the storage request
 * and checks that a toast appears and the screen closes. show prints each screen's view tree.
 */
package com.selravel.facemaker

import android.Manifest
import android.view.View
import android.view.ViewGroup
import com.selravel.facemaker.ui.EntryActivity
import com.selravel.facemaker.ui.TransparentActivity
import com.selravel.facemaker.ui.tab.HomeFragment
import com.selravel.facemaker.ui.tab.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The README's start command: the launcher leads through EntryActivity to MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun launcherOpensMainWithHomeTabThenThePiracyCheckStopsIt() {
        // Granted up front, so EntryActivity goes on to MainActivity without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        val launcher = Robolectric.buildActivity(TransparentActivity::class.java).setup().get()
        // nextStartedActivity removes the recorded intent from the queue, and the intent is then
        // fed to buildActivity.
        val entryIntent = shadowOf(app).nextStartedActivity
        assertEquals(EntryActivity::class.java.name, entryIntent.component!!.className)
        show(launcher)

        val entry = Robolectric.buildActivity(EntryActivity::class.java, entryIntent).setup().get()
        show(entry)
        // peek leaves the intent queued for the next line to take.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val mainIntent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)

        val controller = Robolectric.buildActivity(MainActivity::class.java, mainIntent)
        // MainActivity's check fails on a main-looper task, so its exception surfaces from
        // waitUntil. The message is checked below, and that check also tells it apart from a
        // timeout, which is a RuntimeException as well.
        val stopped = assertThrows(RuntimeException::class.java) {
            controller.setup()
            waitUntil { false }
        }
        val main = controller.get()
        show(main)
        // The home tab's fragment is found by a tag equal to its class name.
        assertTrue(main.supportFragmentManager.findFragmentByTag(HomeFragment::class.java.name)!!.isAdded)
        // The stand-in refuses the piracy check: MainActivity shows the server's message and stops.
        println("Piracy check: \"${ShadowToast.getTextOfLatestToast()}\", then: ${stopped.message}")
        assertEquals("当前安装包未通过正版校验，请到应用市场下载正版", ShadowToast.getTextOfLatestToast())
        assertEquals("盗版不提倡啊", stopped.message)
    }

    @Test
    fun storageDeniedToastsAndCloses() {
        val entry = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        val request = shadowOf(entry).lastRequestedPermission
        // -1 is PERMISSION_DENIED, given here for every requested permission.
        entry.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { -1 })
        waitUntil { entry.isFinishing }
        assertEquals("请授予存储权限", ShadowToast.getTextOfLatestToast())
    }

    /** Prints a screen and the views it shows, so that the start command shows what opens. */
    private fun show(activity: android.app.Activity) {
        println("Screen: ${activity.javaClass.simpleName}")
        // Prints each visible view indented by depth, with its id's entry name and any non-empty
        // text. Hidden views are skipped together with their children.
        fun dump(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            // runCatching covers ids that have no resource entry, for which the lookup throws.
            val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            val text = (v as? android.widget.TextView)?.text?.takeIf { it.isNotEmpty() }
            println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
            if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
        }
        dump(activity.window.decorView.findViewById(android.R.id.content), 1)
    }
}
