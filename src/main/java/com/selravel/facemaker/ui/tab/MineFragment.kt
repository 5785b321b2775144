/*
 * Shows the mine tab and routes taps on its items. Four items each start their own activity. The
 * matting item only toasts its own text.
 */
package com.selravel.facemaker.ui.tab

import android.os.Bundle
import android.view.View
import com.selraren.mobile.jmvclibrary.app.BaseFragment
import com.selravel.facemaker.R
import com.selravel.facemaker.ui.diy.my.MyDiyListActivity
import com.selravel.facemaker.ui.mine.MyCollectActivity
import com.selravel.facemaker.ui.setting.SettingActivity
import com.selravel.facemaker.ui.tools.gif.GifListActivity
import com.selravel.facemaker.view.CommonItemView
import com.selravel.inject.annotation.OnClick

class MineFragment : BaseFragment() {

    /**
     * Adds nothing beyond the base class.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    @OnClick(R.id.cv_matting)
    private fun onMattingClick(v: View?) {
        // The cast requires the view with id cv_matting to be a CommonItemView.
        val itemView = v as CommonItemView
        showToast(itemView.getText())
    }

    @OnClick(R.id.cv_introduce)
    private fun onIntroduceClick(v: View) {
        // The introduce item opens the DIY list screen.
        startActivity(MyDiyListActivity::class.java)
    }

    @OnClick(R.id.cv_gif)
    private fun onGifClick(v: View) {
        startActivity(GifListActivity::class.java)
    }

    @OnClick(R.id.cv_collect)
    private fun onCollectClick(v: View) {
        startActivity(MyCollectActivity::class.java)
    }

    @OnClick(R.id.cv_setting)
    private fun onSettingClick(v: View) {
        startActivity(SettingActivity::class.java)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_mine
    }
}
