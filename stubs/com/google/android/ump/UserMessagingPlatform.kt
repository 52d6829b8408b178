/*
 * Stand-in for Google's User Messaging Platform (consent) SDK, which no registry here serves.
 * Consent is REQUIRED, with a form, until the user has answered the form (a plain dialog) once;
 * then it is OBTAINED, kept in the app's preferences.
 */
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class FormError(val message: String)

private fun preferences(context: Context) = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

class ConsentInformation internal constructor(private val context: Context) {

    enum class ConsentStatus { REQUIRED, OBTAINED }

    val consentStatus
        get() = if (preferences(context).getBoolean("answered", false)) ConsentStatus.OBTAINED else ConsentStatus.REQUIRED

    val isConsentFormAvailable
        get() = consentStatus == ConsentStatus.REQUIRED

    /**
     * Calls success at once and never calls failure, whereas the real SDK updates consent
     * information asynchronously over the network.
     */
    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        success: () -> Unit, failure: (FormError) -> Unit
    ) = success()
}

class ConsentForm internal constructor() {

    fun show(activity: Activity, listener: (FormError?) -> Unit) {
        AlertDialog.Builder(activity).setMessage("This app shows ads. Do you agree to personalised ads?")
            .setCancelable(false)
            .setPositiveButton("Consent") { _, _ -> answer(activity, true, listener) }
            .setNegativeButton("Do not consent") { _, _ -> answer(activity, false, listener) }
            .show()
    }

    private fun answer(activity: Activity, consent: Boolean, listener: (FormError?) -> Unit) {
        preferences(activity).edit().putBoolean("answered", true).putBoolean("consent", consent).apply()
        listener(null)
    }
}

object UserMessagingPlatform {

    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context)

    @JvmStatic
    fun loadConsentForm(
        context: Context, success: (ConsentForm) -> Unit, failure: (FormError) -> Unit
    ) = success(ConsentForm())
}
