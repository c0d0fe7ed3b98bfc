/*
 * Watches connectivity broadcasts between resume and pause and calls the listener only when the
 * connected state flips from the last one seen. resume takes a snapshot of the state before
 * registering, and pause must follow it with the same context to unregister.
 */
package com.lanlara.b2c.SDK.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells its listener when the network goes away and when it comes back. */
@SuppressWarnings("deprecation")
public class Connection_Watcher {

    public interface Connection_Change_Listener {
        void connectionLost();

        void connected();
    }

    private final Connection_Change_Listener mListener;
    /**
     * Null until the first resume; onReceive compares each broadcast against it.
     */
    private Boolean mConnected;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = isConnected(context);
            // A broadcast that repeats the known state, such as one delivered on registration,
            // raises no callback.
            if (mConnected != null && connected != mConnected) {
                if (connected) {
                    mListener.connected();
                } else {
                    mListener.connectionLost();
                }
            }
            mConnected = connected;
        }
    };

    public Connection_Watcher(Connection_Change_Listener listener) {
        mListener = listener;
    }

    public void resume(Context context) {
        mConnected = isConnected(context);
        context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void pause(Context context) {
        context.unregisterReceiver(mReceiver);
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
