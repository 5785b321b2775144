package com.selravel.facemaker.emoj

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.widget.ImageView
import com.selravel.facemaker.app.api.OnHttpResult
import com.selravel.facemaker.entity.EmojGroupInfo
import com.selravel.facemaker.model.collect.CollectModel
import com.selravel.facemaker.app.app
import com.selravel.facemaker.entity.CollectInfo
import com.selravel.facemaker.model.emoj.GetEmojGroupRequester
import com.selravel.facemaker.ui.emoj.EmojListActivity
import com.selravel.facemaker.ui.emoj.startEmojListActivity
import com.selravel.facemaker.waitUntil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The home feed's first page of groups, as the home tab fetches it from the stand-in. */
fun hotGroups(): List<EmojGroupInfo> {
    var groups: List<EmojGroupInfo>? = null
    GetEmojGroupRequester("/tab/hot", 1, OnHttpResult<List<EmojGroupInfo>>().onResultSuccess { groups = it.t }).execute()
    waitUntil { groups != null }
    return groups!!
}

/** Opens a group's screen the way a home group row does: startEmojListActivity from a screen; the intent crosses a Parcel as it does on a device. */
fun openGroup(group: EmojGroupInfo, pos: Int): EmojListActivity {
    val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    startEmojListActivity(caller, group, pos)
    val parcel = Parcel.obtain()
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    val intent = Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    return Robolectric.buildActivity(EmojListActivity::class.java, intent).setup().get()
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
fun keptFile(name: String) = java.io.File(app.getModel(com.selravel.facemaker.model.SDModel::class.java).keepPath, name)

/** The labels of the share dialog's buttons, in order. */
fun com.selravel.facemaker.ui.emoj.dialog.EmojShareDialog.labels(): List<String> {
    val grid = findViewById<androidx.recyclerview.widget.RecyclerView>(com.selravel.facemaker.R.id.recycler_view)
    return (0 until grid.childCount).map { grid.getChildAt(it).findViewById<android.widget.TextView>(com.selravel.facemaker.R.id.text_view).text.toString() }
}
