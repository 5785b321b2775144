/*
 * Serializable tab entry mapped from JSON; type is tagged EmojType and defaults to GROUP, while
 * url is non-null.
 */
package com.selravel.facemaker.entity

import com.selraren.mobile.jmvclibrary.utils.json.JsonField

import java.io.Serializable

data class EmojTabInfo(
        @JsonField("name")
        var name : String? = "",
        @JsonField("tab")
        var tab : String? = "",
        @EmojType
        @JsonField("type")
        var type : Int = GROUP,
        @JsonField("url")
        var url : String = ""
) : Serializable
