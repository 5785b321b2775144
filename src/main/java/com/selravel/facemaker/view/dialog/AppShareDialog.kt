/*
 * Shows a bottom-anchored dialog that lists app share targets in a grid and passes the chosen
 * target to UMengModel for sharing. On creation, the grid gets a lazily built adapter whose item
 * taps call shareAppToThird with the host activity, the tapped platform and the listener field.
 * The adapter's rows come from getShareAppPlatforms. The listener closes the dialog once a share
 * reports a result and shows the error message as a toast on failure. The cancel button simply
 * dismisses.
 */
package com.selravel.facemaker.view.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseListAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.model.umeng.UMengModel
import com.selravel.mobile.animateddialog.library.BaseAnimatedDialog
import com.selravel.mobile.animateddialog.library.annotation.AnimatorConfig
import com.selravel.mobile.animateddialog.library.config.ContentViewGravity
import com.selravel.mobile.animateddialog.library.config.EnterAnimationType
import com.selravel.mobile.animateddialog.library.config.ExitAnimationType
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * The content sits at the bottom of the screen, slides in from below and slides out downwards.
 */
@AnimatorConfig(contentGravity = ContentViewGravity.BOTTOM, enterType = EnterAnimationType.FROM_DOWN, exitType = ExitAnimationType.TO_DOWN)
class AppShareDialog(private val activity: Activity) : BaseAnimatedDialog(activity) {


    init {
        setCancelable(true)
    }
    /**
     * 创建对话框的内容
     */
    override fun getLayoutId(): Int = R.layout.dialog_app_share


    /**
     * The content is full width, and its height wraps the grid and the cancel button.
     */
    override fun createLayoutParams(): RelativeLayout.LayoutParams {
        return RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
    }


    /**
     * This is public and mutable so a caller can swap in another listener. The item-click lambda
     * reads it at tap time, so a swap made before a tap takes effect. Cancel and start do nothing,
     * so the dialog stays open if the user backs out of a share.
     */
    var listener: UMShareListener = object : UMShareListener {
        override fun onResult(platform: SHARE_MEDIA?) {
            dismiss()
        }

        override fun onCancel(platform: SHARE_MEDIA?) {
        }

        override fun onStart(platform: SHARE_MEDIA?) {
        }

        // A null throwable shows no toast.
        override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
            throwable?.let {
                ToastUtils.showToast(throwable.message)
            }
        }

    }

    private val mGridView: GridView by bindView(R.id.dialog_article_share_gr)
    private val mCancelBtn: TextView by bindView(R.id.dialog_share_cancel_btn)

    private val adapter: AppShareAdapter by lazy {
        AppShareAdapter(context)
    }

    private val umengModel: UMengModel by bindModel(UMengModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mGridView.adapter = adapter
        // Rows look up this handler when tapped, not when bound, so setting it before or after
        // setData gives the same result.
        adapter.onItemClickListener = {
            umengModel.shareAppToThird(activity, it, listener)
        }
        mCancelBtn.setOnClickListener { dismiss() }
        adapter.setData(umengModel.getShareAppPlatforms())
    }


    /**
     * Binds each ShareAppPlatform's icon and description into a grid cell and reports a tap
     * anywhere on the cell to onItemClickListener.
     */
    private class AppShareAdapter(context: Context) : BaseListAdapter<UMengModel.ShareAppPlatform, AppShareAdapter.ViewHolder>(context) {

        var onItemClickListener: ((platform: UMengModel.ShareAppPlatform) -> Unit)? = null

        override fun getLayoutId(): Int = R.layout.adapter_dialog_app_share

        class ViewHolder : BaseListAdapter.BaseViewHolder() {
            val imageView: ImageView by bindView(R.id.dialog_article_share_gr_item_image)
            val textView: TextView by bindView(R.id.dialog_app_share_gr_item_title)
            val allLayout: LinearLayout by bindView(R.id.all_layout)
        }


        /**
         * 绑定数据
         *
         * @param viewHolder viewHolder
         * @param shareAppPlatform item对应的数据
         * @param position   item index
         */
        override fun bindView(viewHolder: ViewHolder, shareAppPlatform: UMengModel.ShareAppPlatform, position: Int) {
            viewHolder.imageView.setImageResource(shareAppPlatform.icon)
            viewHolder.textView.text = shareAppPlatform.desc
            viewHolder.allLayout.setOnClickListener {
                // If no handler has been set, the tap does nothing.
                onItemClickListener?.invoke(shareAppPlatform)
            }
        }
    }


}
