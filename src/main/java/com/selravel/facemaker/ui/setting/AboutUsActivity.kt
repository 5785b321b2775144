/*
 * About screen. On creation it writes a fixed version label, sets the check-update row's tip from
 * AppVersionModel and wires the two rows' click handlers. showUpdateState runs only from onCreate,
 * so the tip reflects the model's state at that moment.
 */
package com.selravel.facemaker.ui.setting

import android.os.Bundle
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.model.version.AppVersionModel
import com.selravel.facemaker.view.CommonItemView

class AboutUsActivity: UMBaseActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.activity_about_us
    }

    private val appVersionModel by bindModel(AppVersionModel::class.java)

    private val currentVersion by bindView<TextView>(R.id.current_version)
    private val checkUpdate by bindView<CommonItemView>(R.id.check_update)
    private val openSupport by bindView<CommonItemView>(R.id.open_source_support)

    private val version: String by lazy {
        "Version 1.1.1"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        currentVersion.text = version
        showUpdateState()
        registerListener()
    }

    private fun showUpdateState() {

        // When the model reports a newer version, the tip is a prefix plus versionName. Otherwise
        // an empty string clears it.
        if (appVersionModel.hasNewVersion()) {
            checkUpdate.setTips("新版本-${appVersionModel.versionName}")
        } else {
            checkUpdate.setTips("")
        }
    }

    private fun registerListener() {
        checkUpdate.setOnClickListener {
            // The update check itself is delegated to the model, which is given the activity's
            // context.
            appVersionModel.checkUpdate(context)
        }

        // Opens the open-source support list as a separate activity.
        openSupport.setOnClickListener {
            startActivity(OpenSourceSupportListActivity::class.java)
        }
    }
}
