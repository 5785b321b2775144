/*
 * Contract for a view that loads a GIF source, reports creation to a listener and tells whether
 * building is in progress.
 */
package com.selravel.facemaker.ui.tools.diygif.made.view

import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback
import com.selravel.facemaker.entity.tools.DiyGifSourceInfo

interface DiyGifAction {

    fun loadSource(sourceInfo: DiyGifSourceInfo, callback: ResultCallback<Nothing>)

    fun listen(listener: OnCreateDiyGifListener)

    fun isBuilding(): Boolean

}
