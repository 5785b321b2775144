package com.selravel.facemaker.app

import com.zhihu.matisse.internal.entity.CaptureStrategy

/**
 * Matisse camera output, shared through the manifest's FileProvider.
 */
object FMCaptureStrategy : CaptureStrategy(true, "com.selravel.facemaker.fileprovider")
