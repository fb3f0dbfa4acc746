package com.jalnevia.strata.ui.backup

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

/** Enables the delete button only once the device's name is typed exactly. */
internal class DeleteNameWatcher(
    private val button: Button,
    private val device: DeviceRow,
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // Both sides are trimmed, so surrounding spaces don't matter but case does; null text
        // keeps the button disabled.
        button.isEnabled = s?.toString()?.trim() == device.name.trim()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
