/*
 * Pages through profile images with one fragment per URL. Only the first page receives the
 * transition name, so a shared-element transition can target the opening image.
 */
package com.bellerex.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.bellerex.fragments.ProfileImageFragment

class ProfileImagePagerAdapter(fm: FragmentManager, private var urls: List<String>, private val transitionName: String) : FragmentStatePagerAdapter(fm) {

    fun setUrls(urls: List<String>) {
        this.urls = urls
    }

    override fun getItem(position: Int): Fragment {
        return ProfileImageFragment.newInstance(urls[position], position, if (position == 0) transitionName else null)
    }

    override fun getCount(): Int = urls.size
}
