package com.obravik.utils

import android.view.View
import com.obravik.app.R

object TouchEffect {

    /** Makes view a key: clicks go to listener, and its background shows pressed and disabled. */
    fun attach(view: View, listener: View.OnClickListener) {
        view.setBackgroundResource(R.drawable.bg_key)
        view.setOnClickListener(listener)
    }
}
