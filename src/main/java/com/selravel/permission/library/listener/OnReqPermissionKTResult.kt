/*
 * Lets Kotlin callers pass lambdas instead of subclassing OnReqPermissionResult. Each builder call
 * stores a block and returns the same object, and the overridden callbacks run that block, doing
 * nothing when none was set.
 */
package com.selravel.permission.library.listener

import android.app.Activity

/** Builder form: `OnReqPermissionKTResult().onGranted { granted -> }.onDenied { denied -> }`. */
open class OnReqPermissionKTResult internal constructor(activity: Activity?) : OnReqPermissionResult(activity) {

    /**
     * The public form passes no activity, so a denial never leads to the settings dialog.
     */
    constructor() : this(null)

    private var grantedBlock: ((ArrayList<String>) -> Unit)? = null
    private var deniedBlock: ((ArrayList<String>) -> Unit)? = null

    /**
     * A later call replaces the block set earlier.
     */
    fun onGranted(block: (ArrayList<String>) -> Unit): OnReqPermissionKTResult {
        grantedBlock = block
        return this
    }

    fun onDenied(block: (ArrayList<String>) -> Unit): OnReqPermissionKTResult {
        deniedBlock = block
        return this
    }

    override fun onGranted(permissions: ArrayList<String>) {
        grantedBlock?.invoke(permissions)
    }

    override fun onDenied(permissions: ArrayList<String>) {
        deniedBlock?.invoke(permissions)
    }
}
