/*
 * Reports every resume and pause of each subclass to UMeng's MobclickAgent, after the base class
 * has run its own handling.
 */
package com.selravel.facemaker.app

import com.selraren.mobile.jmvclibrary.app.BaseActivity
import com.umeng.analytics.MobclickAgent

/**
 * BaseActivity with UMeng page statistics.
 */
abstract class UMBaseActivity : BaseActivity() {

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
