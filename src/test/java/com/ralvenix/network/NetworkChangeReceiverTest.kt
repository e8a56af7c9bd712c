/*
 * Checks how NetworkChangeReceiver reports network state to its listener, whose methods append
 * "wifi", the mobile generation name or "none" to heard. connect() gives the shadowed active
 * network a single transport. The receiver is reached either by a real broadcast delivered on the
 * main looper or by calling onReceive directly.
 */
package com.ralvenix.network

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Job 25: a connectivity broadcast reports Wi-Fi, mobile data with its generation, or no network. */
@RunWith(RobolectricTestRunner::class)
class NetworkChangeReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private val heard = mutableListOf<String>()
    private val receiver = NetworkChangeReceiver(object : NetworkChangeReceiver.NetworkChangeListener {
        override fun onWifiConnected() { heard += "wifi" }
        override fun onMobileDataConnected(type: String) { heard += type }
        override fun onNoNetwork() { heard += "none" }
    })

    /**
     * Replaces the active network's capabilities with new ones that hold only the given transport.
     */
    private fun connect(transport: Int) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })

    @Test
    fun wifiBroadcastReportsWifi() {
        connect(NetworkCapabilities.TRANSPORT_WIFI)
        app.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The broadcast is only queued until the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("wifi"), heard)
    }

    @Test
    fun mobileGenerationNoNetworkAndOtherActions() {
        // With the phone-state permission granted and the data type set to NR, the receiver must
        // name the generation "5G".
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR)
        connect(NetworkCapabilities.TRANSPORT_CELLULAR)
        receiver.onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // An action other than connectivity must add nothing to heard.
        receiver.onReceive(app, Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        // Once the default network is marked inactive, the next connectivity broadcast must report
        // "none".
        shadowOf(cm).setDefaultNetworkActive(false)
        receiver.onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals(listOf("5G", "none"), heard)
    }
}
