/*
 * Shows short toasts and bottom-sheet dialogs built from the generated DialogBottomBinding.
 * showBottomDialog is the one-button form: a Close button that only dismisses the sheet. In
 * showYesNoBottomDialog each button closes the sheet before it runs its action.
 */
package com.obravik.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obravik.app.databinding.DialogBottomBinding

object Alert {

    fun toast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun showBottomDialog(activity: Activity, text: String) {
        showYesNoBottomDialog(activity, text, Runnable {}, null, "Close", null)
    }

    /** A bottom sheet with text and two buttons; with no positive action only the negative shows. */
    fun showYesNoBottomDialog(
        activity: Activity, text: String, negative: Runnable, positive: Runnable?,
        negativeText: String, positiveText: String?
    ) {
        val dialog = BottomSheetDialog(activity)
        val binding = DialogBottomBinding.inflate(activity.layoutInflater)
        binding.message.text = text
        binding.negative.text = negativeText
        binding.negative.setOnClickListener {
            dialog.dismiss()
            negative.run()
        }
        binding.positive.text = positiveText
        // A null positive action hides the button, so a null positiveText is never seen.
        binding.positive.visibility = if (positive == null) View.GONE else View.VISIBLE
        binding.positive.setOnClickListener {
            dialog.dismiss()
            positive?.run()
        }
        dialog.setContentView(binding.root)
        dialog.show()
    }
}
