/*
 * Sets up the Umeng analytics and sharing SDKs when the model is created, reading keys and the
 * channel from the app's manifest meta-data, and then shares emoji images or an app web card to
 * social platforms. onModelCreate must run before the share methods, since it configures the
 * WeChat and QQ platforms and starts a background scan that fills installAppList. shareToThird
 * picks an emoji or image media object from the emoji's type and the target, while shareAppToThird
 * always sends the same web card; both report results through the caller's UMShareListener.
 */
package com.selravel.facemaker.model.umeng

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import com.selraren.mobile.jmvclibrary.app.BaseModel
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.AppUtils
import com.selraren.mobile.jmvclibrary.utils.file.FileUtils
import com.selraren.mobile.jmvclibrary.utils.kt.logDebug
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.R
import com.selravel.facemaker.app.isDebug
import com.selravel.facemaker.app.util.AsyncTaskHelper
import com.selravel.facemaker.entity.EmojInfo
import com.selravel.facemaker.entity.share.ShareBtnType
import com.selravel.facemaker.model.SDModel
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMEmoji
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import java.io.File

class UMengModel : BaseModel() {

    /**
     * Platforms offered for sharing the app itself, each with its Umeng media, a display label and
     * an icon resource.
     */
    enum class ShareAppPlatform(val media: SHARE_MEDIA, val desc: String, val icon: Int) {
        WECHAT(SHARE_MEDIA.WEIXIN, "微信", R.mipmap.ic_app_share_wx),
        WECHAT_FRIENDS(SHARE_MEDIA.WEIXIN_CIRCLE, "朋友圈", R.mipmap.ic_app_share_wx_friends),
        QQ(SHARE_MEDIA.QQ, "QQ", R.mipmap.ic_app_share_qq),
        QZONE(SHARE_MEDIA.QZONE, "QQ空间", R.mipmap.ic_app_share_qzone),
        WEIBO(SHARE_MEDIA.SINA, "微博", R.mipmap.ic_app_share_weibo)
    }

    /**
     * 可分享表情的第三方应用
     */
    enum class ThirdApp(val packageName: String, val media: SHARE_MEDIA, val desc: String, val icon: Int) :
        ShareBtnType {
        /**
         * QQ and QZONE share one package, as do WECHAT and FRIENDS, so one installed app enables
         * two entries.
         */
        QQ("com.tencent.mobileqq", SHARE_MEDIA.QQ, "发到QQ", R.mipmap.ic_platform_qq),
        QZONE("com.tencent.mobileqq", SHARE_MEDIA.QZONE, "发到空间", R.mipmap.ic_app_share_qzone),
        WECHAT("com.tencent.mm", SHARE_MEDIA.WEIXIN, "发到微信", R.mipmap.ic_platform_wechat),
        FRIENDS("com.tencent.mm", SHARE_MEDIA.WEIXIN_CIRCLE, "发到朋友圈", R.mipmap.ic_app_share_wx_friends),
        WEIBO("com.sina.weibo", SHARE_MEDIA.SINA, "发到微博", R.mipmap.ic_platform_weibo);

        override fun itemType(): ShareBtnType.ItemType {
            return ShareBtnType.ItemType.SHARE
        }

    }

    private val cacheModel: SettingCacheModel by bindModel(SettingCacheModel::class.java)
    private val sdModel: SDModel by bindModel(SDModel::class.java)

    /**
     * Filled on a background thread after creation, so it can be empty or partial when read early;
     * WEIBO is never added.
     */
    val installAppList = ArrayList<ThirdApp>()
    val shareAppList = arrayListOf<ThirdApp>(ThirdApp.WECHAT, ThirdApp.QQ)

    override fun onModelCreate(application: Application?) {
        super.onModelCreate(application)

        val appKey = AppUtils.getAppMetaDataString(applicationContext, APP_KEY, "")
        // The channel comes from the cache first; on first run it is read from meta-data and
        // stored, so later meta-data changes are ignored unless the cached value is empty.
        var channel = cacheModel.getString(APP_CHANNEL, "")
        if (TextUtils.isEmpty(channel)) {
            channel = AppUtils.getAppMetaDataString(applicationContext, APP_CHANNEL, "")
            cacheModel.putString(APP_CHANNEL, channel)
        }

        // 初始化友盟
        UMConfigure.init(application, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null)

        UMConfigure.setLogEnabled(isDebug())
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL)

        // 初始化微信
        val wxAppId = AppUtils.getAppMetaDataString(applicationContext, WECHAT_APP_ID, "")
        val wxAppKey = AppUtils.getAppMetaDataString(applicationContext, WECHAT_APP_KEY, "")
        PlatformConfig.setWeixin(wxAppId, wxAppKey)
        logDebug(TAG, "wxAppId: $wxAppId")


        // 初始化QQ
        val qqAppId = AppUtils.getAppMetaDataString(applicationContext, QQ_APP_ID, "")
            .replace("_", "")
        val qqAppKey = AppUtils.getAppMetaDataString(applicationContext, QQ_APP_KEY, "")
        // The QQ app id has every underscore removed before it is registered.
        PlatformConfig.setQQZone(qqAppId, qqAppKey)
        logDebug(TAG, "qqAppId: $qqAppId")


        UMShareAPI.get(application)

        // The installed-app scan runs off the calling thread and returns nothing.
        AsyncTaskHelper.execute(
                AsyncTaskHelper.AsyncTaskKt<Nothing?>().runInBackground {
                    initThirdStatus()
                    null
                })
    }

    private fun initThirdStatus() {
        // Clearing first keeps the list free of duplicates if the scan runs again.
        installAppList.clear()
        installAppList.addAll(listOf(ThirdApp.QQ,
                ThirdApp.QZONE,
                ThirdApp.WECHAT,
                ThirdApp.FRIENDS
        ).filter {
            AppUtils.isPackageInstalled(context, it.packageName)
        })
    }

    /**
     * Type 1 treats uri as a local file, type 2 copies the asset at path into a temp file named
     * after name, and any other type passes uri as given; only WECHAT receives UMEmoji, while
     * every other target, FRIENDS included, receives UMImage.
     */
    fun shareToThird(activity: Activity, thirdApp: ThirdApp, emojInfo: EmojInfo, listener: UMShareListener) {
        val image = if (emojInfo.type == 1) {
            val file = File(emojInfo.uri)
            if (thirdApp == ThirdApp.WECHAT)
                UMEmoji(activity, file)
            else UMImage(activity, file)
        } else if (emojInfo.type == 2) {
            // name and path must be non-null for type 2, otherwise the !! operators throw.
            val tempFile = File(sdModel.getTempFilePath(emojInfo.name!!))
            val filePath = FileUtils.copyToFile(context.assets.open(emojInfo.path!!), tempFile)
            if (thirdApp == ThirdApp.WECHAT)
                UMEmoji(activity, filePath)
            else UMImage(activity, filePath)
        } else {
            if (thirdApp == ThirdApp.WECHAT)
                UMEmoji(activity, emojInfo.uri)
            else UMImage(activity, emojInfo.uri)
        }

        // The app name goes along as the share text.
        ShareAction(activity)
                .setPlatform(thirdApp.media)
                .withText(activity.getString(R.string.app_name))
                .withMedia(image)
                .setCallback(listener)
                .share()
    }

    /**
     * Shares a fixed web link, titled with the app name, described by app_tips and thumbnailed
     * with the launcher icon, to the chosen platform.
     */
    fun shareAppToThird(activity: Activity, shareAppPlatform: ShareAppPlatform, listener: UMShareListener) {
        val imageBitmap = BitmapFactory.decodeResource(activity.resources, R.mipmap.ic_launcher)
        val web = UMWeb("https://www.baidu.com")
        web.setTitle(activity.getString(R.string.app_name))
        web.setThumb(UMImage(activity, imageBitmap))
        web.setDescription(activity.getString(R.string.app_tips))

        ShareAction(activity)
                .setPlatform(shareAppPlatform.media)
                .withMedia(web)
                .setCallback(listener)
                .share()
    }

    /**
     * The intent carries only the given URI and no action; any exception from startActivity, such
     * as no activity handling the URI, yields false.
     */
    fun joinQQGroup(context: Context, uri: String): Boolean {
        val intent = Intent()
        intent.data = Uri.parse(uri)
        try {
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Returns all five platforms in declaration order.
     */
    fun getShareAppPlatforms(): List<ShareAppPlatform> {
        return listOf<ShareAppPlatform>(
                ShareAppPlatform.WECHAT,
                ShareAppPlatform.WECHAT_FRIENDS,
                ShareAppPlatform.QQ,
                ShareAppPlatform.QZONE,
                ShareAppPlatform.WEIBO)
    }
}

/**
 * Manifest meta-data keys read in onModelCreate; APP_CHANNEL also serves as the cache key for the
 * stored channel.
 */
private const val WECHAT_APP_ID = "WECHAT_APP_ID"
private const val WECHAT_APP_KEY = "WECHAT_APP_KEY"
private const val QQ_APP_ID = "QQ_APP_ID"
private const val QQ_APP_KEY = "QQ_APP_KEY"
private const val APP_KEY = "UMENG_APPKEY"
private const val APP_CHANNEL = "UMENG_CHANNEL"
