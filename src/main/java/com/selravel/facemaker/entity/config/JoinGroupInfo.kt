/*
 * Serializable group entry; id, groupName and uri are nullable, defaulting empty.
 */
package com.selravel.facemaker.entity.config

import java.io.Serializable

data class JoinGroupInfo(
    var id : String? = "",
    var groupName : String? = "",
    var uri : String? = ""
) : Serializable
