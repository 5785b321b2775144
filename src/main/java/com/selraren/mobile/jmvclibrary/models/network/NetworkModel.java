/*
 * Registers one connectivity receiver on the model's context when the first listener is added, and
 * unregisters it when the last one is removed, so the broadcast is watched only while someone
 * listens. Each broadcast is reduced to the active network type, or -1 when no network is
 * connected, and passed to every listener.
 */
package com.selraren.mobile.jmvclibrary.models.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selraren.mobile.jmvclibrary.app.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Network state, with listeners told on the main thread when connectivity changes.
 */
public class NetworkModel extends BaseModel {

    private final List<NetworkChangeListener> listeners = new ArrayList<>();

    private BroadcastReceiver receiver;

    public boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public void addNetworkChangeListener(NetworkChangeListener listener) {
        // The same listener added twice is kept once, so a single remove detaches it.
        if (!listeners.contains(listener)) listeners.add(listener);
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The sticky state delivered on registration is not a change.
                    if (isInitialStickyBroadcast()) return;
                    NetworkInfo info = activeNetwork();
                    int type = info != null && info.isConnected() ? info.getType() : -1;
                    // Iterating a copy lets a listener remove itself, or add another, inside
                    // onNetworkChange without a ConcurrentModificationException.
                    for (NetworkChangeListener l : new ArrayList<>(listeners)) {
                        l.onNetworkChange(type);
                    }
                }
            };
            getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void removeNetworkChangeListener(NetworkChangeListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && receiver != null) {
            // receiver is cleared so a later add registers a fresh one.
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager counts as no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
