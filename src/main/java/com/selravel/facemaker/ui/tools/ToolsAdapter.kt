/*
 * Binds each ToolsInfo into a grid cell showing an icon, a title and a description. Cells whose
 * tool maps to a screen class open that screen when tapped, passing the tool along.
 */
package com.selravel.facemaker.ui.tools

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.selraren.mobile.jmvclibrary.utils.kt.proxy.bindView
import com.selraren.mobile.jmvclibrary.view.adapter.BaseRecyclerAdapter
import com.selravel.facemaker.R
import com.selravel.facemaker.app.GlideApp
import com.selravel.facemaker.entity.tools.ToolsInfo

import java.io.Serializable

class ToolsAdapter(context: Context): BaseRecyclerAdapter<ToolsInfo, ToolsAdapter.ViewHolder>(context) {

    class ViewHolder(itemView: View): BaseRecyclerAdapter.BaseViewHolder(itemView) {
        val imageView by bindView<ImageView>(R.id.icon)
        val titleView by bindView<TextView>(R.id.title)
        val descView by bindView<TextView>(R.id.description)
        val allLayout by bindView<LinearLayout>(R.id.all_layout)
    }

    override fun onCreateViewHolder(view: View?, viewType: Int, parent: ViewGroup): ViewHolder {
        // The view is expected to be supplied already inflated from getLayoutId; a null view
        // throws here.
        return ViewHolder(view!!)
    }

    override fun onBindViewHolder(holder: ViewHolder, data: ToolsInfo, position: Int) {
        // An empty iconUrl falls back to the tool's default icon, so every cell loads some image.
        if (data.iconUrl.isEmpty())
            GlideApp.with(context).load(data.getDefaultIcon()).centerCrop().into(holder.imageView)
        else
            GlideApp.with(context).load(data.iconUrl).centerCrop().into(holder.imageView)
        holder.titleView.text = data.title
        holder.descView.text = data.description
        // The click listener is attached only when getUIClass returns a class; otherwise no
        // listener is set here.
        data.getUIClass()?.let {
            holder.allLayout.setOnClickListener { _ ->
                val intent = Intent(context, it)
                // The extra key "data" and the Serializable cast are what the started screen must
                // read back.
                intent.putExtra("data", data as Serializable)
                context.startActivity(intent)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.adapter_tools_item

}
