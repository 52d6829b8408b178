/*
 * Runs a four-function calculator whose keypad also acts as a PIN lock in front of MainActivity.
 * onCreate inflates the layout, initView wires the keys to onClick, and checkMode picks setup mode
 * when no PIN is stored or a PIN change is asked for. onClick trims the display, then either
 * builds two operands and a pending operator, which calculate folds into a result, or uses the
 * same digit presses to collect and confirm a new four-digit PIN or to match the stored one. reset
 * restores the shared operand, operator and PIN-entry state.
 */
package com.obravik.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obravik.CoreApplication
import com.obravik.app.databinding.ActivityCalculatorBinding
import com.obravik.constance.Operator
import com.obravik.utils.Alert
import com.obravik.utils.TouchEffect
import java.math.BigDecimal

class CalculatorActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Digits are handled as PIN setup only when the mode is SETUP; any other value, null included,
     * makes each digit press compare the display with the stored PIN.
     */
    enum class CalculatorMode {
        SETUP,
        ACTIVE,
        CHANGE_CODE
    }

    private lateinit var binding: ActivityCalculatorBinding

    /**
     * Keys that a division by zero disables and reset enables again; C is kept out of this list so
     * it stays usable after "MATH ERROR".
     */
    private val views: ArrayList<View> = ArrayList()

    /**
     * Operands kept as text; reset sets both to "", so appending digits never starts from null.
     * After calculate, mNumber1 holds the Double text, for example "6.0".
     */
    private var mNumber1: String? = null
    private var mNumber2: String? = null

    /**
     * First four-digit entry during setup; null until then and cleared by reset in SETUP, so a
     * mismatch restarts setup from the first entry.
     */
    private var mFirstPinCode: String? = null
    private var mPinCode: String? = null

    /**
     * Pending operator; null means digits still go to the display as the first operand.
     */
    private var mCurrentOperator: Operator? = null

    private var mCalculatorMode: CalculatorMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = ContextCompat.getColor(this@CalculatorActivity, R.color.transparent)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        binding = ActivityCalculatorBinding.inflate(layoutInflater)
        val view: View = binding.root
        setContentView(view)

        // Both steps need the inflated binding, and checkMode ends in reset, which writes the
        // message and display.
        initView()
        checkMode()
    }

    private fun initView() {
        views.add(binding.tv0)
        views.add(binding.tv1)
        views.add(binding.tv2)
        views.add(binding.tv3)
        views.add(binding.tv4)
        views.add(binding.tv5)
        views.add(binding.tv6)
        views.add(binding.tv7)
        views.add(binding.tv8)
        views.add(binding.tv9)
        views.add(binding.tvCong)
        views.add(binding.tvTru)
        views.add(binding.tvNhan)
        views.add(binding.tvChia)
        views.add(binding.tvSymbol)
        views.add(binding.tvNegative)
        views.add(binding.tvBang)
        views.add(binding.tvPhay)

        for (v in views) {
            TouchEffect.attach(v, this)
        }

        TouchEffect.attach(binding.tvC, this)
    }

    /**
     * The mode must be decided before reset runs, because reset picks the setup prompt or an empty
     * message from it.
     */
    private fun checkMode() {
        mPinCode = CoreApplication.instance.tinyDB.getString("PIN_CODE")
        val changeCode = intent.getBooleanExtra("CHANGE_CODE", false)

        if (TextUtils.isEmpty(mPinCode) || changeCode) {
            mCalculatorMode = CalculatorMode.SETUP
        }

        reset()
    }

    override fun onClick(v: View) {
        // remove all space at begin and end
        val id = v.id
        val lcdText = binding.tvLcd.text.toString()
        var startFound = false
        var end = lcdText.length - 1

        var start = 0
        while (start <= end) {
            // Trims leading and trailing characters with codes at or below space. startFound stays
            // false until the first visible character is found at start, then end walks back from
            // the last one. For example, "  12 " gives start=2, end=3, so the result is "12".
            val space = lcdText[if (!startFound) start else end].code <= ' '.code
            if (!startFound) {
                if (!space) startFound = true
            } else {
                if (!space) break
                --end
            }
            if (!startFound) {
                ++start
            }
        }
        var mLcdText = lcdText.subSequence(start, end + 1).toString()
        when (id) {
            R.id.tv_0, R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5, R.id.tv_6, R.id.tv_7, R.id.tv_8, R.id.tv_9 -> {
                // A lone "0" is dropped so the new digit replaces it: "0" then 5 shows "5".
                if (mLcdText.equals("0", ignoreCase = true)) {
                    mLcdText = ""
                }

                // With a first operand and an operator set, the digit extends mNumber2, and
                // mLcdText keeps the display as it was before this press; the PIN checks below
                // compare mLcdText.
                if (!TextUtils.isEmpty(mNumber1) && mCurrentOperator != null) {
                    mNumber2 += (v as TextView).text
                    binding.tvLcd.text = mNumber2
                } else {
                    mLcdText += (v as TextView).text
                    binding.tvLcd.text = mLcdText
                }

                // The first four-digit entry is kept and the display cleared; the next four-digit
                // entry must equal it before it is saved under "PIN_CODE".
                if (mCalculatorMode == CalculatorMode.SETUP) {
                    if (TextUtils.isEmpty(mFirstPinCode)) {
                        if (mLcdText.length == 4) {
                            mFirstPinCode = mLcdText
                            binding.tvLcd.text = "0"
                            binding.tvMessage.text = "Re-input pin code:"
                        }
                    } else {
                        if (mLcdText.length == 4) {
                            if (mFirstPinCode.equals(mLcdText, ignoreCase = true)) {
                                Alert.toast(this@CalculatorActivity, "Setup pin code successful")
                                CoreApplication.instance.tinyDB.putString("PIN_CODE", mFirstPinCode)
                                goToNextPage()
                            } else {
                                Alert.toast(this@CalculatorActivity, "Pin code don't match, re-setup")
                                reset()
                            }
                        }
                    }
                } else {
                    // Checked on every digit: with stored "1234", pressing 1, 2, 3, 4 from "0"
                    // gives "1234" and opens MainActivity.
                    if (mLcdText.equals(mPinCode, ignoreCase = true)) {
                        goToNextPage()
                    }
                }
            }
            R.id.tv_C -> {
                reset()
            }
            R.id.tv_bang -> {
                // The operator stays set after "=", so the next digit starts a new second operand
                // against the result.
                if (!TextUtils.isEmpty(mNumber1) && !TextUtils.isEmpty(mNumber2) && mCurrentOperator != null) {
                    calculate()
                }
            }
            // With both operands set, the previous operator is applied first, then this one
            // becomes pending: 2 + 3 ÷ shows 5 and waits for a divisor. Otherwise the display text
            // becomes the first operand, so a result "6" replaces the stored "6.0".
            R.id.tv_chia -> {
                if (!TextUtils.isEmpty(mNumber1) && !TextUtils.isEmpty(mNumber2) && mCurrentOperator != null) {
                    calculate()
                } else {
                    mNumber1 = mLcdText
                    binding.tvLcd.text = mNumber1
                }
                mCurrentOperator = Operator.CHIA
            }
            R.id.tv_cong -> {
                if (!TextUtils.isEmpty(mNumber1) && !TextUtils.isEmpty(mNumber2) && mCurrentOperator != null) {
                    calculate()
                } else {
                    mNumber1 = mLcdText
                    binding.tvLcd.text = mNumber1
                }
                mCurrentOperator = Operator.CONG
            }
            R.id.tv_negative -> {
                if (TextUtils.isEmpty(mLcdText) ||
                    mLcdText.equals("0", ignoreCase = true) ||
                    mLcdText.equals("MATH ERROR", ignoreCase = true)) {
                    return
                }
                // Toggles the sign: "12" gives "-12" and "-12" gives "12".
                mLcdText = if (mLcdText.startsWith("-")) {
                    mLcdText.replace("-".toRegex(), "")
                } else {
                    "-$mLcdText"
                }
                // Once a first operand exists, the toggled value is taken as the second operand.
                if (!TextUtils.isEmpty(mNumber1)) {
                    mNumber2 = mLcdText
                }
                binding.tvLcd.text = mLcdText
            }
            R.id.tv_nhan -> {
                if (!TextUtils.isEmpty(mNumber1) && !TextUtils.isEmpty(mNumber2) && mCurrentOperator != null) {
                    calculate()
                } else {
                    mNumber1 = mLcdText
                    binding.tvLcd.text = mNumber1
                }
                mCurrentOperator = Operator.NHAN
            }
            R.id.tv_phay -> {
                if (TextUtils.isEmpty(mLcdText) ||
                    mLcdText.equals("0", ignoreCase = true) ||
                    mLcdText.equals("MATH ERROR", ignoreCase = true)) {
                    return
                }
                // While the second operand is being entered, the point is appended only if the
                // display holds no "." yet. An empty second operand starts as "0.", so it parses.
                if (!TextUtils.isEmpty(mNumber1) &&
                    mCurrentOperator != null &&
                    mLcdText.indexOf(".") == -1) {
                    if (TextUtils.isEmpty(mNumber2)) mNumber2 = "0"
                    mNumber2 += (v as TextView).text
                    binding.tvLcd.text = mNumber2
                    return
                }
                if (mLcdText.indexOf(".") == -1) mLcdText += (v as TextView).text
                binding.tvLcd.text = mLcdText
            }
            R.id.tv_tru -> {
                if (!TextUtils.isEmpty(mNumber1) && !TextUtils.isEmpty(mNumber2) && mCurrentOperator != null) {
                    calculate()
                } else {
                    mNumber1 = mLcdText
                    binding.tvLcd.text = mNumber1
                }
                mCurrentOperator = Operator.TRU
            }
            else -> {
            }
        }
    }

    /*
     * function use to calculate ket qua
     */
    private fun calculate() {
        // Both operands are parsed as Double, so values such as "0.1" and "0.2" add to
        // 0.30000000000000004.
        val number1: Double = mNumber1!!.toDouble()
        val number2: Double = mNumber2!!.toDouble()
        var result = 0.0
        if (mCurrentOperator == Operator.CONG) result = number1 + number2
        if (mCurrentOperator == Operator.TRU) result = number1 - number2
        if (mCurrentOperator == Operator.NHAN) result = number1 * number2
        // Division by zero clears all state, shows "MATH ERROR" and disables every listed key,
        // leaving C as the only way out.
        if (mCurrentOperator == Operator.CHIA) if (number2 == 0.0) {
            reset()
            binding.tvLcd.text = "MATH ERROR"
            for (v in views) {
                v.isEnabled = false
            }
            return
        } else result = number1 / number2
        // The result becomes the next first operand and the second is emptied, which lets
        // operators chain.
        mNumber1 = result.toString()
        mNumber2 = ""
        // Finite results are shown in plain digits, not in exponent form.
        var strResult = if (result.isFinite()) {
            // For example 100.0 strips to 1E+2 and prints as "100", while Infinity or NaN skip
            // BigDecimal, which cannot hold them.
            BigDecimal.valueOf(result).stripTrailingZeros().toPlainString()
        } else result.toString()
        // A text ending in ".0" loses that part, for example "5.0" becomes "5".
        if (strResult.endsWith(".0")) {
            strResult = strResult.replace(".0", "")
        }
        binding.tvLcd.text = strResult
    }

    /*
     * function use to set default value of display and input
     */
    private fun reset() {
        // In setup, reset also drops the first PIN entry, so setup restarts from the beginning.
        if (mCalculatorMode == CalculatorMode.SETUP) {
            binding.tvMessage.text = "Setup pin code (4 digits):"
            mFirstPinCode = null
        } else {
            binding.tvMessage.text = ""
        }
        binding.tvLcd.text = "0"
        mNumber1 = ""
        mNumber2 = ""
        mCurrentOperator = null
        // Re-enables the keys disabled after a division by zero.
        for (v in views) {
            v.isEnabled = true
        }
    }

    private fun goToNextPage() {
        startActivity(Intent(this@CalculatorActivity, MainActivity::class.java))
        // finish() removes this screen from the back stack, so Back from MainActivity does not
        // return to the lock.
        finish()
    }
}
