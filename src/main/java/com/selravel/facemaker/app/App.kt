/*
 * Shortcuts to the JApp instance as FaceMakerApp and its debug flag.
 */
package com.selravel.facemaker.app

import com.selraren.mobile.jmvclibrary.app.JApp

/**
 * The running application.
 */
val app: FaceMakerApp
    get() = JApp.getInstance() as FaceMakerApp

fun isDebug(): Boolean = JApp.isDebug()
