/*
 * Supplies a fixed five-page tutorial: four TutorialFragment pages indexed 0 to 3, then a final
 * connect page.
 */
package com.bellerex.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.bellerex.tutorial.TutorialConnectFragment
import com.bellerex.tutorial.TutorialFragment

class TutorialPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val NUM_PAGES = 5

    override fun getItem(position: Int): Fragment {
        // Positions outside 0..4 fall back to the first tutorial page, while getCount keeps the
        // pager within that range.
        return when (position) {
            0 -> TutorialFragment.newInstance(0)
            1 -> TutorialFragment.newInstance(1)
            2 -> TutorialFragment.newInstance(2)
            3 -> TutorialFragment.newInstance(3)
            4 -> TutorialConnectFragment.newInstance()
            else -> TutorialFragment.newInstance(0)
        }
    }

    override fun getCount(): Int = NUM_PAGES

}
