/*
 * Shows one emoji group as a grid of thumbnails with a large preview of the selected image, a
 * collect star, QQ and WeChat share buttons and a save-to-storage action. startEmojListActivity
 * packs the group and a start position into the intent. onCreate reads them, fills the grid and
 * selects the image at that position. Each grid tap goes through loadEmoj, which replaces
 * selectedInfo, the one piece of state that the share, collect, save and preview-dialog actions
 * read. The star icon is re-queried from CollectModel on every selection, and again whenever the
 * model reports a change through a listener that lives from initView to onDestroy.
 */
package com.selravel.facemaker.ui.emoj

import android.Manifest
import android.animation.AnimatorInflater
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.utils.kt.scanFile
import com.google.android.material.appbar.AppBarLayout
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.app
import com.selravel.facemaker.app.util.AsyncTaskHelper
import com.selravel.facemaker.entity.CollectInfo
import com.selravel.facemaker.entity.EmojGroupInfo
import com.selravel.facemaker.entity.EmojInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.model.umeng.UMengModel
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.ui.home.adapter.getImageAtPos
import com.selravel.facemaker.view.TopBar
import com.selravel.inject.annotation.OnClick
import com.selravel.permission.library.ezpermission
import com.selravel.permission.library.listener.OnReqPermissionKTResult
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

import java.io.File

/**
 * These keys are shared by startEmojListActivity, which writes the extras, and by parseIntent and
 * initData, which read them back.
 */
private const val KEY_EMOJ_GROUP = "key_emoj_group"
private const val KEY_EMOJ_POS = "key_emoj_pos"

/**
 * pos indexes into emojGroupInfo.imageList. If getImageAtPos yields null for it, the preview shows
 * only the placeholder and nothing is selected.
 */
fun startEmojListActivity(context: Context, emojGroupInfo: EmojGroupInfo, pos: Int = 0) {
    val intent = Intent(context, EmojListActivity::class.java)
    intent.putExtra(KEY_EMOJ_GROUP, emojGroupInfo)
    intent.putExtra(KEY_EMOJ_POS, pos)
    context.startActivity(intent)
}

class EmojListActivity : UMBaseActivity() {

    private val appbarLayout : AppBarLayout by bindView(R.id.appbar_layout)
    private val topBar : TopBar by bindView(R.id.top_bar)
    private val gridView : GridView by bindView(R.id.grid_view)
    private val selectedEmoj : ImageView by bindView(R.id.emoj_selected_image)
    private val emojCollectStatus : ImageView by bindView(R.id.emoj_collect_status)

    /**
     * This stays null until loadEmoj runs, and every action that needs a selection does nothing
     * while it is null.
     */
    private var selectedInfo : EmojListAdapter.SelectInfo? = null


    private val adapter by lazy {
        EmojListAdapter(context)
    }

    /**
     * The preview is half the screen width, with height at 0.8 of that. A 1080-pixel screen gives
     * 540×432.
     */
    private val imageWidth by lazy {
        SystemUtils.getScreenWidth(app) / 2
    }

    private val imageHeight by lazy {
        (imageWidth * 0.8).toInt()
    }

    private val umengModel by bindModel(UMengModel::class.java)

    private val sdModel by bindModel(SDModel::class.java)

    private val collectModel by bindModel(CollectModel::class.java)

    /**
     * Only a successful share or an error with a throwable shows a toast. Cancel and start are
     * silent.
     */
    private val listener = object : UMShareListener {
        override fun onResult(p0: SHARE_MEDIA?) {
            showToast("分享成功")
        }

        override fun onCancel(p0: SHARE_MEDIA?) {}
        override fun onStart(p0: SHARE_MEDIA?) {}
        override fun onError(p0: SHARE_MEDIA?, p1: Throwable?) {
            p1?.let {
                ToastUtils.showToast(it.message)
            }
        }
    }

    /**
     * Both callbacks act only when the changed uri matches the current selection. They then
     * re-query the model instead of trusting the event, so changes to other images leave the star
     * alone.
     */
    private val collectStateChangeListener = object : CollectModel.OnCollectStateChangeListener{
        override fun onCollect(info: CollectInfo) {
            if (info.uri!! == selectedInfo?.emojInfo?.uri) {
                bindCollectStatus(selectedInfo!!.emojInfo)
            }
        }

        override fun onUncollect(uri: String) {
            if (uri == selectedInfo?.emojInfo?.uri) {
                bindCollectStatus(selectedInfo!!.emojInfo)
            }
        }
    }

    /**
     * This is assigned only in parseIntent. initView and initData run only after parseIntent
     * returns true, so they never read it unset.
     */
    private lateinit var emojGroupInfo : EmojGroupInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appbarLayout.stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.animator.appbar_elevation)
        }
        // A missing group extra closes the activity at once, before any view setup or listener
        // registration.
        if (!parseIntent()) {
            showToast("groupInfo is null")
            finish()
        } else {
            initView()
            initData()
        }
    }

    /**
     * The nullable cast turns a missing extra into null, which falls through to false.
     */
    private fun parseIntent() : Boolean {
        (intent.getSerializableExtra(KEY_EMOJ_GROUP) as EmojGroupInfo?)?.let {
            emojGroupInfo = it
            return true
        }
        return false
    }

    private fun initView() {
        topBar.setTitle("表情包")
        gridView.adapter = adapter
        adapter.onItemClickListener = {
            loadEmoj(it)
        }
        // Tapping the preview opens the share dialog over the whole image list, starting at the
        // selected index.
        selectedEmoj.setOnClickListener {
            selectedInfo?.let {
                EmojShareDialog(emojGroupInfo.imageList, it.pos, this).show()
            }
        }
        // This is paired with the unregister call in onDestroy.
        collectModel.registerOnCollectStateChangeListener(collectStateChangeListener)
    }

    private fun initData() {
        adapter.data = emojGroupInfo.imageList
        val pos = intent.getIntExtra(KEY_EMOJ_POS, 0)
        // When no image exists at pos, the placeholder is loaded straight into the preview and
        // selectedInfo stays null.
        emojGroupInfo.getImageAtPos(pos)?.let {
            loadEmoj(EmojListAdapter.SelectInfo(it, pos))
        } ?: GlideApp.with(context).load(R.mipmap.ic_image_placeholder).centerCrop().into(selectedEmoj)
    }

    /**
     * selectedInfo is updated before the status query. A collect event arriving meanwhile is then
     * compared against the new selection.
     */
    private fun loadEmoj(info: EmojListAdapter.SelectInfo) {
        selectedInfo = info
        val emojInfo = info.emojInfo

        // Using the current drawable as the placeholder keeps the previous image on screen until
        // the new one loads.
        GlideApp.with(context).load(emojInfo.uri).placeholder(selectedEmoj.drawable)
            .override(imageWidth, imageHeight).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false).fitCenter()
            .into(selectedEmoj)
        bindCollectStatus(emojInfo)
    }

    private fun bindCollectStatus(emojInfo: EmojInfo) {
        // The lookup is asynchronous, and the icon changes only on success with a non-null result.
        // Otherwise it keeps its previous state.
        collectModel.isUriExist(emojInfo.uri, OnHttpResult<Boolean>()
            .onResultSuccess {
                it.t?.let {
                    if (it) {
                        emojCollectStatus.setImageResource(R.drawable.ic_check_star)
                    } else {
                        emojCollectStatus.setImageResource(R.drawable.ic_uncheck_star)
                    }
                }
            })
    }


    /**
     * When QQ is in the installed list and an image is selected, that image is shared with the
     * share listener. When QQ is missing, a dismiss-only dialog says so.
     */
    @OnClick(R.id.emoj_share_qq)
    private fun sendToQQ(v : View) {
        if (umengModel.installAppList.contains(UMengModel.ThirdApp.QQ)) {
            selectedInfo?.let {
                umengModel.shareToThird(this, UMengModel.ThirdApp.QQ, it.emojInfo, listener)
            }
        } else {
            AlertDialog.Builder(context)
                .setTitle(R.string.dialog_tips)
                .setMessage(R.string.dialog_qq_not_install)
                .setPositiveButton(R.string.dialog_copy_that, { dialogInterface, _ -> dialogInterface.dismiss() })
                .create()
                .show()
        }
    }

    /**
     * This is the same flow as sendToQQ, checking for and sharing to WeChat.
     */
    @OnClick(R.id.emoj_share_wx)
    private fun sendToWeChat(v : View) {
        if (umengModel.installAppList.contains(UMengModel.ThirdApp.WECHAT)) {
            selectedInfo?.let {
                umengModel.shareToThird(this, UMengModel.ThirdApp.WECHAT, it.emojInfo, listener)
            }
        } else {
            AlertDialog.Builder(context)
                .setTitle(R.string.dialog_tips)
                .setMessage(R.string.dialog_wx_not_install)
                .setPositiveButton(R.string.dialog_copy_that, { dialogInterface, _ -> dialogInterface.dismiss() })
                .create()
                .show()
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_emoj_list
    }

    /**
     * Toggles collection: it first asks whether the uri is already collected, then uncollects or
     * collects it. The star and toast change only when that second call succeeds.
     */
    @OnClick(R.id.emoj_collect_status)
    private fun judgeCollectAction(v : View) {
        selectedInfo?.let { selectInfo ->
            selectInfo.emojInfo?.let { emojInfo ->
                collectModel.isUriExist(emojInfo.uri, OnHttpResult<Boolean>()
                    .onResultSuccess {
                        it.t?.let {
                            if (it) {
                                collectModel.uncollectImg(emojInfo.uri!!, OnHttpResult<Void>()
                                    .onResultSuccess {
                                        showToast(R.string.collect_cancel_action)
                                        emojCollectStatus.setImageResource(R.drawable.ic_uncheck_star)
                                    })
                            } else {
                                collectModel.collectImg(emojInfo.uri!!, OnHttpResult<CollectInfo>()
                                    .onResultSuccess {
                                        showToast(R.string.collect_success)
                                        emojCollectStatus.setImageResource(R.drawable.ic_check_star)
                                    })
                            }
                        }
                    })
            }
        }
    }

    @OnClick(R.id.emoj_keep_action)
    private fun keepEmoj(v : View) {
        // Asks for both storage permissions. Only on grant is sdModel initialised, and then the
        // current selection, if any, is saved.
        ezpermission.requestPermission(context, OnReqPermissionKTResult()
            .onGranted {
                sdModel.init()
                selectedInfo?.let {
                    downloadFile(it.emojInfo)
                }
            }.onDenied {
                showToast("请授予存储权限，否则无法下载图片")
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * The background step builds the target from keepPath plus the image name. If that file
     * already exists, it is returned as is without fetching again. Otherwise the image is pulled
     * through Glide as a file and copied there. The UI step treats a null result as failure.
     */
    private fun downloadFile(emojInfo: EmojInfo) {
        AsyncTaskHelper.execute(AsyncTaskHelper.AsyncTaskKt<File>()
            .runInBackground {
                val keepPath = sdModel.keepPath
                if (!isPlainFileName(emojInfo.name)) {
                    throw IllegalArgumentException("invalid file name")
                }
                // The name is appended without a separator, so keepPath is expected to end with
                // one.
                val file = File(keepPath + emojInfo.name)
                if (!file.exists()) {
                    // copy Glide's cached download into the keep folder
                    val cacheFile = GlideApp.with(context)
                        .asFile()
                        .load(emojInfo.uri)
                        .submit()
                        .get()
                    // copyTo defaults to no overwrite, which holds here because the target was
                    // just checked to be absent.
                    cacheFile.copyTo(file)
                }
                file
            }
            .runOnUI {
                if (it != null) {
                    // Media scanning makes the saved file visible to gallery apps.
                    context.scanFile(it.absolutePath, "image/*")
                    showToast("下载成功，可在图库查看，保存路径为: ${it.path}")
                } else {
                    showToast("下载失败")
                }
            })
    }

    /**
     * Rejects ".", "..", and names containing '/', the platform separator or NUL. "a.gif" passes,
     * while "../a.gif" and "sub/a.gif" fail. A null name passes.
     */
    private fun isPlainFileName(name: String?): Boolean {
        if (name == null) return true
        return name != "." && name != ".." &&
            !name.contains('/') && !name.contains(File.separatorChar) && !name.contains('\u0000')
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding lets the share SDK finish a share started from this activity and call the
        // share listener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the model from calling back into a destroyed activity.
        collectModel.unregisterOnCollectStateChangeListener(collectStateChangeListener)
    }
}
