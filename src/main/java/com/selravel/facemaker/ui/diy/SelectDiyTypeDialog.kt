/*
 * A bottom-anchored dialog that slides up and offers two ways to start a DIY: a built-in template
 * or the user's own choice. The top bar's close icon dismisses it. A two-column grid is filled
 * from the DiyType enum. The adapter forwards row clicks to a listener set by the dialog. That
 * listener starts the chosen activity and dismisses the dialog 200 ms later through the app
 * handler.
 */
package com.selravel.facemaker.ui.diy

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selraren.mobile.jmvclibrary.app.JApp
import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseRecyclerAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.app.startActivityClz
import com.selravel.facemaker.ui.diy.fromfile.DiyFromFileActivity
import com.selravel.facemaker.ui.diy.template.DiyTemplateActivity
import com.selravel.facemaker.view.TopBar
import com.selravel.mobile.animateddialog.library.BaseAnimatedDialog
import com.selravel.mobile.animateddialog.library.annotation.AnimatorConfig
import com.selravel.mobile.animateddialog.library.config.ContentViewGravity
import com.selravel.mobile.animateddialog.library.config.EnterAnimationType
import com.selravel.mobile.animateddialog.library.config.ExitAnimationType

@AnimatorConfig(
    contentGravity = ContentViewGravity.BOTTOM,
    enterType = EnterAnimationType.FROM_DOWN,
    exitType = ExitAnimationType.TO_DOWN
)
class SelectDiyTypeDialog(context: Context) : BaseAnimatedDialog(context) {

    private val topBar by bindView<TopBar>(R.id.top_bar)
    private val recyclerView by bindView<RecyclerView>(R.id.recycler_view)
    /**
     * Lazy, so the adapter is built on its first use in onCreate.
     */
    private val adapter by lazy { SelectDiyTypeAdapter(context) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! assumes the close drawable exists.
        topBar.addRightIcon(ContextCompat.getDrawable(context, R.drawable.ic_close)!!, "close") {
            dismiss()
        }
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.adapter = adapter
        // Dismissal is posted 200 ms after the launch rather than done at once.
        adapter.onItemClickListener = {
            context.startActivityClz(it.clazz)
            JApp.getHandler().postDelayed({ dismiss() }, 200L)
        }
        // List order sets grid order: template first, then from-file. A new enum entry does not
        // appear unless it is added here.
        adapter.setData(listOf(DiyType.TEMPLATE, DiyType.FROM_FILE))
    }


    override fun getLayoutId(): Int = R.layout.dialog_select_diy_type

    /**
     * Full width with wrapped height, matching the bottom gravity.
     */
    override fun createLayoutParams(): RelativeLayout.LayoutParams {
        return RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

    }


    /**
     * Each entry ties a grid icon and label to the activity it opens.
     */
    enum class DiyType(@DrawableRes val iconId: Int, val title: String, val clazz: Class<out Activity>) {
        TEMPLATE(R.drawable.ic_diy_template, "内置模板", DiyTemplateActivity::class.java),
        FROM_FILE(R.drawable.ic_diy_doodle, "自选", DiyFromFileActivity::class.java),
    }

    class SelectDiyTypeAdapter(context: Context) : BaseRecyclerAdapter<DiyType, SelectDiyTypeAdapter.ViewHolder>(context) {

        var onItemClickListener: ((DiyType) -> Unit)? = null


        /**
         * Fails if the base adapter passes a null layout view.
         */
        override fun onCreateViewHolder(
            layoutView: View?,
            viewType: Int,
            parent: ViewGroup
        ): ViewHolder = ViewHolder(layoutView!!)


        /**
         * The listener is read at click time, so setting it after binding still takes effect.
         */
        override fun onBindViewHolder(holder: ViewHolder, data: DiyType, position: Int) {
            holder.iconView.setImageResource(data.iconId)
            holder.titleView.text = data.title
            // The whole row is the tap target, not just the icon or the title.
            holder.allLayout.setOnClickListener {
                onItemClickListener?.invoke(data)
            }
        }

        override fun getLayoutId(): Int = R.layout.adapter_diy_select_type_item

        /**
         * Holds the row container, icon and title that onBindViewHolder fills in.
         */
        class ViewHolder(itemView: View) : BaseRecyclerAdapter.BaseViewHolder(itemView) {
            val allLayout by bindView<LinearLayout>(R.id.all_layout)
            val iconView by bindView<ImageView>(R.id.icon)
            val titleView by bindView<TextView>(R.id.title)
        }

    }

}
