/*
 * Robolectric tests for the intro screen and for the calculator that guards the app with a PIN.
 * The tests drive real activities by clicking views. They set up or check TinyDB through
 * CoreApplication's instance, using the keys INTRO and PIN_CODE. press turns a string into key
 * clicks, so each test writes its key sequence as text. The tests cover PIN setup, PIN change,
 * unlocking, chained arithmetic and the division error state.
 */
package com.obravik.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.github.paolorotolo.appintro.R as IntroR
import com.obravik.CoreApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IntroAndCalculatorTest {

    /**
     * A getter, so each use reads the store of the application that Robolectric created for the
     * current test.
     */
    private val tinyDB get() = CoreApplication.instance.tinyDB

    @Test
    fun introDoneAndSkipSetIntroAndOpenMainActivity() {
        // Done and Skip must both end the intro the same way. The flag is reset on each pass, so
        // the second button starts fresh.
        for (button in listOf(IntroR.id.done, IntroR.id.skip)) {
            tinyDB.putBoolean("INTRO", false)
            val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
            intro.findViewById<View>(button).performClick()
            assertTrue(tinyDB.getBoolean("INTRO"))
            assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component?.className)
        }
    }

    private fun launchCalculator() = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()

    /**
     * "2580" clicks tv_2, tv_5, tv_8 and tv_0, '~' is the sign key and 'C' clears. Digits have no
     * map entry and are found by reflection as R.id.tv_<digit>; any other character makes getField
     * throw.
     */
    private fun CalculatorActivity.press(keys: String) {
        val ids = mapOf(
            '+' to R.id.tv_cong, '-' to R.id.tv_tru, '*' to R.id.tv_nhan, '/' to R.id.tv_chia, '=' to R.id.tv_bang,
            '.' to R.id.tv_phay, '~' to R.id.tv_negative, 'C' to R.id.tv_C
        )
        for (key in keys) {
            val id = ids[key] ?: R.id::class.java.getField("tv_$key").getInt(null)
            findViewById<View>(id).performClick()
        }
    }

    private fun CalculatorActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun pinSetupSavesAMatchingSecondEntryAndOpensMainActivity() {
        val calculator = launchCalculator()
        // With no stored PIN, the calculator starts in setup mode.
        assertEquals("Setup pin code (4 digits):", calculator.text(R.id.tv_message))
        calculator.press("2580")
        // After four digits the display resets to 0, and the screen asks for the PIN again.
        assertEquals("0", calculator.text(R.id.tv_lcd))
        assertEquals("Re-input pin code:", calculator.text(R.id.tv_message))
        calculator.press("2580")
        assertEquals("Setup pin code successful", ShadowToast.getTextOfLatestToast())
        assertEquals("2580", tinyDB.getString("PIN_CODE"))
        assertEquals(MainActivity::class.java.name, shadowOf(calculator).nextStartedActivity.component?.className)
    }

    @Test
    fun changePinSetupStartsAgainOnAMismatch() {
        // CHANGE_CODE starts setup even though a PIN is stored. The old PIN has to survive a
        // failed change.
        tinyDB.putString("PIN_CODE", "4321")
        val intent = Intent(RuntimeEnvironment.getApplication(), CalculatorActivity::class.java)
        val calculator = Robolectric.buildActivity(CalculatorActivity::class.java, intent.putExtra("CHANGE_CODE", true))
            .setup().get()
        // The first entry is 2580 and the second is 1234, so they don't match and setup starts
        // over.
        calculator.press("25801234")
        assertEquals("Pin code don't match, re-setup", ShadowToast.getTextOfLatestToast())
        assertEquals("Setup pin code (4 digits):", calculator.text(R.id.tv_message))
        // The second attempt, 1111 then 2222, also fails, so 4321 stays and no screen opens.
        calculator.press("11112222")
        assertEquals("4321", tinyDB.getString("PIN_CODE"))
        assertNull(shadowOf(calculator).nextStartedActivity)
    }

    @Test
    fun storedPinUnlocksAndOtherInputStaysACalculator() {
        tinyDB.putString("PIN_CODE", "4321")
        val calculator = launchCalculator()
        // With a stored PIN there is no message, and the screen looks like a plain calculator.
        assertEquals("", calculator.text(R.id.tv_message))
        // 4, 3, 2 and then 5 make 4325, which is not the PIN. After C, typing 4321 opens
        // MainActivity with no '=' needed.
        calculator.press("432")
        calculator.press("5")
        assertNull(shadowOf(calculator).nextStartedActivity)
        calculator.press("C4321")
        assertEquals(MainActivity::class.java.name, shadowOf(calculator).nextStartedActivity.component?.className)
    }

    @Test
    fun chainedOperatorsWithDecimalAndSign() {
        tinyDB.putString("PIN_CODE", "4321")
        val calculator = launchCalculator()
        // Pressing * applies the pending +, so 1.5+2 shows 3.5. Then 2= gives 3.5*2 = 7.
        calculator.press("1.5+2*")
        assertEquals("3.5", calculator.text(R.id.tv_lcd))
        calculator.press("2=")
        assertEquals("7", calculator.text(R.id.tv_lcd))
        // ~ flips the sign of the shown value.
        calculator.press("~")
        assertEquals("-7", calculator.text(R.id.tv_lcd))
        // 9 - (-4) = 13: ~ negates the second operand before '='.
        calculator.press("C9-4~=")
        assertEquals("13", calculator.text(R.id.tv_lcd))
        // The result stays as the next operand: 13/4 = 3.25.
        calculator.press("/4=")
        assertEquals("3.25", calculator.text(R.id.tv_lcd))
        // A bare decimal point counts as 0, so 5+0 = 5. Whole results are shown without a
        // fraction.
        calculator.press("C5+.=")
        assertEquals("5", calculator.text(R.id.tv_lcd))
    }

    @Test
    fun divisionByZeroShowsMathErrorUntilC() {
        tinyDB.putString("PIN_CODE", "4321")
        val calculator = launchCalculator()
        // After 8/0=, the display shows MATH ERROR. The 8 and = keys, checked here as samples, are
        // disabled, while C stays enabled.
        calculator.press("8/0=")
        assertEquals("MATH ERROR", calculator.text(R.id.tv_lcd))
        assertFalse(calculator.findViewById<View>(R.id.tv_8).isEnabled)
        assertFalse(calculator.findViewById<View>(R.id.tv_bang).isEnabled)
        assertTrue(calculator.findViewById<View>(R.id.tv_C).isEnabled)
        // C brings back 0 and enables the keys again, and the next sum works as usual.
        calculator.press("C")
        assertEquals("0", calculator.text(R.id.tv_lcd))
        assertTrue(calculator.findViewById<View>(R.id.tv_8).isEnabled)
        calculator.press("8/2=")
        assertEquals("4", calculator.text(R.id.tv_lcd))
    }
}
