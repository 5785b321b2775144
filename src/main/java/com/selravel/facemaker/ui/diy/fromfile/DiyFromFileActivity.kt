/*
 * Opens a picker for one photo and passes it to the DIY editor, but only after storage and camera
 * permissions are granted. The order of calls is the permission callback, then pickPhoto, then
 * onActivityResult, all tied together by the request code below. Every path ends in finish(): a
 * denied or partial grant, a cancelled picker and a successful pick all close this screen.
 */
package com.selravel.facemaker.ui.diy.fromfile

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.selravel.facemaker.R
import com.selravel.facemaker.app.FMCaptureStrategy
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.ui.diy.template.startCreateDiyEmojActivity
import com.selravel.facemaker.view.photopicker.Glide4Engine
import com.selravel.permission.library.ezpermission
import com.selravel.permission.library.listener.OnReqPermissionAtIgnoredKTResult
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

/**
 * Passed to forResult and checked in onActivityResult, so other results that reach this activity
 * are ignored.
 */
private const val REQ_CODE_CHOICE_PHOTO = 1

class DiyFromFileActivity : UMBaseActivity(){

    override fun getLayoutResId(): Int {
        return R.layout.activity_diy_from_file_list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The picker opens only from the onGranted branch. A denial or a partial grant shows a
        // toast and closes the activity right away, so the picker never opens.
        ezpermission.requestPermission(
            context, OnReqPermissionAtIgnoredKTResult(this).onGranted {
                    // all three requested permissions are needed
                    if (it.size != 3) {
                        showToast("请授予权限")
                        finish()
                    } else {
                        pickPhoto()
                    }
                }.onDenied {
                    showToast("请授予权限")
                    finish()
                },
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
    }

    /**
     * The picker allows only JPEG and PNG and at most one picture, so the result list holds zero
     * or one URI.
     */
    private fun pickPhoto() {
        Matisse.from(this)
            .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
            .countable(false)
            .captureStrategy(FMCaptureStrategy)
            .maxSelectable(1)
            .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.grid_expected_size))
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            .thumbnailScale(0.85F)
            .imageEngine(Glide4Engine())
            .forResult(REQ_CODE_CHOICE_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picked picture goes on to the DIY editor; this screen only hosts the picker.
        if (requestCode != REQ_CODE_CHOICE_PHOTO) return
        // If the user cancels, or the result list is empty, firstOrNull returns null and nothing
        // is launched. The URI is passed on as a string.
        if (resultCode == RESULT_OK) Matisse.obtainResult(data).firstOrNull()?.let { startCreateDiyEmojActivity(context, it.toString()) }
        // Runs for both OK and cancel, so leaving the picker also closes this screen.
        finish()
    }
}
