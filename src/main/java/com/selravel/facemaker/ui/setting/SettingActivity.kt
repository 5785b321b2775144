/*
 * Runs the settings screen and routes each tapped row to its action. onCreate shows the current
 * Glide cache size in the cache row, makes three rows visible only in debug builds, and ties a
 * switch to a boolean stored in SettingCacheModel. The @OnClick methods open other screens, a
 * share dialog, a QQ group join or the store listing. Clearing the cache runs its disk work on a
 * background task and then refreshes the same cache row on the UI thread.
 */
package com.selravel.facemaker.ui.setting

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Switch

import androidx.appcompat.app.AlertDialog

import com.selraren.mobile.jmvclibrary.app.JApp
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.AppUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.app
import com.selravel.facemaker.app.util.AsyncTaskHelper
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.config.ConfigModel
import com.selravel.facemaker.model.umeng.UMengModel
import com.selravel.facemaker.ui.setting.debug.DebugSettingActivity
import com.selravel.facemaker.view.CommonItemView
import com.selravel.facemaker.view.dialog.AppShareDialog
import com.selravel.inject.annotation.OnClick
import com.selravel.facemaker.R

import java.util.ArrayList

class SettingActivity : UMBaseActivity() {

    override fun getLayoutResId() = R.layout.activity_setting

    private val cacheView: CommonItemView by bindView(R.id.setting_clear_cache)

    private val gifBuild: CommonItemView by bindView(R.id.gif_build)

    private val switchServer: CommonItemView by bindView(R.id.server_switch)

    private val clearNoticeState: CommonItemView by bindView(R.id.clear_notice)

    private val agreeToRankSwitch: Switch by bindView(R.id.agree_to_rank)

    /**
     * These models come from bindModel. cacheModel holds the stored flags and lists that onCreate
     * and the cache-clearing task both read or write.
     */
    private val cacheModel: SettingCacheModel by bindModel(SettingCacheModel::class.java)
    private val sdModel: SDModel by bindModel(SDModel::class.java)
    private val umengModel: UMengModel by bindModel(UMengModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(cacheView) {
            setTips(sdModel.getGlideCacheSize())
        }
        // Debug builds show the GIF parser, server switch and notice reset rows. Other builds set
        // them to GONE, so they take no layout space.
        if (JApp.isDebug()) {
            gifBuild.visibility = View.VISIBLE
            switchServer.visibility = View.VISIBLE
            clearNoticeState.visibility = View.VISIBLE
        } else {
            gifBuild.visibility = View.GONE
            switchServer.visibility = View.GONE
            clearNoticeState.visibility = View.GONE
        }
        agreeToRankSwitch.apply {
            // The switch defaults to true when nothing is stored yet. Every toggle writes straight
            // back under the same key, so the saved state follows the switch.
            isChecked = cacheModel.getState("cache_agree_to_rank", true)
            setOnCheckedChangeListener { _, isChecked ->
                cacheModel.saveState("cache_agree_to_rank", isChecked)
            }
        }
    }

    @OnClick(R.id.setting_about_us)
    private fun onAboutUsClick(view: View) {
        startActivity(AboutUsActivity::class.java)
    }


    @OnClick(R.id.setting_recommend)
    private fun onRecommendClick(view: View) {
        val dialog = AppShareDialog(this)
        dialog.show()
    }

    @OnClick(R.id.setting_join_qqGroup)
    private fun onFeedbackClick(view: View) {
        // Joining the group needs QQ installed. Without it, a dialog explains this, and its single
        // button only dismisses the dialog.
        if (umengModel.installAppList.contains(UMengModel.ThirdApp.QQ)) {
            // The join URI is read from the manifest meta-data key JOIN_QQ_FEEDBACK.
            val joinUri = AppUtils.getAppMetaDataString(context, "JOIN_QQ_FEEDBACK", "")
            umengModel.joinQQGroup(context, joinUri)
        } else {
            AlertDialog.Builder(context)
                .setTitle(R.string.dialog_tips)
                .setMessage(context.getString(R.string.dialog_qq_not_install))
                .setPositiveButton(getString(R.string.dialog_copy_that)) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        }
    }

    @OnClick(R.id.setting_evaluate)
    private fun onEvaluateClick(view: View) {
        try {
            val uri = Uri.parse("market://details?id=" + context.packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            showToast("您的手机没有安装Android应用市场")
            e.printStackTrace()
        }
    }

    @OnClick(R.id.setting_clear_cache)
    private fun onClearCacheClick(view: View) {
        showProgressDialog("正在清除缓存")
        AsyncTaskHelper.execute(AsyncTaskHelper.AsyncTaskKt<Void?>()
            .runInBackground {
                // Glide's clearDiskCache has to run off the main thread, which is why it sits in
                // the background step. The GIF guide flag and the search history list are reset in
                // the same pass.
                GlideApp.get(context).clearDiskCache()
                // 重置Gif合成引导
                cacheModel.saveState("cache_first_entry_gif_diy", true)
                // 重置搜索历史
                cacheModel.saveState("cache_search_key_history", ArrayList<String>())
                // Void? has no instances, so null is the only result this step can return.
                null
            }
            .runOnUI {
                // Glide's clearMemory must run on the main thread, so it happens here after the
                // disk step. The cache size is then read again so the row shows the value after
                // clearing.
                GlideApp.get(context).clearMemory()
                dismissProgressDialog()
                cacheView.setTips(sdModel.getGlideCacheSize())
                showToast("清除成功")
            })
    }

    @OnClick(R.id.clear_notice)
    private fun onClearNotice(view: View) {
        app.getModel(ConfigModel::class.java).resetState(null)
        showToast("重置成功")
    }

    @OnClick(R.id.gif_build)
    private fun onGifParseClick(view: View) {
        startActivity(GifFrameParseActivity::class.java)
    }

    @OnClick(R.id.server_switch)
    private fun onSwitchServerClick(view: View) {
        startActivity(DebugSettingActivity::class.java)
    }
}
