/*
 * Records the rating choice as a debug log line, "rate_app true" or "rate_app false".
 */
package com.obravik.utils

object AnalyticsUtils {

    fun rateEvent(value: Boolean) {
        LogUtil.d("rate_app $value")
    }
}
