package com.selravel.facemaker.app

import com.selraren.mobile.jmvclibrary.app.JApp
import com.selraren.mobile.jmvclibrary.models.SettingCacheModel
import com.selravel.facemaker.model.SDModel
import com.selravel.facemaker.model.ThirdPartsModel
import com.selravel.facemaker.model.db.DataBaseModel
import com.selravel.facemaker.model.download.DownloadModel
import com.selravel.facemaker.model.umeng.UMengModel

open class FaceMakerApp : JApp() {

    override fun onCreate() {
        super.onCreate()
        // These models set up process-wide state in onModelCreate (folders, the database opened in
        // the background, saved downloads, refresh-layout defaults, UMeng), so they start with the app.
        getModel(SettingCacheModel::class.java)
        getModel(SDModel::class.java)
        getModel(DataBaseModel::class.java)
        getModel(DownloadModel::class.java)
        getModel(ThirdPartsModel::class.java)
        getModel(UMengModel::class.java)
    }
}
