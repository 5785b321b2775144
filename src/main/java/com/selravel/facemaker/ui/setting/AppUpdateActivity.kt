/*
 * Shows a new app version, asks for storage permission, downloads the update through
 * AppVersionModel and then has the model install it. The activity registers a listener on the
 * model in onCreate and removes it in onDestroy. That listener fills the progress text and bar,
 * closes the screen on failure and triggers installation on success. refreshContentView switches
 * between the offer view and the progress view using the model's isDownloading flag, so it must
 * run after any call that changes that flag. While a download is running, back navigation is
 * ignored.
 */
package com.selravel.facemaker.ui.setting

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.http.download.CancelDownloadException
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.SizeUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.model.version.AppVersionModel
import com.selravel.facemaker.view.MaxHeightLinearLayout
import com.selravel.inject.annotation.OnClick
import com.selravel.permission.library.ezpermission
import com.selravel.permission.library.listener.OnReqPermissionAtIgnoredResult
import java.io.File

class AppUpdateActivity : UMBaseActivity() {

    private val mBgView by bindView<View>(R.id.background_layout)
    private val mAllLayout by bindView<LinearLayout>(R.id.all_layout)
    private val versionTitle by bindView<TextView>(R.id.version_title)
    private val currentVersion by bindView<TextView>(R.id.current_version)
    private val updateDescLayout by bindView<MaxHeightLinearLayout>(R.id.update_desc_layout)
    private val updateDescription by bindView<TextView>(R.id.update_description)
    private val downloadLayout by bindView<LinearLayout>(R.id.download_layout)
    private val progressText by bindView<TextView>(R.id.download_progress_txt)
    private val progressBar by bindView<ProgressBar>(R.id.download_progress)
    private val bottomLayout by bindView<LinearLayout>(R.id.bottom_layout)
    private val updateCancel by bindView<TextView>(R.id.update_cancel)

    private val appVersionModel by bindModel(AppVersionModel::class.java)

    private val onAppUpdateListener = object : AppVersionModel.OnAppUpdateListener {
        override fun onStart() {

        }

        override fun onDownloading(
            numBytes: Long,
            totalBytes: Long,
            percentHundred: Float,
            speed: Float
        ) {
            // Both byte counts go through SizeUtils.convertBytes and are formatted to two
            // decimals, then passed with the formatted percentage into the download_progress
            // string.
            val downloadedSize =
                SystemUtils.formatDouble(2, SizeUtils.convertBytes(numBytes.toDouble()))
            val totalSize =
                SystemUtils.formatDouble(2, SizeUtils.convertBytes(totalBytes.toDouble()))
            progressText.text = getString(
                R.string.download_progress,
                SystemUtils.formatDouble(2, percentHundred.toDouble()),
                downloadedSize, totalSize
            )
            // toInt truncates rather than rounds, so a percentHundred of 42.7 sets the bar to 42.
            progressBar.progress = percentHundred.toInt()
        }

        override fun onFailed(e: Exception) {
            // A cancelled download arrives here as CancelDownloadException and gets its own
            // message, separate from other errors; in both cases the screen then closes.
            if (e is CancelDownloadException) {
                showToast(R.string.update_canceled)
            } else {
                showToast(R.string.update_download_failed)
            }
            this@AppUpdateActivity.finish()
        }

        override fun onFinished(file: File) {
            // Installation is handed back to the model as soon as the download completes.
            appVersionModel.install()
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_app_update
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        // Paired with the unregister call in onDestroy, so the model stops calling into this
        // activity once it is destroyed.
        appVersionModel.registerOnAppUpdateListener(onAppUpdateListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        appVersionModel.unregisterOnAppUpdateListener(onAppUpdateListener)
    }

    private fun initView() {
        refreshContentView()
        updateCancel.visibility = View.VISIBLE
        currentVersion.text = getString(R.string.current_version, "1.1.1")
        updateDescription.text = appVersionModel.description
    }

    @OnClick(R.id.update_yes)
    private fun updateClick(v: View) {
        // The download starts only after both storage permissions are granted. On denial a toast
        // is shown and the offer view stays on screen.
        ezpermission.requestPermission(
            context,
            object : OnReqPermissionAtIgnoredResult(this) {
                override fun onGranted(permissions: ArrayList<String>) {
                    startDownload()
                }

                override fun onDenied(permissions: ArrayList<String>) {
                    showToast("请授予存储权限")
                }
            },
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

    }

    private fun startDownload() {
        appVersionModel.startDownload()
        // This refresh must come after startDownload so that isDownloading already reports the new
        // state and the layout switches to the progress view.
        refreshContentView()
    }

    override fun onBackPressed() {
        // Ignores back while a download runs. The back button and the cancel button both route
        // through here.
        if (appVersionModel.isDownloading) {
            return
        }
        super.onBackPressed()
    }

    private fun refreshContentView() {
        if (appVersionModel.isDownloading) {
            versionTitle.setText(R.string.update_downloading)
            bottomLayout.visibility = View.GONE
            updateDescLayout.visibility = View.GONE
            downloadLayout.visibility = View.VISIBLE
        } else {
            versionTitle.text = getString(R.string.version_title, appVersionModel.versionName)
            bottomLayout.visibility = View.VISIBLE
            updateDescLayout.visibility = View.VISIBLE
            downloadLayout.visibility = View.GONE
        }
    }

    @OnClick(R.id.back)
    private fun onBackClick(@Suppress("UNUSED_PARAMETER") v: View) {
        onBackPressed()
    }

    @OnClick(R.id.update_cancel)
    private fun onCancelClick(@Suppress("UNUSED_PARAMETER") v: View) {
        // Cancels first and then goes back. The screen closes only if the model no longer reports
        // isDownloading once cancelDownload returns.
        appVersionModel.cancelDownload()
        onBackPressed()
    }

    @OnClick(R.id.all_layout)
    private fun onAllClick(@Suppress("UNUSED_PARAMETER") v: View) {

    }
}

/**
 * 启动检查更新
 */
fun startAppUpdateActivity(
    context: Context
) {
    // No extras are passed, because the screen reads the version name and description from
    // AppVersionModel.
    context.startActivity(Intent(context, AppUpdateActivity::class.java))
}
