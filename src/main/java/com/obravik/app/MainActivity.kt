/*
 * Shows the installed apps in two tabs: enabled apps that can be launched, and disabled apps in a
 * hidden list. The list is built on an IO thread and then passed to the two list fragments. The
 * search box filters both fragments as the user types. Menu items that open another screen first
 * store the target in mScreen and call showInterstitial, and gotoNextScreen later reads mScreen to
 * start the matching activity. Ads are not loaded when CoreApplication reports god mode, and
 * pressing back either offers a rating prompt or needs a second press to exit.
 */
package com.obravik.app

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.adapter.PagerAdapter
import com.obravik.app.databinding.ActivityMainBinding
import com.obravik.model.ItemModel
import com.obravik.utils.AnalyticsUtils
import com.obravik.utils.GooglePlay
import com.obravik.utils.LogUtil
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : BaseActivity("BANNER_ADMOB", "INTERSTITIAL_ADMOB"), View.OnClickListener, BaseActivity.OnAdCloseListener {

    //Refs ui
    private lateinit var binding: ActivityMainBinding
    private lateinit var mPagerAdapter: PagerAdapter
    /**
     * The screen to open next. Menu selections set it before calling showInterstitial. While it is
     * null, gotoNextScreen does nothing.
     */
    private var mScreen: SCREEN? = null

    //Globals things
    private var mBackPressed: Long = 0

    //Data variable
    var mAppList: ArrayList<ItemModel> = arrayListOf()
    /**
     * Holds the disabled apps. Both lists are cleared and refilled on the IO thread, then handed
     * to the fragments on the main thread.
     */
    var mFrozenList: ArrayList<ItemModel> = arrayListOf()


    enum class SCREEN {
        ABOUT, GUIDE, CHANGE_PIN_CODE
    }

    /**
     * mScreen is not reset here, so a later call opens the same screen again until a menu item
     * changes it.
     */
    override fun gotoNextScreen() {
        when (mScreen) {
            SCREEN.ABOUT -> {
                startActivity(Intent(this, AboutActivity::class.java))
            }
            SCREEN.GUIDE -> {
                startActivity(Intent(this, GuideActivity::class.java))
            }
            SCREEN.CHANGE_PIN_CODE -> {
                // The CHANGE_CODE extra set to true is what separates this start from any other
                // launch of CalculatorActivity.
                startActivity(Intent(this, CalculatorActivity::class.java).apply {
                    putExtra("CHANGE_CODE", true)
                })
            }
            null -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Init view
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //Init action bar
        supportActionBar?.title = getString(R.string.app_name)

        //Load ADS
        setAdListener(this)
        // In god mode loadADS is skipped, so neither the interstitial nor the banner is loaded.
        if (CoreApplication.getInstance().isGodMode()) {
            LogUtil.d("Run in god mode")
        } else {
            loadADS()
        }

        //Init tab
        setupTab()

        //Load data
        loadAppInstalledList()
    }

    override fun loadADS() {
        LogUtil.d()

        //Init interstitial ads
        loadInterstitial()

        //Init banner ads
        val adViewContainer: RelativeLayout = binding.bannerAdViewContainer
        loadBannerADMOB(adViewContainer)
    }


    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuPurchase = menu.findItem(R.id.action_purchase)
        val menuGuide = menu.findItem(R.id.action_guide)
        val menuPro = menu.findItem(R.id.action_pro)
        menuPurchase?.apply {
            isVisible = !CoreApplication.getInstance().isGodMode()
        }
        menuGuide?.isVisible = true

        // The pro item is shown only when the remote config string MENU_PRO is non-empty. In that
        // case the guide item is moved into the overflow menu.
        if (menuPro != null && menuGuide != null) {
            val pro = FirebaseRemoteConfig.getInstance().getString("MENU_PRO")
            if (!TextUtils.isEmpty(pro)) {
                menuGuide.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                menuPro.isVisible = true
            } else {
                menuPro.isVisible = false
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)

        // Get the SearchView and set up search
        val item = menu.findItem(R.id.action_search)
        // This cast requires action_search to use a SearchView as its action view. Any other view
        // type throws ClassCastException.
        val searchView = item.actionView as SearchView
        searchView.queryHint = "Search"
        searchView.setOnSearchClickListener {
            LogUtil.d("Search click")
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Every text change goes to both fragment instances, so both tabs stay filtered by the
            // same query. Returning true marks the change as handled.
            override fun onQueryTextChange(newText: String): Boolean {
                AppListFragment.getInstance().search(newText)
                FrozenListFragment.getInstance().search(newText)
                return true
            }

            // Returning false leaves submit handling to the SearchView default.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about -> {
                mScreen = SCREEN.ABOUT
                showInterstitial()
                return true
            }
            R.id.action_purchase -> {
                showDonateDialog()
                return true
            }
            R.id.action_guide -> {
                mScreen = SCREEN.GUIDE
                showInterstitial()
                return true
            }
            R.id.action_pro -> {
                // Uses the same remote value whose presence made this item visible.
                GooglePlay.open(this, FirebaseRemoteConfig.getInstance().getString("MENU_PRO"))
                return true
            }
            R.id.action_theme -> {
                showThemeSettingDialog()
                return true
            }
            // Unlike the other branches, this one does not return true and falls through to super.
            R.id.action_change_pin_code -> {
                mScreen = SCREEN.CHANGE_PIN_CODE
                showInterstitial()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Rate app
        val hasClickRateApp = CoreApplication.getInstance().tinyDB.getBoolean("click_rate")
        // Both dialog buttons store click_rate, so the prompt stops after either one is tapped.
        // Cancelling the dialog stores nothing, so the prompt returns on the next back press.
        if (!hasClickRateApp && FirebaseRemoteConfig.getInstance().getBoolean("RATE")) {
            AlertDialog.Builder(this).setMessage(getString(R.string.do_you_like))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.rate) + " 4* 5*") { dialog, which ->
                    AnalyticsUtils.rateEvent(false)
                    CoreApplication.getInstance().tinyDB.putBoolean("click_rate", true)
                    GooglePlay.open(this, applicationContext.packageName)
                    exit()
                }
                .setPositiveButton(R.string.exit) { dialog, which ->
                    CoreApplication.getInstance().tinyDB.putBoolean("click_rate", true)
                    exit()
                }.create().show()
        } else if (mBackPressed + 2000 > System.currentTimeMillis()) {
            exit()
        } else {
            Toast.makeText(baseContext, R.string.msg_press_one_again, Toast.LENGTH_SHORT).show()
            mBackPressed = System.currentTimeMillis()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
        }
    }

    private fun setupTab() {
        LogUtil.d()
        // tabNames is indexed by pager position, so the two labels must match the adapter's page
        // order.
        mPagerAdapter = PagerAdapter(supportFragmentManager, lifecycle)
        binding.pager.adapter = mPagerAdapter

        val tabNames: ArrayList<String> = arrayListOf("App List", "Hidden List")
        TabLayoutMediator(
            binding.tabLayout, binding.pager
        ) { tab, position -> tab.text = tabNames[position] }.attach()
    }

    fun loadAppInstalledList() {
        // The coroutine starts on Main, suspends while the IO work runs, and resumes on Main to
        // update the fragments and hide the loading view.
        CoroutineScope(Dispatchers.Main).launch {
            showLoading()
            loadAppInstalledListThread()
            AppListFragment.getInstance().setData(mAppList)
            FrozenListFragment.getInstance().setData(mFrozenList)
            hideLoading()
        }
    }

    private suspend fun loadAppInstalledListThread() {
        withContext(Dispatchers.IO) {
            mAppList.clear()
            mFrozenList.clear()
            val packageInfoList = packageManager.getInstalledPackages(0)
            // Sorts by label without regard to case. Each comparison loads both labels again.
            Collections.sort(packageInfoList, Comparator { packageInfo1, packageInfo2 ->
                packageInfo1.applicationInfo.loadLabel(packageManager).toString().compareTo(
                    packageInfo2.applicationInfo.loadLabel(
                        packageManager
                    ).toString(), true
                )
            })
            for (packageInfo in packageInfoList) {
                // An enabled app goes to the app list only if it has a launch intent and is not
                // this app. Every disabled app goes to the hidden list, whether or not it can be
                // launched.
                if (packageInfo.applicationInfo.enabled) {
                    if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null && !packageInfo.packageName.equals(packageName, true)) {
                        mAppList.add(ItemModel(packageInfo.applicationInfo))
                    }
                } else {
                    mFrozenList.add(ItemModel(packageInfo.applicationInfo))
                }
            }
        }

    }
}
