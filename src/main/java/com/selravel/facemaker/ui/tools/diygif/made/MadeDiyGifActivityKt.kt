@file:JvmName("MadeDiyGifActivityKt")

package com.selravel.facemaker.ui.tools.diygif.made

import android.content.Context
import android.content.Intent
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo

/**
 * The extra key must stay "data" to match what MadeDiyGifActivity reads.
 */
fun startMadeDiyGif(context: Context, info: DiyGifSourceInfo) {
    context.startActivity(Intent(context, MadeDiyGifActivity::class.java).putExtra("data", info))
}

private const val EXIT_TIME_INTERVAL = 2000L
