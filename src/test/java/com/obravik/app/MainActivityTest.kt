/*
 * Robolectric tests for the main screen: its two tabs, search, the hide and unhide actions, the
 * menu and back handling. installApps registers five fake packages before each test, mixing
 * enabled and disabled apps with and without a launcher activity, to check which list takes which
 * app. Each test first calls remoteConfig, passing values such as MENU_PRO=... or RATE=true, and
 * then launches. waitUntil advances the main looper while background loading and the hide or
 * unhide work finish.
 */
package com.obravik.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.obravik.CoreApplication
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Installs through Robolectric's shadow package manager. nonLocalizedLabel becomes the label
     * that loadLabel returns. With launcher set, a <package>.Main activity with a MAIN/LAUNCHER
     * filter is added, so the app shows up in launcher queries.
     */
    private fun install(packageName: String, label: String, enabled: Boolean = true, launcher: Boolean = true) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                this.enabled = enabled
            }
        })
        if (launcher) {
            val component = ComponentName(packageName, "$packageName.Main")
            packageManager.addActivityIfNotPresent(component)
            packageManager.addIntentFilterForActivity(
                component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Before
    fun installApps() {
        // From the assertions below: the App List shows the enabled apps that have a launcher
        // (Zeta, alpha), and the Hidden List shows the disabled ones with or without a launcher
        // (Secret, Old notes). com.example.service is enabled but has no launcher, so it appears
        // in neither list.
        install("com.example.zeta", "Zeta")
        install("com.example.alpha", "alpha")
        install("com.example.service", "Service", launcher = false)
        install("com.example.secret", "Secret", enabled = false)
        install("com.example.notes", "Old notes", enabled = false, launcher = false)
    }

    /**
     * Runs up to 300 rounds of 20 ms of looper time plus 10 ms of real sleep, about 3 s of wall
     * time. The real sleep lets background threads move on while the looper runs what they post.
     * Throws AssertionError on timeout.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun recycler(fragment: Fragment) = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Reads the labels of the rows currently laid out as children, in display order.
     */
    private fun rows(fragment: Fragment) = recycler(fragment).let { recycler ->
        (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    private fun launch(page: Int = 0): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<ViewPager2>(R.id.pager).currentItem = page
        // Waits until the chosen tab's list is non-empty. The getInstance calls return the most
        // recently created fragment.
        waitUntil { rows(if (page == 0) AppListFragment.getInstance() else FrozenListFragment.getInstance()).isNotEmpty() }
        return activity
    }

    /**
     * The toolbar's menu, found by AppCompat's action bar id.
     */
    private fun menu(activity: MainActivity) = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    @Test
    fun listsShowLaunchableAndHiddenAppsSortedByLabel() {
        remoteConfig()
        val activity = launch()
        // Labels sort ignoring case: "alpha" comes before "Zeta" even though 'Z' comes before 'a'
        // in code-point order.
        assertEquals(listOf("alpha", "Zeta"), rows(AppListFragment.getInstance()))
        activity.findViewById<ViewPager2>(R.id.pager).currentItem = 1
        waitUntil { rows(FrozenListFragment.getInstance()).isNotEmpty() }
        assertEquals(listOf("Old notes", "Secret"), rows(FrozenListFragment.getInstance()))
    }

    @Test
    fun searchFiltersBothListsByNameOrPackage() {
        remoteConfig()
        val activity = launch(1)
        val searchItem = menu(activity).findItem(R.id.action_search)
        searchItem.expandActionView()
        val searchView = searchItem.actionView as SearchView
        // Names match without regard to case. "example.z" then matches only the package
        // com.example.zeta, which isn't hidden, so the Hidden List empties.
        searchView.setQuery("SECRET", false)
        waitUntil { rows(FrozenListFragment.getInstance()) == listOf("Secret") }
        searchView.setQuery("example.z", false)
        waitUntil { rows(FrozenListFragment.getInstance()).isEmpty() }
        // The App List already shows the same query, so the search applies to both tabs.
        activity.findViewById<ViewPager2>(R.id.pager).currentItem = 0
        waitUntil { rows(AppListFragment.getInstance()) == listOf("Zeta") }
        // An empty query brings back the full list.
        searchView.setQuery("", false)
        waitUntil { rows(AppListFragment.getInstance()) == listOf("alpha", "Zeta") }
    }

    /**
     * Ticks the given row, or none when row is null, then taps the action button.
     */
    private fun tickAndTapButton(fragment: Fragment, row: Int?) {
        row?.let { recycler(fragment).getChildAt(it).findViewById<View>(R.id.check_box).performClick() }
        fragment.requireView().findViewById<View>(R.id.fab).performClick()
    }

    @Test
    fun hideTickedAppsThroughTheRootShell() {
        remoteConfig()
        launch()
        // With nothing ticked, a bottom sheet says "No apps selected".
        tickAndTapButton(AppListFragment.getInstance(), null)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("No apps selected", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text)
        // Row 1 is Zeta, since alpha sorts first. Only the ticked app is disabled, and alpha never
        // shows up in the log.
        tickAndTapButton(AppListFragment.getInstance(), 1)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Done" }
        assertTrue(ShadowLog.getLogsForTag("obravik").any { "Package com.example.zeta new state: disabled" in it.msg })
        assertFalse(ShadowLog.getLogsForTag("obravik").any { "com.example.alpha" in it.msg })
    }

    @Test
    fun unhideTickedAppsThroughTheRootShell() {
        remoteConfig()
        launch(1)
        // Row 1 of the Hidden List is Secret, which gets enabled.
        tickAndTapButton(FrozenListFragment.getInstance(), 1)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Done" }
        assertTrue(ShadowLog.getLogsForTag("obravik").any { "Package com.example.secret new state: enabled" in it.msg })
    }

    @Test
    fun menuItemsOpenTheirScreensAndDialogs() {
        remoteConfig()
        val activity = launch()
        // About and Guide open without CHANGE_CODE; the change-PIN item opens the calculator with
        // CHANGE_CODE true.
        val screens = mapOf(
            R.id.action_about to AboutActivity::class.java,
            R.id.action_guide to GuideActivity::class.java,
            R.id.action_change_pin_code to CalculatorActivity::class.java
        )
        for ((item, screen) in screens) {
            shadowOf(activity).clickMenuItem(item)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, intent.component?.className)
            assertEquals(item == R.id.action_change_pin_code, intent.getBooleanExtra("CHANGE_CODE", false))
        }
        // Without MENU_PRO the Pro item stays hidden. The purchase item shows while the ads
        // haven't been bought.
        assertFalse(menu(activity).findItem(R.id.action_pro).isVisible)
        assertTrue(menu(activity).findItem(R.id.action_purchase).isVisible)

        // The billing client isn't ready here, so the purchase item ends in the
        // billing-unavailable sheet.
        shadowOf(activity).clickMenuItem(R.id.action_purchase)
        assertEquals(
            activity.getString(R.string.billing_unavailable),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text
        )
        shadowOf(activity).clickMenuItem(R.id.action_theme)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Item 1 is "Dark", MODE_NIGHT_YES, which AppCompat defines as 2.
        assertEquals("2", CoreApplication.getInstance().tinyDB.getString("THEME"))
    }

    @Test
    fun proMenuShowsWhenMenuProIsSetAndOpensGooglePlay() {
        // MENU_PRO's value is the package that the Pro item opens on Google Play.
        remoteConfig("MENU_PRO=com.example.pro")
        val activity = launch()
        assertTrue(menu(activity).findItem(R.id.action_pro).isVisible)
        shadowOf(activity).clickMenuItem(R.id.action_pro)
        assertEquals("market://details?id=com.example.pro", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backTwiceExits() {
        remoteConfig()
        val activity = launch()
        // The first back press only shows a toast; the second one finishes the activity.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.msg_press_one_again), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAsksForARatingWhenRateIsTrue() {
        // With RATE=true, back shows a rating dialog instead. Its negative button opens the app's
        // Play page, logs rate_app, sets click_rate and finishes the activity.
        remoteConfig("RATE=true")
        val activity = launch()
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Runs the work posted by the click before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=com.obravik.app", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(CoreApplication.getInstance().tinyDB.getBoolean("click_rate"))
        assertTrue(ShadowLog.getLogsForTag("obravik").any { "rate_app" in it.msg })
        assertTrue(activity.isFinishing)
    }
}
