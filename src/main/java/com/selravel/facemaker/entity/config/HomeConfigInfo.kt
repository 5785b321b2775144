/*
 * Home config: an optional notice plus a join-group list defaulting empty.
 */
package com.selravel.facemaker.entity.config

import java.io.Serializable

data class HomeConfigInfo(
        var notice : NoticeInfo? = null,
        var joinGroupList : ArrayList<JoinGroupInfo> = arrayListOf()
) : Serializable
