/*
 * Opens the app once storage access is settled. On creation it requests read storage, write
 * storage and phone-state permissions in one call. Write-storage access alone decides the outcome.
 * If it is granted, the main tab screen is posted to start after 1000 ms and the SD model is
 * initialised. If it is denied, a toast asks for storage permission and this screen closes.
 */
package com.selravel.facemaker.ui

import android.Manifest
import android.os.Bundle
import com.selraren.mobile.jmvclibrary.utils.RomUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.ui.tab.MainActivity
import com.selravel.permission.library.ezpermission
import com.selravel.permission.library.listener.OnReqPermissionKTResult

class EntryActivity : UMBaseActivity() {

    private val sdModel by bindModel(SDModel::class.java)

    override fun getLayoutResId(): Int {
            // The semi-transparent status bar is cleared as a side effect before the layout id is
            // returned.
            RomUtils.clearSemiTransparentStatusBarSafe(window)
            return R.layout.activity_entry
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ezpermission.requestPermission(context,
            OnReqPermissionKTResult()
                .onGranted {
                    // The results for read storage and phone state change nothing here.
                    if (it.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        postStartActivity(MainActivity::class.java, 1000L)
                        // Runs right after the main screen's start is posted.
                        sdModel.init()
                    }
                }.onDenied {
                    if (it.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showToast("请授予存储权限")
                        // Closing here leaves the app without reaching the main screen.
                        finish()
                    }
                },
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
        )
    }

}
