/*
 * Shows a two-column grid of the GIFs made from one DIY GIF source, and keeps that list in a
 * settings cache keyed by the source's uri. The source arrives as the serializable "data" extra.
 * onCreate checks it, wires the grid, registers click handlers and a GifDiyModel listener, then
 * loads the cached list. Tapping an item opens a share dialog, and a confirmed long-press deletes
 * the file and its entry. Model callbacks for create, delete and update keep the grid and cache in
 * step, and onDestroy removes the listener.
 */
package com.selravel.facemaker.ui.tools.diygif

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selraren.mobile.jmvclibrary.utils.ToastUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.entity.EmojInfo
import com.selravel.facemaker.entity.diy.GifMadeInfo
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.model.gif.GifDiyModel
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.ui.tools.diygif.made.startMadeDiyGif
import com.selravel.facemaker.ui.tools.gif.adapter.GifMadeListAdapter
import com.selravel.facemaker.view.TopBar
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import java.io.File

/**
 * 功能:diygif生成列表
 */

fun startDiyGifMadeList(context: Context, info: DiyGifSourceInfo) {
    // The extra key "data" must match the key that diyGifSourceInfo reads back in the activity.
    context.startActivity(Intent(context, DiyGifMadeListActivity::class.java)
            .putExtra("data", info))
}


class DiyGifMadeListActivity : UMBaseActivity() {

    private val topBar: TopBar by bindView(R.id.top_bar)
    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    private val noDataView: TextView by bindView(R.id.no_data_view)
    private val makeBtn: TextView by bindView(R.id.make_gif_btn)

    private val settingCacheModel: SettingCacheModel by bindModel(SettingCacheModel::class.java)
    private val collectModel: CollectModel by bindModel(CollectModel::class.java)
    /**
     * The source is null when the extra is missing, and parseIntent checks that before any later
     * non-null assertion on it.
     */
    private val diyGifSourceInfo by lazy { intent.getSerializableExtra("data") as DiyGifSourceInfo? }
    private val diyGifModel: GifDiyModel by bindModel(GifDiyModel::class.java)


    private val adapter by lazy {
        GifMadeListAdapter(context)
    }

    override fun getLayoutResId(): Int = R.layout.activity_diy_gif_made_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no source, view setup, listeners and data loading are all skipped, and only the
        // toast is shown.
        if (!parseIntent()) {
            return
        }
        initView()
        registerListener()
        initData()
    }

    private fun parseIntent(): Boolean {
        var result = true
        if (diyGifSourceInfo == null) {
            result = false
            showToast("资源图片不存在")
        }

        return result
    }

    private fun initView() {
        // The second argument sets the span count, so items are laid out two per row.
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.adapter = adapter
    }

    private fun registerListener() {
        makeBtn.setOnClickListener {
            startMadeDiyGif(context, diyGifSourceInfo!!)
        }

        adapter.onItemClickListener = object : GifMadeListAdapter.OnItemClickListener {
            override fun onClick(info: GifMadeInfo) {
                // The GIF's file path serves as both the share name and the share path.
                shareEmoj(info.filePath!!, info.filePath!!)
            }

            override fun onLongClick(info: GifMadeInfo): Boolean {
                val dialog = AlertDialog.Builder(context)
                        .setTitle(R.string.dialog_tips)
                        .setMessage(R.string.dialog_image_delete_hint)
                        .setPositiveButton(R.string.dialog_sure) { dialog, _ ->
                            dialog.dismiss()
                            // The file is deleted and removed from the adapter, and saveData then
                            // writes the remaining list to the cache so the entry does not come
                            // back the next time the screen opens.
                            File(info.filePath).delete()
                            adapter.removeData(info)
                            saveData()
                            // The collect state is checked through a callback, and the path is
                            // uncollected only when the model reports that it is collected.
                            collectModel.isUriExist(info.filePath, object : ResultCallback<Boolean> {
                                override fun onResult(code: Int, exists: Boolean?, msg: String?) {
                                    if (exists!!) {
                                        collectModel.uncollectImg(info.filePath!!, null)
                                    }
                                }
                            })
                            showToast(R.string.delete_success)
                            refreshNoDataView()
                        }
                        .setNegativeButton(R.string.dialog_cancel) { dialog, _ ->
                            dialog.dismiss()
                        }.create()
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                // Returning true consumes the long press, so it is not also handled as a normal
                // click.
                return true
            }

        }

        // This listener lets GIFs made or changed on the maker screen appear here while the
        // activity is alive.
        diyGifModel.registerOnDiyGifChangeListener(onGifChangeListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        diyGifModel.unregisterOnDiyGifChangeListener(onGifChangeListener)
    }

    private fun initData() {
        // The key joins a fixed prefix with the source uri; for a uri "abc" it is
        // "cache_diy_gif_made_list_abc". saveData must build the same key, or saved lists will not
        // load.
        val data = settingCacheModel.getList(
                "cache_diy_gif_made_list_${diyGifSourceInfo!!.uri}", GifMadeInfo::class.java)
        adapter.setData(data)
        refreshNoDataView()

        // When the cache holds nothing for this source, the user is offered a jump straight to the
        // maker.
        if (adapter.itemCount == 0) {
            toCreateGif()
        }
    }

    /**
     * The whole cached list is overwritten with the adapter's current items, and this runs after
     * every change.
     */
    fun saveData() {
        settingCacheModel.putList("cache_diy_gif_made_list_${diyGifSourceInfo!!.uri}", adapter.getData())
    }

    private val onGifChangeListener = object : GifDiyModel.OnDiyGifChangeListener {
        // A newly made GIF is added to the grid, cached, and hides the empty-state text.
        override fun onCreate(gifMadeInfo: GifMadeInfo) {
            adapter.addData(gifMadeInfo)
            saveData()
            refreshNoDataView()
        }

        override fun onDelete(gifMadeInfo: GifMadeInfo) {
            // The adapter's own list is edited in place, matched by filePath. The loop breaks
            // right after removing the item, because iterating further after the removal would
            // throw ConcurrentModificationException; only the first match is removed.
            val data = adapter.getData()
            for (info in data) {
                if (info.filePath == gifMadeInfo.filePath) {
                    data.remove(info)
                    break
                }
            }
            adapter.setData(data)
            saveData()
            refreshNoDataView()
        }

        override fun onUpdate(gifMadeInfo: GifMadeInfo) {
            val data = adapter.getData()
            for (info in data) {
                if (info.filePath == gifMadeInfo.filePath) {
                    // Only splitList is copied from the update; the other fields of the existing
                    // entry are kept.
                    info.splitList = gifMadeInfo.splitList
                    break
                }
            }
            adapter.setData(data)
            saveData()
            refreshNoDataView()
        }
    }

    private fun toCreateGif() {
        val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.dialog_tips)
                .setMessage("您还没有制作任何表情，是否去制作？")
                .setPositiveButton(R.string.dialog_sure) { dialog, _ ->
                    dialog.dismiss()
                    startMadeDiyGif(context, diyGifSourceInfo!!)
                }
                .setNegativeButton(R.string.dialog_cancel) { dialog, _ ->
                    dialog.dismiss()
                }.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun refreshNoDataView() {
        // The empty-state text shows only when the adapter holds zero items.
        noDataView.visibility  = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }


    private fun shareEmoj(fileName: String, filePath: String) {
        val emojInfos = mutableListOf<EmojInfo>()
        // The list holds just this one GIF, under a fixed title, with the same path used as both
        // name and path.
        emojInfos.add(EmojInfo("diy生成的gif图", fileName, null, filePath, 1))
        val shareDialog = EmojShareDialog(emojInfos, 0, activity)
        shareDialog.listener = object : UMShareListener {
            // The share dialog closes once a share result comes back.
            override fun onResult(platform: SHARE_MEDIA?) {
                shareDialog.dismiss()
            }

            override fun onCancel(platform: SHARE_MEDIA?) {

            }

            override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
                // On failure, the error's message is shown as a toast and the dialog stays open.
                t?.let { ToastUtils.showToast(it.message) }
            }

            override fun onStart(platform: SHARE_MEDIA?) {
            }

        }
        shareDialog.show()
    }


}
