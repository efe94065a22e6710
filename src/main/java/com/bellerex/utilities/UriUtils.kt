/*
 * Builds an android.resource URI that points at the app's raw correct_answer sound.
 */
package com.bellerex.utilities

import android.content.Context
import android.net.Uri
import com.bellerex.R

fun Context.getNotificationSound(): Uri =
        Uri.parse("android.resource://$packageName/${R.raw.correct_answer}")
