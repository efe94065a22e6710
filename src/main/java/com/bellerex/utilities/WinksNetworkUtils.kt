package com.bellerex.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

/**
 * True when the active network is connected.
 */
@Suppress("DEPRECATION")
fun isNetworkEnabled(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}

/**
 * True when the active network is a 2G mobile one (GPRS, EDGE, CDMA, 1xRTT or iDEN).
 */
@Suppress("DEPRECATION")
fun isNetwork2G(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = connectivityManager.activeNetworkInfo ?: return false
    return networkInfo.type == ConnectivityManager.TYPE_MOBILE && when (networkInfo.subtype) {
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN -> true
        else -> false
    }
}

@JvmName("isContextNetwork2G")
fun Context.isNetwork2G(): Boolean = isNetwork2G(this)

/**
 * The same check as [Throwable.isNetworkError], called as a function.
 */
fun isNetworkError(throwable: Throwable): Boolean = throwable.isNetworkError()
