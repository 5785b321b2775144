/*
 * Runtime permissions are checked here and the outcome is reported to an OnReqPermissionResult.
 * requestPermission removes duplicates and splits the permissions into held and missing. When some
 * are missing and a live FragmentActivity is found by unwrapping the context, a
 * PermissionRequestFragment with no view is added. In onCreate the fragment asks the system; in
 * onRequestPermissionsResult it sorts the answers, removes itself and hands both lists to deliver.
 * deliver calls onGranted and then onDenied, each only for a non-empty list. If the listener
 * carries an activity, deliver also offers the app settings for denied permissions the system no
 * longer asks about.
 */
package com.selravel.permission.library

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.selravel.permission.library.listener.OnReqPermissionResult

/**
 * Runtime permissions. Permissions already held count as granted at once; the others are asked
 * for through a headless fragment of the calling activity, and the listener then gets the granted
 * and the denied lists (each only when not empty).
 */
@Suppress("ClassName")
object ezpermission {

    /**
     * Example: asking for CAMERA, CAMERA and RECORD_AUDIO while only CAMERA is held checks two
     * permissions and leaves granted = [CAMERA] and missing = [RECORD_AUDIO]. The fragment then
     * asks only for RECORD_AUDIO.
     */
    fun requestPermission(context: Context, listener: OnReqPermissionResult, vararg permissions: String) {
        val granted = ArrayList<String>()
        val missing = ArrayList<String>()
        permissions.distinct().forEach {
            if (ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED) {
                granted.add(it)
            } else {
                missing.add(it)
            }
        }
        // A context that unwraps to no activity, or to one that is not a FragmentActivity, gives
        // null here. Every missing permission is then reported as denied without a prompt.
        val activity = findActivity(context) as? FragmentActivity
        if (missing.isEmpty() || activity == null || activity.isFinishing || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // nothing to ask, or no screen to ask on: what is missing stays denied
            deliver(listener, granted, missing)
            return
        }
        val fragment = PermissionRequestFragment()
        fragment.setRequest(listener, granted, missing)
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state, where commit would throw.
        activity.supportFragmentManager.beginTransaction()
            .add(fragment, PermissionRequestFragment.TAG)
            .commitAllowingStateLoss()
    }

    /**
     * Follows the ContextWrapper chain through baseContext until it meets an Activity. A context
     * that is not a wrapper ends the walk with null.
     */
    private fun findActivity(context: Context): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) {
                return c
            }
            c = c.baseContext
        }
        return null
    }

    /**
     * Both paths lead here: requestPermission calls it directly when nothing is asked, and the
     * fragment calls it after the system answers.
     */
    internal fun deliver(listener: OnReqPermissionResult, granted: ArrayList<String>, denied: ArrayList<String>) {
        if (granted.isNotEmpty()) {
            listener.onGranted(granted)
        }
        if (denied.isEmpty()) {
            return
        }
        listener.onDenied(denied)
        val activity = listener.settingsPromptActivity ?: return
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        // no rationale after a denial: the system will not ask again ("don't ask again")
        val ignored = denied.filter { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        // Only permissions with no rationale go into the dialog. Denied ones that may still be
        // asked again are reported through onDenied but not sent to settings.
        if (ignored.isNotEmpty()) {
            showSettingsDialog(activity, ignored)
        }
    }

    private fun showSettingsDialog(activity: Activity, permissions: List<String>) {
        // Each name is cut to its last dotted segment, one per line, so android.permission.CAMERA
        // becomes CAMERA.
        val names = permissions.joinToString("\n") { it.substringAfterLast('.') }
        AlertDialog.Builder(activity)
            .setTitle("权限被拒绝")
            .setMessage("以下权限已被拒绝且不再询问，请在应用设置中开启：\n$names")
            .setPositiveButton("去设置") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                activity.startActivity(intent)
            }
            .setNegativeButton("取消", null)
            .show()
    }
}

/** Headless fragment that asks for the missing permissions and reports the result once. */
class PermissionRequestFragment : Fragment() {

    private var listener: OnReqPermissionResult? = null
    private var granted = ArrayList<String>()
    private var missing = ArrayList<String>()

    /**
     * Must run before the fragment is added, since onCreate checks for a listener. The lists are
     * kept by reference, and granted is appended to when the answers arrive.
     */
    internal fun setRequest(listener: OnReqPermissionResult, granted: ArrayList<String>, missing: ArrayList<String>) {
        this.listener = listener
        this.granted = granted
        this.missing = missing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) {
            // recreated by the fragment manager: the request's listener is gone
            removeSelf()
            return
        }
        // The fragment's own requestPermissions sends the answer to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(missing.toTypedArray(), REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) {
            return
        }
        // The listener is cleared before anything else, so a repeated result returns early and the
        // listener hears at most once.
        val l = listener ?: return
        listener = null
        val denied = ArrayList<String>()
        missing.forEach {
            // Answers are matched by name, not by position. A permission absent from the arrays,
            // as when they come back empty, counts as denied.
            val i = permissions.indexOf(it)
            if (i in grantResults.indices && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(it)
            } else {
                denied.add(it)
            }
        }
        removeSelf()
        ezpermission.deliver(l, granted, denied)
    }

    private fun removeSelf() {
        // With no fragment manager the call does nothing.
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    internal companion object {
        const val TAG = "ezpermission"
        /**
         * Results carrying any other request code are ignored by onRequestPermissionsResult.
         */
        const val REQUEST_CODE = 0x2e
    }
}
