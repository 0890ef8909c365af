package info.garmerix.cathmessenger.broadcastreceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log

import info.garmerix.cathmessenger.event.GlobalEventDispatcher

private const val SERVICE_TAG = "NetworkChangeBR"

/**
 * Turns CONNECTIVITY_CHANGE broadcasts into onNetworkStateChanged events, passing the state seen
 * at the previous broadcast along with the current one.
 */
class NetworkChangeReceiver : BroadcastReceiver() {

    private var lastTimeWasConnected = false

    override fun onReceive(context: Context, intent: Intent) {
        val nowIsConnected = isConnected(context)

        // The sticky broadcast delivered on registration only records the starting state.
        if (isInitialStickyBroadcast) {
            lastTimeWasConnected = nowIsConnected
            return
        }

        Log.i(SERVICE_TAG, "Network state changed, was connected: $lastTimeWasConnected, is connected: $nowIsConnected.")

        val wasConnected = lastTimeWasConnected
        lastTimeWasConnected = nowIsConnected

        GlobalEventDispatcher.dispatch { it.onNetworkStateChanged(wasConnected, nowIsConnected) }
    }

    @Suppress("DEPRECATION")
    private fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
