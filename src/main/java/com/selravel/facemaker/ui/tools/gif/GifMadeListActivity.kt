/*
 * Shows the GIFs already made from one template and lets the user make, share and delete them. The
 * template comes in as the intent extra "info". The screen shows the template's cover, title and
 * description above a two-column grid of made GIFs. That list is read from and written back to a
 * settings cache keyed by the template id. parseIntent must succeed before initView,
 * registerListener and initData run, because they all read gifTemplateInfo.
 */
package com.selravel.facemaker.ui.tools.gif

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.app
import com.selravel.facemaker.app.startActivityWithShareElement
import com.selravel.facemaker.entity.EmojInfo
import com.selravel.facemaker.entity.diy.GifMadeInfo
import com.selravel.facemaker.entity.diy.GifTemplateInfo
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.ui.tools.gif.adapter.GifMadeListAdapter
import com.selravel.facemaker.ui.tools.gif.dialog.MakeGifDialog
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import java.io.File

/**
 * Puts the template under the "info" key that parseIntent reads, then starts the activity with a
 * shared-element transition from the given view and tag.
 */
fun startMadeListActivity(context: Context, templateInfo: GifTemplateInfo, tag: String, view: View) {
    val intent = Intent(context, GifMadeListActivity::class.java)
    intent.putExtra("info", templateInfo)
    context.startActivityWithShareElement(intent, view, tag)
}

/**
 * 历史制作列表Activity
 */
class GifMadeListActivity: UMBaseActivity() {

    /**
     * Set only by parseIntent; reading it before that call succeeds throws, which is why onCreate
     * stops early on failure.
     */
    private lateinit var gifTemplateInfo: GifTemplateInfo
    private val sourceImage: ImageView by bindView(R.id.source_image)
    private val gifTitle: TextView by bindView(R.id.gif_title)
    private val gifDesc: TextView by bindView(R.id.gif_desc)
    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    private val noDataView: TextView by bindView(R.id.no_data_view)
    private val makeGifBtn: TextView by bindView(R.id.make_gif_btn)
    private val collectModel: CollectModel by bindModel(CollectModel::class.java)
    private val adapter: GifMadeListAdapter by lazy { GifMadeListAdapter(context) }
    private val settingCacheModel: SettingCacheModel by bindModel(SettingCacheModel::class.java)
    /**
     * Half the screen width, so a 1080-pixel-wide screen gives 540, and imageHeight is then 324.
     */
    private val imageWidth by lazy {
        SystemUtils.getScreenWidth(app) / 2
    }
    private val imageHeight by lazy {
        (imageWidth * 0.6).toInt()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_gif_made_list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing and returning here keeps initView and initData from touching the uninitialized
        // template.
        if (!parseIntent()) {
            finish()
            return
        }
        initView()
        registerListener()
        initData()
    }

    private fun parseIntent(): Boolean {
        // Cast to a nullable type so an absent extra becomes null and is handled below.
        val info = intent.getSerializableExtra("info") as GifTemplateInfo?
        if (info == null) {
            showToast("gif图片获取失败")
            return false
        }
        gifTemplateInfo = info
        return true
    }

    private fun initView() {
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.adapter = adapter
        // Loads the cover as a bitmap decoded at imageWidth by imageHeight, cached on disk and in
        // memory, and center-cropped into the source image.
        GlideApp.with(context).asBitmap().load(gifTemplateInfo.url).override(imageWidth, imageHeight)
            .placeholder(R.mipmap.ic_image_placeholder).diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false).centerCrop().into(BitmapImageViewTarget(sourceImage))
        gifTitle.text = gifTemplateInfo.title
        gifDesc.text = "简介:${gifTemplateInfo.description}"
    }

    private fun registerListener() {
        makeGifBtn.setOnClickListener(View.OnClickListener {
            // The dialog hands back the newly made GIF. It is added to the grid, the empty hint is
            // updated and the list is saved before sharing, so the cache already holds the new
            // item. Sharing is posted to the handler so the share dialog opens on a later pass of
            // the message queue rather than inside this callback.
            MakeGifDialog(context, gifTemplateInfo) {
                adapter.addData(it)
                refreshNoDataView()
                saveData()
                handler.post {
                    shareEmoj(it.filePath!!, it.filePath!!)
                }
            }.show()
        })
        adapter.onItemClickListener = object : GifMadeListAdapter.OnItemClickListener {
            override fun onClick(info: GifMadeInfo) {
                shareEmoj(info.filePath!!, info.filePath!!)
            }

            override fun onLongClick(info: GifMadeInfo): Boolean {
                // Asks for confirmation before deleting. On confirm, the file is removed from disk
                // and from the grid, the list is saved again, and any collected entry for the same
                // path is dropped.
                val dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_tips)
                    .setMessage(R.string.dialog_image_delete_hint)
                    .setPositiveButton(R.string.dialog_sure, DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        File(info.filePath).delete()
                        adapter.removeData(info)
                        saveData()
                        // Uncollects only when the lookup reports the path as collected.
                        collectModel.isUriExist(info.filePath, object : ResultCallback<Boolean> {
                            override fun onResult(code: Int, result: Boolean, msg: String?) {
                                if (result) {
                                    collectModel.uncollectImg(info.filePath!!, null)
                                }
                            }
                        })
                        showToast(R.string.delete_success)
                        refreshNoDataView()
                    })
                    .setNegativeButton(R.string.dialog_cancel, DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    })
                    .create()
                // Only the two buttons can close the dialog; returning true marks the long click
                // as consumed.
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                return true
            }
        }
    }

    private fun saveData() {
        // The key includes the template id, so id 7 uses "cache_new_gif_made_list_7". It is
        // rewritten after every add or delete, and initData reads the same key.
        settingCacheModel.putList("cache_new_gif_made_list_${gifTemplateInfo.id}", adapter.getData())
    }

    private fun initData() {
        val list = settingCacheModel.getList("cache_new_gif_made_list_${gifTemplateInfo.id}", GifMadeInfo::class.java)
        adapter.setData(list)
        refreshNoDataView()
    }

    private fun refreshNoDataView() {
        // The empty hint shows only when the adapter holds zero items.
        noDataView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    private fun shareEmoj(path: String, filePath: String) {
        // The same path is passed as both the name and the uri.
        val emojInfos = mutableListOf(EmojInfo("模板生成的gif图", path, uri = filePath, type = 1))
        // Index 0 selects the single entry built above, tagged with type 1.
        val shareDialog = EmojShareDialog(emojInfos, 0, activity)
        // A finished share closes the dialog, and an error shows its message if it has one; start
        // and cancel do nothing.
        shareDialog.listener = object: UMShareListener {
            override fun onResult(platform: SHARE_MEDIA?) {
                shareDialog.dismiss()
            }

            override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
                if (t != null) {
                    ToastUtils.showToast(t.message)
                }
            }

            override fun onStart(platform: SHARE_MEDIA?) {

            }

            override fun onCancel(platform: SHARE_MEDIA?) {

            }
        }
        shareDialog.show()
    }

}
