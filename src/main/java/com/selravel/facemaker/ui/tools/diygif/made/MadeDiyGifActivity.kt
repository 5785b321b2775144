/*
 * Screen that builds a custom GIF from the DiyGifSourceInfo passed in under the "data" extra.
 * onCreate checks that extra, then wires DiyGifCreateView's creation callbacks and asks it to load
 * the source, keeping a progress dialog up while loading and while creating. When creation
 * finishes, the result goes to GifDiyModel and the screen closes. Leaving with the back key takes
 * two presses within EXIT_TIME_INTERVAL.
 */
package com.selravel.facemaker.ui.tools.diygif.made

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo
import com.selravel.facemaker.model.gif.GifDiyModel
import com.selravel.facemaker.ui.tools.diygif.made.view.DiyGifCreateView
import com.selravel.facemaker.ui.tools.diygif.made.view.OnCreateDiyGifListener

/**
 * 制作自定义表情包页面
 */
class MadeDiyGifActivity : UMBaseActivity() {

    /**
     * Read once, on first use, from the same "data" key that startMadeDiyGif writes.
     */
    private val diyGifSourceInfo: DiyGifSourceInfo? by lazy { intent.getSerializableExtra("data") as DiyGifSourceInfo? }

    private val diyGifAction: DiyGifCreateView by bindView(R.id.diy_gif_create_view)

    private val gifDiyModel: GifDiyModel by bindModel(GifDiyModel::class.java)

    override fun getLayoutResId(): Int {
        return R.layout.activity_gif_made_diy_detail
    }

    private var mBackPressedTime = System.currentTimeMillis() - EXIT_TIME_INTERVAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check must come before initData, whose !! on diyGifSourceInfo depends on it.
        if (!parseIntent()) {
            return
        }
        initView()
        registerListener()
        initData()
    }

    private fun registerListener() {
        // The same progress dialog is shown again on each progress update with the new percentage.
        // onCreated dismisses it only after the result has been passed to the model.
        diyGifAction.listen(
            OnCreateDiyGifListener.Simple()
                .onStartCreate { showProgressDialog("正在生成表情") }
                .onProgressChanged { showProgressDialog("正在生成表情: $it%") }
                .onCreated {
                    gifDiyModel.notifyCreateGif(it)
                    dismissProgressDialog()
                    finish()
                }
        )
    }

    private fun initData() {
        showProgressDialog("正在加载...")

        // onPreHandleResult dismisses the loading dialog before either outcome is handled. A
        // failure shows the message and closes the screen.
        diyGifAction.loadSource(diyGifSourceInfo!!, OnHttpResult<Nothing>()
            .onPreHandleResult {
                dismissProgressDialog()
            }
            .onResultFailed {
                showToast(it.msg)
                finish()
            })
    }

    private fun parseIntent(): Boolean {
        if (diyGifSourceInfo == null) {
            showToast("资源图片不存在")
            return false
        }
        return true
    }

    /**
     * Example: a press at 10000 ms records that time and shows a toast. A second press at 11500 ms
     * is 1500 ms later, within 2000 ms, so the screen exits. A second press at 12500 ms instead
     * records the new time and shows the toast again.
     */
    override fun onBackPressed() {
        // 在间隔时间内再次按返回键才退出页面
        val currentTime = System.currentTimeMillis()
        if (currentTime - mBackPressedTime <=
            EXIT_TIME_INTERVAL
        ) {
            super.onBackPressed()
        } else {
            mBackPressedTime = currentTime
            showToast("再按一次退出页面")
        }
    }

    private fun initView() {
    }

}

/**
 * Pairs with the lazy read in MadeDiyGifActivity, which expects the same "data" key.
 */
fun startMadeDiyGif(context: Context, info: DiyGifSourceInfo) {
    context.startActivity(Intent(context, MadeDiyGifActivity::class.java).putExtra("data", info))
}

private const val EXIT_TIME_INTERVAL = 2000L
