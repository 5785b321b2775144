package com.selravel.facemaker.ui.emoj

import android.content.Context
import android.content.Intent
import com.selravel.facemaker.entity.EmojGroupInfo

private const val KEY_EMOJ_GROUP = "key_emoj_group"
private const val KEY_EMOJ_POS = "key_emoj_pos"

/**
 * pos defaults to 0. The group info must be a Parcelable or Serializable type for putExtra to
 * accept it.
 */
fun startEmojListActivity(context: Context, emojGroupInfo: EmojGroupInfo, pos: Int = 0) {
    val intent = Intent(context, EmojListActivity::class.java)
    intent.putExtra(KEY_EMOJ_GROUP, emojGroupInfo)
    intent.putExtra(KEY_EMOJ_POS, pos)
    context.startActivity(intent)
}
