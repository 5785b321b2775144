/*
 * A screen whose only customisation is showing the activity_gif_lab layout.
 */
package com.selravel.facemaker.ui.tools.lab

import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity

class GifLabActivity : UMBaseActivity() {

    override fun getLayoutResId(): Int = R.layout.activity_gif_lab
}
