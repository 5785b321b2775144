/*
 * Hosts the app's two bottom tabs, each backed by a fragment, and switches between them inside one
 * container. On creation it runs a server check, schedules the first tab selection and starts an
 * app update check. It then re-runs the check each time the network comes back. Tab taps arrive
 * through the TabItemView delegate callbacks and end in setIndex, which adds, shows or hides
 * fragments in one transaction. The selected index survives recreation through the saved-state
 * bundle. A double back press within two seconds leaves for the home screen.
 */
package com.selravel.facemaker.ui.tab

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.IntRange
import androidx.fragment.app.Fragment
import com.selraren.mobile.jmvclibrary.models.network.NetworkChangeListener
import com.selraren.mobile.jmvclibrary.models.network.NetworkModel
import com.selraren.mobile.jmvclibrary.utils.SystemUtils
import com.selraren.mobile.jmvclibrary.utils.RomUtils
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindModel
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.TabItemView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.UMBaseActivity
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.isDebug
import com.selravel.facemaker.model.tab.CheckFakeRequester
import com.selravel.facemaker.model.version.AppVersionModel
import com.selravel.facemaker.ui.diy.SelectDiyTypeDialog
import com.selravel.inject.annotation.OnClick
import com.umeng.socialize.UMShareAPI
import org.json.JSONObject

private const val EXIT_TIME_INTERVAL = 2000L
private const val KEY_INDEX = "key_index"

class MainActivity : UMBaseActivity(), TabItemView.Delegate {

    private var currentIndex = 0

    /**
     * Starts one interval in the past, so a first press after any elapsed time falls outside the
     * window and only shows the toast.
     */
    private var mBackPressedTime: Long = System.currentTimeMillis() - EXIT_TIME_INTERVAL

    private val tabHome: TabItemView by bindView(R.id.tab_home)
    private val tabMine: TabItemView by bindView(R.id.tab_mine)

    /**
     * Built on first access, which wires each tab to its fragment class and to this delegate;
     * setIndex relies on fragmentClass being set here.
     */
    private val tabList: ArrayList<TabItemView> by lazy {
        tabHome.fragmentClass = HomeFragment::class.java
        tabMine.fragmentClass = MineFragment::class.java
        tabHome.delegate = this
        tabMine.delegate = this
        arrayListOf(tabHome, tabMine)
    }

    private val appVersionModel by bindModel(AppVersionModel::class.java)

    private val networkModel by bindModel(NetworkModel::class.java)

    /**
     * Re-runs checkFake whenever a network change leaves the device connected.
     */
    private val onNetChangeListener = object : NetworkChangeListener {
        override fun onNetworkChange(type: Int) {
            if (networkModel.isNetworkAvailable) {
                checkFake()
            }
        }
    }

    /**
     * Runs doThemeCompatibility for its side effect, then returns the layout id.
     */
    override fun getLayoutResId()  =
        doThemeCompatibility().run { R.layout.activity_main }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkFake()
        // Posting defers selection past onRestoreInstanceState, which the framework runs after
        // onCreate, so a restored currentIndex is the one shown.
        handler.post {
            setIndexWithoutException(currentIndex)
        }
        appVersionModel.autoCheckUpdate(context)    // start checking app version.

        // Paired with the removal in onDestroy so the model does not keep calling a destroyed
        // activity.
        networkModel.addNetworkChangeListener(onNetChangeListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        networkModel.removeNetworkChangeListener(onNetChangeListener)
    }

    private fun doThemeCompatibility() {
        // Clears the semi-transparent status bar only on API 24 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return
        }
        RomUtils.clearSemiTransparentStatusBar(window)
    }

    private fun checkFake() {
        CheckFakeRequester(OnHttpResult<JSONObject>().onResultFailed { result ->
            if (result.code == -7) {
                showToast(result.msg)
                handler.post {
                    throw RuntimeException("盗版不提倡啊")
                }
            }
        })
                .execute()
    }

    @OnClick(R.id.btn_diy)
    private fun onDiyClick(v: View) {
        SelectDiyTypeDialog(this).show()
    }


    private fun setIndexWithoutException(@IntRange(from = 0L) index: Int) {
        // Debug builds fail fast on an out-of-range index; any exception from setIndex is printed
        // rather than propagated.
        if (isDebug() && (index >= tabList.size || index < 0)) {
            throw RuntimeException("index >= tabs.size() || index < 0, current index = $index")
        }
        try {
            setIndex(index)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setIndex(index: Int) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        // Fragments are looked up by class-name tag, so after recreation the restored fragments
        // are reused instead of duplicated.
        tabList.forEachIndexed { i, tabItemView ->
            val fragmentClass = tabItemView.fragmentClass!!
            val tag = fragmentClass.name
            var fragment: Fragment? = fm.findFragmentByTag(tag)

            if (i == index) {
                tabItemView.isItemSelected = true
                if (fragment == null) {
                    // create fragment
                    fragment = fragmentClass.newInstance()
                    transaction.add(R.id.fragment_container, fragment, tag)
                } else {
                    // A detached fragment must be re-attached; otherwise it was only hidden by an
                    // earlier switch and just needs showing.
                    if (fragment.isDetached) {
                        transaction.attach(fragment)
                    } else {
                        transaction.show(fragment)
                    }
                }
            } else {
                // Tabs that were not selected have nothing to hide, so only the previously
                // selected tab changes. For example, switching from 0 to 1 hides fragment 0 and
                // adds or shows fragment 1 in one commit.
                if (!tabItemView.isItemSelected) {
                    return@forEachIndexed
                }
                tabItemView.isItemSelected = false
                if (fragment != null) {
                    transaction.hide(fragment)
                }
            }
        }
        transaction.commit()
        currentIndex = index
    }

    override fun shouldChangeTabItemState(tabItemView: TabItemView): Boolean {
        // do not request select when tab already selected
        return !tabItemView.isItemSelected
    }

    override fun onTabItemStateChanged(tabItemView: TabItemView?) {
        // Matches by identity; a tab not in the list gives -1 and falls back to tab 0.
        val index = tabList.indexOfFirst { return@indexOfFirst it === tabItemView }
        setIndexWithoutException(if (index >= 0) index else 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        with(outState) {
            putInt(KEY_INDEX, currentIndex)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // The framework calls this only with a non-null bundle; 0 is used if the key is missing.
        currentIndex = savedInstanceState!!.getInt(KEY_INDEX, 0)
    }

    override fun onBackPressed() {
        val currentTimeMillis = System.currentTimeMillis()
        // Example: a press at 10000 ms stores the time; a second at 11500 ms (diff 1500) goes
        // home, while one at 12500 ms (diff 2500) shows the toast again and restarts the window.
        if (currentTimeMillis - mBackPressedTime <= EXIT_TIME_INTERVAL) {
            SystemUtils.goToHome(context)
        } else {
            mBackPressedTime = currentTimeMillis
            showToast(R.string.exit_application)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        /**分享回调 **/
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }
}
