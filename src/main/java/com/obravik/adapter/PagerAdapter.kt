package com.obravik.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.obravik.app.AppListFragment
import com.obravik.app.FrozenListFragment

/** The pages in the order of MainActivity's tab names: "App List", then "Hidden List". */
class PagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment =
        if (position == 0) AppListFragment.newInstance() else FrozenListFragment.newInstance()
}
