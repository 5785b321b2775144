package com.selravel.permission.library.listener

import android.app.Activity

/**
 * Result of ezpermission.requestPermission. With [settingsPromptActivity] set, a permanently
 * denied permission also brings up a dialog leading to the app's settings on that activity.
 */
abstract class OnReqPermissionResult(internal val settingsPromptActivity: Activity? = null) {

    /** The permissions held after the request; called only when there is at least one. */
    abstract fun onGranted(permissions: ArrayList<String>)

    /** The permissions not granted; called only when there is at least one. */
    abstract fun onDenied(permissions: ArrayList<String>)
}
