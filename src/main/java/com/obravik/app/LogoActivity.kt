/*
 * Acts as the launch splash screen and reaches the next screen through asynchronous steps in a
 * fixed order. First comes a billing connection, then a Remote Config fetch, then a consent
 * information update with an optional consent form, which is skipped in god mode. The Remote
 * Config and consent steps each start a timer and share a Ref.BooleanRef with it. A callback
 * proceeds only while that flag is still false, and then cancels the timer. openNextScreen ends
 * the chain by routing to CalculatorActivity or IntroActivity and finishing this activity.
 */
package com.obravik.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import com.obravik.app.databinding.ActivityLogoBinding
import com.obravik.utils.LogUtil
import kotlin.jvm.internal.Ref

class LogoActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLogoBinding
    private lateinit var consentInformation: ConsentInformation
    private var consentForm: ConsentForm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Call this method to set IMMERSIVE mode.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = ContextCompat.getColor(this, R.color.transparent)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        binding = ActivityLogoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Remote Config loading starts in this callback whatever isConnected is, so a failed
        // billing connection still moves on.
        CoreApplication.instance.connectToGoogleBilling { isConnected ->
            LogUtil.d("[GoogleBilling] $isConnected")
            loadRemoteConfig()
        }
    }

    override fun onStart() {
        super.onStart()
        LogUtil.d("Ads Version")
    }

    private fun loadRemoteConfig() {
        LogUtil.d()
        // A mutable box that both the timer and the fetch listener can see, since a plain local
        // Boolean could not be changed by the timer.
        val isTimerFinished = Ref.BooleanRef()
        val timer = LoadRemoteConfigTimer(isTimerFinished, this)
        timer.start()

        // The listener is bound to this activity, so the Task API drops it if the activity stops
        // before the fetch finishes.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(this) { task ->
            if (!isTimerFinished.element) {
                timer.cancel()

                // Success and failure both continue to checkGDPR, and only the log line differs.
                if (task.isSuccessful) {
                    LogUtil.e("[RemoteConfig] OK")
                } else {
                    LogUtil.e("[RemoteConfig] failed")
                }

                checkGDPR()
            }
        }
    }

    fun checkGDPR() {
        LogUtil.d()

        // Skip consent if god mode (purchased)
        if (CoreApplication.instance.isGodMode) {
            LogUtil.d("Purchase mode")
            Handler(mainLooper).postDelayed({ openNextScreen() }, 300)
            return
        }

        val isTimerFinished = Ref.BooleanRef()
        val timer = CheckGdprTimer(isTimerFinished, this)
        timer.start()

        val params = ConsentRequestParameters.Builder().build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // The success and failure listeners check the same flag, so once the timer has finished,
        // neither of them moves on.
        consentInformation.requestConsentInfoUpdate(this, params,
            {
                // The consent information state was updated. You are now ready to check
                // if a form is available.
                if (!isTimerFinished.element) {
                    timer.cancel()

                    LogUtil.d(
                        "#OnConsentInfoUpdateSuccessListener " + consentInformation.isConsentFormAvailable
                    )
                    // The form is loaded only when one is available, and an update with no form
                    // goes straight to the next screen.
                    if (consentInformation.isConsentFormAvailable) {
                        loadForm()
                    } else {
                        openNextScreen()
                    }
                }
            },
            {
                if (!isTimerFinished.element) {
                    timer.cancel()
                    LogUtil.d("#OnConsentInfoUpdateFailureListener")
                    openNextScreen()
                }
            })
    }

    private fun loadForm() {
        LogUtil.d()
        // Loads a consent form. Must be called on the main thread.
        UserMessagingPlatform.loadConsentForm(this,
            { consentForm ->
                this.consentForm = consentForm
                LogUtil.d("#consentStatus " + consentInformation.consentStatus)
                // The form is shown only while the status is REQUIRED. Each dismissal calls
                // loadForm again to re-read the status, so the form returns until the status
                // changes, and then openNextScreen runs.
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(this) {
                        // Reload the form once it is dismissed.
                        loadForm()
                    }
                } else {
                    openNextScreen()
                }
            },
            {
                // Handle the error.
                LogUtil.d("#loadForm error")
                // A load error does not block startup, and the app moves on without a form.
                openNextScreen()
            })
    }

    fun openNextScreen() {
        LogUtil.d()
        // Until IntroActivity has stored true for INTRO, each launch goes to the intro, and both
        // branches finish this activity so Back does not return to the splash.
        if (CoreApplication.instance.tinyDB.getBoolean("INTRO")) {
            startActivity(Intent(this, CalculatorActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this, IntroActivity::class.java))
            finish()
        }
    }
}
