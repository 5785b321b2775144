package com.selravel.facemaker.entity

import java.io.Serializable

/**
 * The "data" of api/client/checkUpdate.
 */
data class AppVersionInfo(
        var versionName: String = "",
        var versionCode: Int = 0,
        var updateContent: String? = null,
        var appUrl: String = ""
) : Serializable
