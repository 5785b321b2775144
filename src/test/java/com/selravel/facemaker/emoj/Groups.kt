package com.selravel.facemaker.emoj

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selravel.facemaker.R
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.CollectInfo
import com.selravel.facemaker.entity.EmojGroupInfo
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.model.emoj.GetEmojGroupRequester
import com.selravel.facemaker.ui.emoj.EmojListActivity
import com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog
import com.selravel.facemaker.ui.emoj.startEmojListActivity
import com.selravel.facemaker.waitUntil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** The home feed's first page of groups, as the home tab fetches it from the stand-in. */
fun hotGroups(): List<EmojGroupInfo> {
    var groups: List<EmojGroupInfo>? = null
    GetEmojGroupRequester("/tab/hot", 1, OnHttpResult<List<EmojGroupInfo>>().onResultSuccess { groups = it.t }).execute()
    waitUntil { groups != null }
    return groups!!
}

/** Opens a group's screen as a home group row does; the intent crosses a Parcel as on a device. */
fun openGroup(group: EmojGroupInfo, pos: Int): EmojListActivity {
    startEmojListActivity(Robolectric.buildActivity(Activity::class.java).setup().get(), group, pos)
    val parcel = Parcel.obtain()
    shadowOf(app).nextStartedActivity.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    return Robolectric.buildActivity(EmojListActivity::class.java, Intent.CREATOR.createFromParcel(parcel)).setup().get()
}

/** The resource an ImageView was last given. */
val ImageView.resId get() = shadowOf(drawable).createdFromResId

/** The collected uris, newest first, as the app lists them. */
fun collected(): List<String?> {
    var list: List<CollectInfo>? = null
    app.getModel(CollectModel::class.java).listCollect(OnHttpResult<List<CollectInfo>>().onResultSuccess { list = it.t })
    waitUntil { list != null }
    return list!!.map { it.uri }
}

/** What the stand-in serves at uri. */
fun served(uri: String): ByteArray = URL(uri).readBytes()

/** Where the app keeps a saved picture. */
fun keptFile(name: String) = File(app.getModel(SDModel::class.java).keepPath, name)

/** The share dialog's buttons, in order. */
fun EmojShareDialog.buttons(): List<View> =
    findViewById<RecyclerView>(R.id.recycler_view).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

fun EmojShareDialog.labels() = buttons().map { it.findViewById<TextView>(R.id.text_view).text.toString() }
