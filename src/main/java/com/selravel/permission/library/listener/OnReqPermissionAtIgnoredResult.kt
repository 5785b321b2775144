package com.selravel.permission.library.listener

import android.app.Activity

/** [OnReqPermissionResult] that also offers the app settings when a permission is permanently denied. */
abstract class OnReqPermissionAtIgnoredResult(activity: Activity) : OnReqPermissionResult(activity)
