/*
 * Serializable emoji entry whose desc, name, path and uri map to same-named JSON keys, while type
 * has no JsonField key and defaults to GROUP.
 */
package com.selravel.facemaker.entity

import com.selraren.mobile.jmvclibrary.utils.json.JsonField
import com.selraren.mobile.jmvclibrary.utils.json.JsonTransparent

import java.io.Serializable

data class EmojInfo(
        @JsonField("desc")
        var desc : String? = "",
        @JsonField("name")
        var name : String? = "",
        @JsonField("path")
        var path : String? = "",
        @JsonField("uri")
        var uri : String? = "",
        @JsonTransparent
        var type : Int = GROUP
) : Serializable
