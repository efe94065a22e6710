package com.bellerex.helpers

import android.content.Context
import com.bellerex.managers.WinksLocationManager

/**
 * Whether the GPS or the network location provider is on.
 */
fun isLocationEnabled(context: Context): Boolean = WinksLocationManager.isLocationEnabled(context)
