/*
 * A pass-through screen with a cleared status bar and transparent layout. It immediately starts
 * EntryActivity and then finishes itself.
 */
package com.selravel.facemaker.ui

import android.os.Bundle
import com.selraren.mobile.jmvclibrary.app.BaseActivity
import com.selraren.mobile.jmvclibrary.utils.RomUtils
import com.selravel.facemaker.R

class TransparentActivity : BaseActivity() {
    override fun getLayoutResId(): Int {
            RomUtils.clearSemiTransparentStatusBarSafe(window)
            return R.layout.activity_transparent
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(EntryActivity::class.java)
        finish()
    }
}
