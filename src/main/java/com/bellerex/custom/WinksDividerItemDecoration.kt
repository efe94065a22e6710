package com.bellerex.custom

import android.content.Context
import android.support.v7.widget.DividerItemDecoration

/**
 * The theme's list divider between the rows of a RecyclerView, along the given orientation
 * (DividerItemDecoration.VERTICAL or HORIZONTAL).
 */
class WinksDividerItemDecoration(context: Context, orientation: Int) : DividerItemDecoration(context, orientation)
