package com.obravik.app

import android.os.CountDownTimer
import kotlin.jvm.internal.Ref

/** Stops waiting for the consent information after 5 s and opens the next screen. */
class CheckGdprTimer(private val isTimerFinished: Ref.BooleanRef, private val activity: LogoActivity) :
    CountDownTimer(5000, 1000) {

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        isTimerFinished.element = true
        activity.openNextScreen()
    }
}
