/*
 * Lists packages taken from the hosting MainActivity and, when the floating button is tapped, runs
 * a root `pm` command on each package selected in the adapter. onCreateView builds the
 * RecyclerView and fills the shared adapter from appList. Subclasses can override appList and
 * pmCommand to change both the list and the verb. doEnableApp runs the commands off the main
 * thread and returns either an empty string or a message, and the click handler shows that message
 * in a dialog or reloads the activity's list. A companion Holder keeps one shared instance, which
 * newInstance replaces and onDestroy resets when this instance is the held one.
 */
package com.obravik.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obravik.CoreApplication
import com.obravik.adapter.RecyclerViewAdapter
import com.obravik.app.databinding.FragmentFrozenListBinding
import com.obravik.model.ItemModel
import com.obravik.utils.Alert
import com.obravik.utils.LogUtil
import com.obravik.utils.execSu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class FrozenListFragment : Fragment() {

    companion object {
        /**
         * Always replaces the held instance, so a later getInstance returns this new fragment
         * rather than any fragment already on screen.
         */
        fun newInstance(): FrozenListFragment {
            Holder.fragment = FrozenListFragment()
            return Holder.fragment
        }

        /**
         * Returns whatever Holder holds, which before any newInstance call is a fragment that was
         * never attached.
         */
        fun getInstance(): FrozenListFragment {
            return Holder.fragment
        }
    }

    // Holds singleton instance.
    private object Holder {
        /**
         * Starts as a fresh fragment, so getInstance never returns null even before newInstance
         * runs.
         */
        var fragment = FrozenListFragment()
    }

    /**
     * The same adapter object is reattached to every new RecyclerView, so setData and search work
     * on it even while no view exists.
     */
    private val mAdapter = RecyclerViewAdapter()

    // AppListFragment shows the enabled apps and disables them.
    protected open val pmCommand = "enable"

    /**
     * The base reads mFrozenList; an override pairs a different list with its own pmCommand.
     */
    protected open fun appList(activity: MainActivity) = activity.mFrozenList
    /**
     * Set in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentFrozenListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the held instance, so the destroyed fragment and its views can be freed.
        if (Holder.fragment === this) Holder.fragment = FrozenListFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        binding = FragmentFrozenListBinding.inflate(inflater, container, false)

        binding.apply {
            recyclerView.apply {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(activity)
                addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // A positive dy means the list is moving toward its end, so the button
                        // hides then and reappears on any upward scroll or a dy of 0.
                        if (dy > 0) {
                            fab.hide()
                        } else {
                            fab.show()
                        }
                    }
                })

                adapter = mAdapter
            }

            fab.setOnClickListener {
                // Runs on the main dispatcher so the dialogs, toast and list reload can touch
                // views, while doEnableApp switches to IO for the su calls.
                CoroutineScope(Dispatchers.Main).launch {
                    val message = doEnableApp()
                    if (message.isNotEmpty()) {
                        activity?.let { activity ->
                            if (message.contains("ROOT")) {
                                val actionPositive = Runnable {
                                    activity.startActivity(Intent(activity, GuideActivity::class.java))
                                }
                                val actionNegative = Runnable {}
                                Alert.showYesNoBottomDialog(
                                    activity, message, actionNegative, actionPositive,
                                    "Close", "Show Guide"
                                )
                            } else {
                                Alert.showBottomDialog(activity, message)
                            }
                        }
                    } else {
                        activity?.let {
                            (it as MainActivity).loadAppInstalledList()
                            Alert.toast(it, "Done")
                        }
                    }
                }
            }
        }

        // Fills the adapter from the activity's current list each time the view is created.
        activity?.let { setData(appList(it as MainActivity)) }
        return binding.root
    }

    fun setData(appList: ArrayList<ItemModel>) {
        LogUtil.d(appList.size.toString())
        mAdapter.setData(appList)
    }

    fun search(query: String) {
        // The adapter's Filter queues the query and returns at once, and the results reach the
        // list later.
        mAdapter.filter.filter(query)
    }

    /**
     * Runs on the IO dispatcher because each su call blocks. It returns an empty string only when
     * every selected package was enabled (disabled, in AppListFragment). Otherwise it returns a
     * message to show the user.
     */
    private suspend fun doEnableApp(): String = withContext(Dispatchers.IO) {
        val selectedList = mAdapter.getSelectedList()
        if (selectedList.isNotEmpty()) {
            for (packageName in selectedList) {
                // Commands run one at a time in selection order and the loop stops at the first
                // failure, so earlier packages stay changed and later ones are not tried.
                val result = execSu("pm $pmCommand $packageName")
                LogUtil.d(result.toString())
                // A command counts as failed if it wrote anything to stderr or printed nothing to
                // stdout.
                if (result.stdErr.isNotEmpty() || result.stdOut.isEmpty()) {
                    // The application's context, as the fragment may be detached by now.
                    return@withContext CoreApplication.instance.getString(R.string.root_msg)
                }
            }
        } else {
            // Nothing selected means no su call is made at all.
            return@withContext "No apps selected"
        }
        return@withContext ""
    }
}
