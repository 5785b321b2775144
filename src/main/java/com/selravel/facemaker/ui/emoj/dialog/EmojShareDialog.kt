/*
 * Shows a dialog with a swipeable pager of emoji images and a three-column grid of action buttons
 * below it. The buttons share to installed third-party apps, toggle the collected state, and
 * download the image. The dialog's selectedPos is the shared state. The pager's page-change
 * listener updates it, and every button holder reads it through its dialog reference at bind or
 * click time, so actions always target the page currently shown. Changing pages rebinds the grid,
 * which refreshes the collect state. It also adds or removes the download button, which appears
 * only for network images (type 0).
 */
package com.selravel.facemaker.ui.emoj.dialog

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.file.FileUtils
import com.selraren.mobile.jmvclibrary.utils.kt.logError
import com.selraren.mobile.jmvclibrary.utils.kt.getDrawable
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.utils.kt.scanFile
import com.selraren.mobile.jmvclibrary.view.adapter.BaseRecyclerAdapter
import com.selraren.mobile.jmvclibrary.view.adapter.ViewBindingHolder
import com.github.chrisbanes.photoview.PhotoView
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.util.AsyncTaskHelper
import com.selravel.facemaker.entity.CollectInfo
import com.selravel.facemaker.entity.EmojInfo
import com.selravel.facemaker.entity.share.ShareBtnType
import com.selravel.facemaker.entity.share.ShareBtnType.ItemType
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.model.umeng.UMengModel
import com.selravel.facemaker.view.IconTextView
import com.selravel.facemaker.view.adapter.MultiItemAdapter
import com.selravel.mobile.animateddialog.library.BaseAnimatedDialog
import com.selravel.mobile.animateddialog.library.annotation.AnimatorConfig
import com.selravel.mobile.animateddialog.library.config.ContentViewGravity
import com.selravel.mobile.animateddialog.library.config.EnterAnimationType
import com.selravel.mobile.animateddialog.library.config.ExitAnimationType
import com.selravel.permission.library.ezpermission
import com.selravel.permission.library.listener.OnReqPermissionKTResult
import com.selravel.facemaker.R
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

import java.io.File

@AnimatorConfig(contentGravity = ContentViewGravity.CENTER,
    enterType = EnterAnimationType.FROM_DOWN,
    exitType = ExitAnimationType.TO_DOWN)
/**
 * selectedPos must be a valid index into emojInfoList. Every holder and bindDownloadBtn index the
 * list with it directly, so an out-of-range value throws.
 */
class EmojShareDialog(private val emojInfoList: List<EmojInfo>, private var selectedPos: Int, private val activity: Activity): BaseAnimatedDialog(activity) {

    private val viewPager by bindView<ViewPager>(R.id.view_pager)
    private val recyclerView by bindView<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
    /**
     * The adapter receives this dialog so its holders can read selectedPos and listener live
     * rather than copying them at creation.
     */
    private val platFormAdapter by lazy {
        PlatformAdapter(activity, this)
    }
    private val umengModel: UMengModel by bindModel()
    /**
     * This is a single anonymous instance with no equals override, so contains and removeData in
     * bindDownloadBtn match it by identity only.
     */
    private val downloadBtnType = object : ShareBtnType {
        override fun itemType(): ItemType {
            return ItemType.DOWNLOAD
        }
    }

    /**
     * Each page is its own inflated view, and that view is also returned as the page key. This is
     * why isViewFromObject compares by identity and destroyItem casts the key back to a View.
     */
    private class ViewPagerAdapter(val emojInfoList: List<EmojInfo>, val context: Context): PagerAdapter() {

        private val sdModel: SDModel by bindModel()

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getCount(): Int {
            return emojInfoList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(context).inflate(R.layout.adapter_emoj_detail_item, container, false)
            val photoView = view.findViewById<PhotoView>(R.id.emoj_image)
            val emojInfo = emojInfoList[position]
            // Type 0 hands the uri straight to Glide, and type 1 wraps it as a local File. Type 2
            // copies an asset into a temp file on every instantiation and passes whatever
            // saveStream returns to Glide. Any other type throws, which crashes page creation.
            val obj: Any = when(emojInfo.type) {
                0 -> { // 网络
                    emojInfo.uri as Any
                }
                1 -> { // 本地
                    File(emojInfo.uri)
                }
                2 -> { // 项目
                    // For type 2, both name and path must be non-null, otherwise the !! operators
                    // throw.
                    val file = File(sdModel.getTempFilePath(emojInfo.name!!))
                    FileUtils.saveStream(context.assets.open(emojInfo.path!!), file)
                }
                else -> {
                    throw RuntimeException("未解析的emoj type")
                }
            }

            GlideApp.with(context)
                .load(obj)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .fitCenter()
                .into(photoView)
            // The page must be attached to the container before it is returned, or the pager shows
            // nothing for this position.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    /**
     * The view type is the numeric type of each item's ItemType, and it picks one of three holders
     * that all inflate the same layout. An item whose type matches none of them throws in the else
     * branch.
     */
    private class PlatformAdapter(val activity: Activity, val dialog: EmojShareDialog): MultiItemAdapter<ShareBtnType, ViewBindingHolder<ShareBtnType>>(activity) {
        override fun getItemViewType(position: Int): Int {
            return getItem(position).itemType().type
        }

        override fun onCreateViewHolder(view: View?, viewType: Int, parent: ViewGroup): ViewBindingHolder<ShareBtnType> {
            return when(viewType) {
                ItemType.SHARE.type -> {
                    PlatformViewHolder(activity, LayoutInflater.from(context).inflate(R.layout.adapter_share_dialog_platform, parent, false), dialog)
                }
                ItemType.COLLECT.type -> {
                    CollectViewHolder(activity, LayoutInflater.from(context).inflate(R.layout.adapter_share_dialog_platform, parent, false), dialog)
                }
                ItemType.DOWNLOAD.type -> {
                    DownloadViewHolder(activity, LayoutInflater.from(context).inflate(R.layout.adapter_share_dialog_platform, parent, false), dialog)
                }
                else -> {
                    throw RuntimeException("未知类型")
                }
            }
        }
    }

    /**
     * Items bound here are cast to UMengModel.ThirdApp, so only entries from
     * umengModel.installAppList should report ItemType.SHARE.
     */
    private class PlatformViewHolder(val activity: Activity, itemView: View, val dialog: EmojShareDialog): ViewBindingHolder<ShareBtnType>(activity, itemView) {

        private val umengModel: UMengModel by bindModel()

        private val iconTextView by bindView<IconTextView>(R.id.icon_text_view)

        override fun onBindView(info: ShareBtnType, position: Int, adapter: BaseRecyclerAdapter<*, *>) {
            val thirdApp = info as UMengModel.ThirdApp
            iconTextView.setContent(thirdApp.desc, getDrawable(thirdApp.icon)!!)
            iconTextView.setOnClickListener {
                // selectedPos is read when the click happens, not when the view is bound, so the
                // share always uses the emoji on the visible page. The dialog's listener then
                // dismisses the dialog when sharing starts.
                umengModel.shareToThird(activity, thirdApp, dialog.emojInfoList[dialog.selectedPos], dialog.listener)
            }
        }
    }

    private class DownloadViewHolder(context: Context, itemView: View, val dialog: EmojShareDialog): ViewBindingHolder<ShareBtnType>(context, itemView) {

        private val sdModel: SDModel by bindModel()

        private val downloadBtn by bindView<IconTextView>(R.id.icon_text_view)

        /**
         * Storage permissions are requested on every click. Only when they are granted does
         * sdModel get initialised and the current page's emoji get downloaded; a denial only shows
         * a toast.
         */
        override fun onBindView(info: ShareBtnType, position: Int, adapter: BaseRecyclerAdapter<*, *>) {
            downloadBtn.setContent("下载图片", getDrawable(R.drawable.ic_download)!!)
            downloadBtn.setOnClickListener {
                ezpermission.requestPermission(context, OnReqPermissionKTResult().onGranted {
                    sdModel.init()
                    val emojInfo = dialog.emojInfoList[dialog.selectedPos]
                    downloadFile(emojInfo)
                }.onDenied {
                    ToastUtils.showToast("请授予存储权限，否则无法下载图片")
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        /**
         * The target path is keepPath followed directly by the emoji name, with no separator added
         * here. If that file already exists it is returned without any network access, so a repeat
         * download of the same name is a no-op apart from the success toast.
         */
        fun downloadFile(emojInfo: EmojInfo) {
            AsyncTaskHelper.AsyncTaskKt<File>().runInBackground{
                val keepPath = sdModel.keepPath
                logError("keepPath", keepPath)
                val file = File(keepPath + emojInfo.name)
                if (file.exists()) {
                    return@runInBackground file
                } else {
                    val futureTarget = GlideApp.with(context).asFile().load(emojInfo.uri).submit()
                    // get() blocks until Glide has fetched the file, which is why this whole
                    // branch runs inside runInBackground.
                    val temp = futureTarget.get()
                    // Because overwrite is false, copyTo throws if a file at that path appears
                    // between the exists check and the copy.
                    temp.copyTo(file, overwrite = false)
                    return@runInBackground file
                }
            }.runOnUI {
                // A non-null file is passed to the media scanner so it shows up in the gallery,
                // and its path is shown to the user. A null result only shows the failure toast.
                if (it != null) {
                    context.scanFile(it.absolutePath, "image/*")
                    ToastUtils.showToast("下载成功，可在图库查看，保存路径为: " + it.path)
                } else {
                    ToastUtils.showToast("下载失败")
                }
            }.let {
                AsyncTaskHelper.execute(it)
            }
        }
    }

    /**
     * Binding this holder queries the collected state of the current page. A click queries it
     * again and then toggles it, so the button label follows the server answer rather than its own
     * last state.
     */
    private class CollectViewHolder(context: Context, itemView: View, val dialog: EmojShareDialog): ViewBindingHolder<ShareBtnType>(context, itemView) {

        private val collectModel: CollectModel by bindModel()
        private val collectBtn by bindView<IconTextView>(R.id.icon_text_view)

        override fun onBindView(info: ShareBtnType, position: Int, adapter: BaseRecyclerAdapter<*, *>) {
            bindCollectStatus(dialog.emojInfoList[dialog.selectedPos])
            collectBtn.setOnClickListener {
                val emojInfo = dialog.emojInfoList[dialog.selectedPos]
                collectModel.isUriExist(emojInfo.uri, OnHttpResult<Boolean>().onResultSuccess {
                    // A null result payload is ignored, leaving the button unchanged.
                    it.t?.let { exist ->
                        if (exist) {
                            collectModel.uncollectImg(emojInfo.uri!!, OnHttpResult<Void>().onResultSuccess {
                                ToastUtils.showToast(R.string.collect_cancel_action)
                                collectBtn.setContent(context.getString(R.string.collect_action), collectBtn.getDrawable(R.mipmap.ic_btn_uncheck_star)!!)
                            })
                        } else {
                            collectModel.collectImg(emojInfo.uri!!, OnHttpResult<CollectInfo>().onResultSuccess {
                                ToastUtils.showToast(context.getString(R.string.collect_success))
                                collectBtn.setContent(context.getString(R.string.collect_cancel_action), collectBtn.getDrawable(R.mipmap.ic_btn_check_star)!!)
                            })
                        }
                    }
                })
            }
        }

        private fun bindCollectStatus(emojInfo: EmojInfo) {
            // Unlike the click path, this query requires a non-null uri and a non-null result, and
            // either being null throws.
            collectModel.isUriExist(emojInfo.uri!!, OnHttpResult<Boolean>().onResultSuccess {
                if (it.t!!) {
                    collectBtn.setContent(context.getString(R.string.collect_cancel_action), collectBtn.getDrawable(R.mipmap.ic_btn_check_star)!!)
                } else {
                    collectBtn.setContent(context.getString(R.string.collect_action), collectBtn.getDrawable(R.mipmap.ic_btn_uncheck_star)!!)
                }
            })
        }
    }

    private val adapter by lazy {
        ViewPagerAdapter(emojInfoList, context)
    }

    /**
     * This listener is passed to every share call. Starting a share dismisses the dialog unless
     * the activity is already finishing. Errors with a throwable show its message, and results and
     * cancellations are ignored.
     */
    var listener: UMShareListener = object : UMShareListener {
        override fun onResult(p0: SHARE_MEDIA?) {

        }

        override fun onCancel(p0: SHARE_MEDIA?) {

        }

        override fun onError(p0: SHARE_MEDIA?, throwable: Throwable?) {
            throwable?.let {
                ToastUtils.showToast(it.message)
            }
        }

        override fun onStart(p0: SHARE_MEDIA?) {
            if (activity.isFinishing) {
                return
            }
            dismiss()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(true)
        initView()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_emoj_detail
    }

    /**
     * The dialog spans the full width minus 32dp on each side, and its height wraps the content
     * with 72dp above and below. For example, on a 360dp-wide screen the content is 296dp wide.
     */
    override fun createLayoutParams(): RelativeLayout.LayoutParams {
        val margin = SystemUtils.dpToPx(context, 32f)
        val verticalMargin = SystemUtils.dpToPx(context, 72f)
        return RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            .apply {
                leftMargin = margin
                rightMargin = margin
                topMargin = verticalMargin
                bottomMargin = verticalMargin
            }
    }

    private fun initView() {
        viewPager.adapter = adapter
        // selectedPos is set before notifyDataSetChanged. This ordering matters because the
        // rebound collect holder reads it to fetch the new page's state, and bindDownloadBtn reads
        // it to decide whether the download button should exist.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                selectedPos = position
                platFormAdapter.notifyDataSetChanged() // collect状态变更
                bindDownloadBtn() // 更新按钮
            }
        })
        recyclerView.layoutManager = androidx.recyclerview.widget.GridLayoutManager(context, 3)
        recyclerView.adapter = platFormAdapter
        // The grid lists installed share apps first and the collect button last. The download
        // button is added afterwards by bindDownloadBtn, so it ends up after collect.
        val items = arrayListOf<ShareBtnType>().apply {
            addAll(umengModel.installAppList)
            add(object : ShareBtnType {
                override fun itemType(): ItemType {
                    return ItemType.COLLECT
                }
            })
        }
        platFormAdapter.setData(items)
        // bindDownloadBtn is called directly after this. That way the first page gets the correct
        // download button whether or not onPageSelected fires for this initial selection.
        viewPager.currentItem = selectedPos
        bindDownloadBtn()
    }

    /**
     * Only network images (type 0) get a download button. The contains check stops a second copy
     * being added when moving between two network pages, and moving to a local or asset page
     * removes it.
     */
    private fun bindDownloadBtn() {
        if (emojInfoList[selectedPos].type == 0) {
            if (!platFormAdapter.data.contains(downloadBtnType)) {
                platFormAdapter.addData(downloadBtnType)
            }
        } else if (platFormAdapter.data.contains(downloadBtnType)) {
            platFormAdapter.removeData(downloadBtnType)
        }
    }

}
