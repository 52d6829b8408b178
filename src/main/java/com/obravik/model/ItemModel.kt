package com.obravik.model

import android.content.pm.ApplicationInfo
import com.obravik.CoreApplication

/** An installed app as a row of the lists shows it; isSelected is its tick box. */
class ItemModel(val applicationInfo: ApplicationInfo) {
    val packageName: String = applicationInfo.packageName
    val name = applicationInfo.loadLabel(CoreApplication.getInstance().packageManager).toString()
    var isSelected = false
}
