/*
 * Maps each vote type to its icon drawable. The when has no else branch, so adding a Vote.Type
 * value requires a new branch here.
 */
package com.bellerex.utilities

import android.support.annotation.DrawableRes
import com.bellerex.R
import com.bellerex.models.Vote

@DrawableRes
fun Vote.Type.getDrawable(): Int {
    return when (this) {
        Vote.Type.EXTRA_POSITIVE -> R.drawable.ic_vote_positive
        Vote.Type.POSITIVE -> R.drawable.ic_vote_half_positive
        Vote.Type.NEUTRAL -> R.drawable.ic_vote_neutral
        Vote.Type.NEGATIVE -> R.drawable.ic_vote_negative
    }
}
