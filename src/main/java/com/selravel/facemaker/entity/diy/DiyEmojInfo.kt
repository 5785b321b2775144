/*
 * A mutable, Java-serializable holder pairing a nullable id with a nullable file path.
 */
package com.selravel.facemaker.entity.diy

import java.io.Serializable

data class DiyEmojInfo(
        var id: Int? = null,
        var filePath: String? = null
): Serializable
