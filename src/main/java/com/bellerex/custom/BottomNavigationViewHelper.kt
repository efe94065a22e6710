package com.bellerex.custom

import android.annotation.SuppressLint
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.util.Log

import com.bellerex.config.Config

object BottomNavigationViewHelper {

    /**
     * Turns off the shifting mode of the support library's BottomNavigationMenuView, which has no
     * public setter for it, so every item keeps its label and the same width.
     */
    @SuppressLint("RestrictedApi")
    fun disableShiftMode(view: BottomNavigationView) {
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
            shiftingMode.isAccessible = true
            shiftingMode.setBoolean(menuView, false)
            shiftingMode.isAccessible = false
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                item.setShiftingMode(false)
                // Re-applying the checked state lays the item out again without shifting.
                item.setChecked(item.itemData.isChecked)
            }
        } catch (e: NoSuchFieldException) {
            Log.e(Config.LOG_TAG, "Unable to get shift mode field", e)
        } catch (e: IllegalAccessException) {
            Log.e(Config.LOG_TAG, "Unable to change value of shift mode", e)
        }
    }
}
