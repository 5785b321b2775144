package com.selravel.facemaker.app

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Makes Glide's annotation processor generate GlideApp in this package.
 */
@GlideModule
class FaceMakerGlideModule : AppGlideModule() {

    override fun isManifestParsingEnabled(): Boolean = false
}
