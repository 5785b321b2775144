package com.selraren.mobile.jmvclibrary.models.network;

public interface NetworkChangeListener {

    /**
     * @param type the ConnectivityManager.TYPE_* of the active network, -1 when there is none
     */
    void onNetworkChange(int type);
}
