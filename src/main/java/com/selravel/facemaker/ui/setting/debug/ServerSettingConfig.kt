/*
 * Keeps the chosen backend server in private shared preferences and reads it back, stored as the
 * config's value string under one key.
 */
package com.selravel.facemaker.ui.setting.debug

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

import com.selravel.facemaker.app.app
import com.selravel.facemaker.app.api.Api

object ServerSettingConfig {

    private const val KEY_SERVER_ADDRESS = "key_address"

    /**
     * The stored value is read fresh on each access. A missing or empty string gives null; any
     * other string is turned back into a config by Api.ServerConfig.build.
     */
    val settingServerAddress: Api.ServerConfig?
        get() {
            val sharedPreferences = getSharedPreferences(CACHE_NAME)
            if (sharedPreferences != null) {
                val value = sharedPreferences.getString(KEY_SERVER_ADDRESS, "")
                return if (TextUtils.isEmpty(value)) {
                    null
                } else {
                    Api.ServerConfig.build(value!!)
                }
            }
            return null
        }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    fun saveServerAddress(address: Api.ServerConfig) {
        val sharedPreferences = getSharedPreferences(CACHE_NAME)
        sharedPreferences?.edit()?.putString(KEY_SERVER_ADDRESS, address.value)?.apply()
    }

    private fun getSharedPreferences(cacheName: String): SharedPreferences? {
        return app.getSharedPreferences(cacheName, Context.MODE_PRIVATE)
    }

    private const val CACHE_NAME = "app_server_config"

}
