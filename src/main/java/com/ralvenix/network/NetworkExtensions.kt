/*
 * Maps the data network type that TelephonyManager reports to a generation label. The permission
 * is checked first because reading dataNetworkType needs READ_PHONE_STATE and throws a
 * SecurityException without it.
 */
package com.ralvenix.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * 移动数据网络的代数："2G"、"3G"、"4G"、"5G"，无法判断时为 "Unknown"
 * (null context, no READ_PHONE_STATE permission, or an unlisted type).
 */
fun Context?.getMobileDataNetworkType(): String {
    if (this == null ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
    ) return "Unknown"
    // getSystemService may return null where the service is absent, and that also gives "Unknown".
    val telephonyManager = ContextCompat.getSystemService(this, TelephonyManager::class.java)
        ?: return "Unknown"
    return when (telephonyManager.dataNetworkType) {
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN,
        TelephonyManager.NETWORK_TYPE_GSM -> "2G"

        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_EHRPD,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"

        TelephonyManager.NETWORK_TYPE_LTE,
        TelephonyManager.NETWORK_TYPE_IWLAN -> "4G"

        TelephonyManager.NETWORK_TYPE_NR -> "5G"
        else -> "Unknown"
    }
}
