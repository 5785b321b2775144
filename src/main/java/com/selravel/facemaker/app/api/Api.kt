package com.selravel.facemaker.app.api

import com.selravel.facemaker.ui.setting.debug.ServerSettingConfig

object Api {

    /**
     * Used while no server is stored by the debug screen.
     */
    private val DEFAULT_SERVER = ServerConfig.SERVER_OFFICIAL

    /**
     * Base URL of every request, ending with "/": the stored server, else the default.
     */
    val baseUrl: String
        get() = (ServerSettingConfig.settingServerAddress ?: DEFAULT_SERVER).value

    /**
     * value is both the base URL and what the debug screen shows and stores.
     */
    enum class ServerConfig(val value: String) {
        SERVER_TEST("http://test.facemaker.invalid/"),
        SERVER_LOCAL("http://127.0.0.1:18080/"),
        SERVER_OFFICIAL("https://api.facemaker.invalid/");

        companion object {
            @JvmStatic
            fun build(value: String?): ServerConfig? = values().firstOrNull { it.value == value }
        }
    }
}
