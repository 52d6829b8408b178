package com.obravik.app

/** The "App List" tab: FrozenListFragment's list and button, on the enabled apps, hiding them. */
class AppListFragment : FrozenListFragment() {

    companion object {
        fun newInstance(): AppListFragment {
            Holder.fragment = AppListFragment()
            return Holder.fragment
        }

        fun getInstance(): AppListFragment {
            return Holder.fragment
        }
    }

    private object Holder {
        var fragment = AppListFragment()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (Holder.fragment === this) Holder.fragment = AppListFragment()
    }

    override val pmCommand = "disable"

    override fun appList(activity: MainActivity) = activity.mAppList
}
