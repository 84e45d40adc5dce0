/*
 * LiveData holding a Connection built from ConnectivityManager's active network. onActive
 * publishes the current state, then registers for connectivity broadcasts that republish it on
 * each change. onInactive unregisters them.
 */
package com.miretra.client.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.lifecycle.LiveData
import com.miretra.client.data.model.Connection

/**
 * Emits the active network's type (-1 when there is none) and state while observed.
 */
class ConnectionLiveData(private val context: Context) : LiveData<Connection>() {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = update()
    }

    override fun onActive() {
        // Publishing before registering gives a new observer a value at once, without waiting for
        // a broadcast.
        update()
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onInactive() {
        context.unregisterReceiver(receiver)
    }

    private fun update() {
        // With no active network, the value becomes Connection(-1, false).
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        value = Connection(info?.type ?: -1, info?.isConnected == true)
    }
}
