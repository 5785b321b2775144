package com.selravel.facemaker.entity.tools

/**
 * Marks a GIF source type: 0 = a local file the app owns, 1 = a uri loaded through Glide.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class GifSourceType
