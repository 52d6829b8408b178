package com.obravik.utils

import android.util.Log

object LogUtil {

    private const val TAG = "obravik"

    /** Logs msg after the name of the method that calls this. */
    fun d(msg: String = "") {
        val caller = Throwable().stackTrace.first { !it.className.startsWith(LogUtil::class.java.name) }
        Log.d(TAG, "${caller.methodName}: $msg")
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
