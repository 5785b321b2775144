/*
 * Serializable notice; read starts false, and its text fields are nullable, defaulting empty.
 */
package com.selravel.facemaker.entity.config

import java.io.Serializable

data class NoticeInfo(
    var id : String? = "",
    var noticeTitle : String? = "",
    var noticeContent : String? = "",
    var uri : String? = "",
    var read : Boolean = false
) : Serializable
