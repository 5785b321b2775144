/*
 * Lists three selectable backend servers as tappable rows and records the chosen one through
 * ServerSettingConfig. Choosing a server other than the stored one saves it and ends the process
 * after three seconds, while choosing the stored one only shows a toast. Tapping the background
 * layer goes back.
 */
package com.selravel.facemaker.ui.setting.debug

import android.graphics.Color
import android.os.Bundle
import android.os.Process
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.api.Api

class DebugSettingActivity : UMBaseActivity() {

    private val itemContain: LinearLayout by bindView(R.id.item_contain)
    private val backgroundView: View by bindView(R.id.background_layout)

    /**
     * Rows appear in this order: test, local, official.
     */
    private val serverList by lazy {
        arrayListOf(Api.ServerConfig.SERVER_TEST,
                Api.ServerConfig.SERVER_LOCAL,
                Api.ServerConfig.SERVER_OFFICIAL)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serverList.forEach {
            addItem(it.value, View.OnClickListener { _ ->
                if (ServerSettingConfig.settingServerAddress == it) {
                    showToast("已经处于${it.value}")
                } else {
                    ServerSettingConfig.saveServerAddress(it)
                    restartApp()
                }
            })
        }
        backgroundView.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Builds one plain text row in code, padded 20 dp at the start and 12 dp above and below, and
     * appends it to itemContain.
     */
    private fun addItem(txt: String, onClickListener: View.OnClickListener) {
        val view = TextView(context)
        view.text = txt
        view.setOnClickListener(onClickListener)
        view.setTextSize(16f)
        view.setTextColor(Color.BLACK)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        view.setPadding(SystemUtils.dpToPx(context, 20f), SystemUtils.dpToPx(context, 12f),
                0, SystemUtils.dpToPx(context, 12f))
        // Each row spans the width and wraps its text height.
        itemContain.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_debug_setting
    }

    private fun restartApp() {
        showToast("设置成功，3秒后程序将重新启动")
        restartAPP(3000)
    }

    /**
     * Kills the app's own process after the delay, posted through the activity handler; nothing
     * here launches it again.
     */
    private fun restartAPP(delayed: Long) {
        handler.postDelayed({ Process.killProcess(Process.myPid()) }, delayed)
    }
}
