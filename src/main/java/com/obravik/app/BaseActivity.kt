/*
 * Base for screens with ads and menu actions. Subclasses pass the remote config keys that hold the
 * banner and interstitial ad unit ids. loadADS loads one interstitial. showInterstitial shows it
 * once, clears it, and on close calls the registered OnAdCloseListener and loads a new one, so
 * callers set the listener before showing. The purchase and theme dialogs go through
 * CoreApplication, and the loading spinner is laid over the content the first time it is used.
 */
package com.obravik.app

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.utils.Alert

/** Ads, the purchase, the theme and the loading indicator; the ad unit ids are remote values. */
abstract class BaseActivity(private val bannerKey: String, private val interstitialKey: String) :
    AppCompatActivity() {

    interface OnAdCloseListener {
        fun gotoNextScreen()
    }

    /**
     * Without a listener the ad still shows, but nothing moves on to the next screen.
     */
    private var mAdListener: OnAdCloseListener? = null
    private var mInterstitialAd: InterstitialAd? = null

    /**
     * Created and added over the content, centred, on the first showLoading or hideLoading.
     */
    private val mLoading by lazy {
        ProgressBar(this).also {
            val size = ViewGroup.LayoutParams.WRAP_CONTENT
            addContentView(it, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        }
    }

    fun setAdListener(listener: OnAdCloseListener) {
        mAdListener = listener
    }

    open fun loadADS() {
        loadInterstitial()
    }

    fun loadInterstitial() {
        // A failed load leaves mInterstitialAd null, so showInterstitial goes straight to the next
        // screen.
        val adUnitId = FirebaseRemoteConfig.getInstance().getString(interstitialKey)
        InterstitialAd.load(this, adUnitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
            }
        })
    }

    fun loadBannerADMOB(container: ViewGroup) {
        val adView = AdView(this)
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = FirebaseRemoteConfig.getInstance().getString(bannerKey)
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    /** Shows the interstitial and goes to the next screen when it closes, or at once when none is loaded. */
    fun showInterstitial() {
        val interstitialAd = mInterstitialAd
        if (interstitialAd == null) {
            mAdListener?.gotoNextScreen()
            return
        }
        // Cleared before showing so each loaded ad shows once. A call made before the reload
        // finishes goes straight on.
        mInterstitialAd = null
        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                mAdListener?.gotoNextScreen()
                // Loads the next ad for the next call.
                loadInterstitial()
            }
        }
        interstitialAd.show(this)
    }

    fun showDonateDialog() {
        // true only means the purchase screen was requested; false means billing isn't ready.
        if (!CoreApplication.getInstance().purchaseRemoveAds(this)) {
            Alert.showBottomDialog(this, getString(R.string.billing_unavailable))
        }
    }

    /** Light, dark or the system's choice, kept in tinyDB and applied at start by CoreApplication. */
    fun showThemeSettingDialog() {
        val modes = intArrayOf(
            AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        )
        // indexOf gives -1 when the current mode is none of the three, and then no item is
        // checked.
        val checked = modes.indexOf(AppCompatDelegate.getDefaultNightMode())
        AlertDialog.Builder(this).setTitle("Theme")
            .setSingleChoiceItems(arrayOf("Light", "Dark", "Follow system"), checked) { dialog, which ->
                CoreApplication.getInstance().tinyDB.putString("THEME", modes[which].toString())
                // The choice is saved before it is applied, so CoreApplication restores it on the
                // next start. AppCompat recreates the running activities when the mode changes.
                dialog.dismiss()
                AppCompatDelegate.setDefaultNightMode(modes[which])
            }.show()
    }

    fun exit() {
        // Closes this activity and every activity below it in the same task.
        finishAffinity()
    }

    fun showLoading() {
        mLoading.visibility = View.VISIBLE
    }

    fun hideLoading() {
        mLoading.visibility = View.GONE
    }
}
