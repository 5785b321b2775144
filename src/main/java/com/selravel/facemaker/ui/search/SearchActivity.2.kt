package com.selravel.facemaker.ui.search

import android.content.Context
import android.content.Intent

/**
 * Builds an explicit intent for SearchActivity; the caller still has to start it.
 */
fun getStartSearchIntent(context: Context) = Intent(context, SearchActivity::class.java)
