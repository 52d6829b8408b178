/*
 * Launches LogoActivity under Robolectric with a prepared remote config and a stored intro flag,
 * answers the consent dialog, and checks which activity is started next. The main looper is
 * drained after launch and after each click so that queued callbacks run before the asserts.
 */
package com.obravik.app

import android.app.AlertDialog
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obravik.CoreApplication
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The start: LogoActivity → billing → remote config → consent → intro or lock. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * setup() takes the activity to resumed, and idling the main looper then runs whatever
     * start-up posted to it.
     */
    private fun launchLogo() = Robolectric.buildActivity(LogoActivity::class.java).setup().get().also {
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstRunAsksConsentThenOpensIntro() {
        remoteConfig("RATE=true")
        val logo = launchLogo()
        // Nothing is started while the consent dialog waits for an answer.
        assertNull(shadowOf(logo).nextStartedActivity)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(IntroActivity::class.java.name, shadowOf(logo).nextStartedActivity.component?.className)
    }

    @Test
    fun failedRemoteConfigStillOpensCalculatorOnceIntroIsSeen() {
        // With no property set, the remote config fetch fails.
        System.clearProperty("remote.config")
        CoreApplication.instance.tinyDB.putBoolean("INTRO", true)
        val logo = launchLogo()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CalculatorActivity::class.java.name, shadowOf(logo).nextStartedActivity.component?.className)
        // Answered once, consent is not asked again.
        ShadowAlertDialog.reset()
        launchLogo()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}

/** Points the remote config stand-in at a file holding these lines, and fetches it. */
fun remoteConfig(vararg lines: String) {
    val file = File.createTempFile("remote", ".properties")
    file.writeText(lines.joinToString("\n"))
    file.deleteOnExit()
    System.setProperty("remote.config", file.path)
    FirebaseRemoteConfig.getInstance().fetchAndActivate()
}
