/*
 * Turns connectivity broadcasts into one of three listener calls, based on the transports of the
 * active network. On each CONNECTIVITY_ACTION broadcast, it queries ConnectivityManager for the
 * current active network instead of reading the intent's extras.
 */
package com.ralvenix.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat

/**
 * 用于监听网络变化的广播接收器
 */
class NetworkChangeReceiver(private val listener: NetworkChangeListener) : BroadcastReceiver() {

    interface NetworkChangeListener {
        fun onWifiConnected()
        fun onMobileDataConnected(type: String)
        fun onNoNetwork()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            val connectivityManager =
                context?.let { ContextCompat.getSystemService(it, ConnectivityManager::class.java) }

            // A null context leaves the manager, and so the capabilities, null, which is reported
            // through onNoNetwork.
            val activeNetwork = connectivityManager?.activeNetwork
            val networkCapabilities =
                connectivityManager?.getNetworkCapabilities(activeNetwork)

            if (networkCapabilities != null) {
                // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports
                // reports only onWifiConnected. A network with neither transport, such as
                // Ethernet, triggers no callback.
                when {
                    // 检查是否是Wi-Fi连接
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                        listener.onWifiConnected()
                    }
                    // 检查是否是蜂窝数据连接
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        // 获取具体的移动数据网络类型
                        listener.onMobileDataConnected(context.getMobileDataNetworkType())
                    }
                }
            } else {
                // 没有网络连接
                listener.onNoNetwork()
            }
        }
    }
}
