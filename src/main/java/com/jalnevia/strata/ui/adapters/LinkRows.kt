/*
 * Fills one share-link row from a ShareLink and wires its buttons to the given callbacks, looking
 * up the row's views again on every bind. The title falls back from label to filename to path. The
 * state text is colored by its state string. Expiry, download and password facts are joined into a
 * single meta line.
 */
package com.jalnevia.strata.ui.adapters

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.jalnevia.strata.R
import com.jalnevia.strata.data.ShareContract
import com.jalnevia.strata.data.ShareLink
import com.jalnevia.strata.util.Format

/**
 * One share-link row: name, path, status + chips, copy (if live), revoke.
 */
object LinkRows {

    fun bind(
        view: View,
        link: ShareLink,
        onCopy: ((ShareLink) -> Unit)?,
        onRevoke: (ShareLink) -> Unit,
    ) {
        val name = view.findViewById<TextView>(R.id.title)
        val state = view.findViewById<TextView>(R.id.state)
        val path = view.findViewById<TextView>(R.id.subtitle)
        val meta = view.findViewById<TextView>(R.id.meta)
        val copy = view.findViewById<MaterialButton>(R.id.copyButton)
        val revoke = view.findViewById<MaterialButton>(R.id.revokeButton)

        // A blank label is skipped, so a label of "  " with filename "a.pdf" shows "a.pdf";
        // filename and path are used as they are, even when blank.
        name.text = link.label?.takeIf { it.isNotBlank() }
            ?: link.filename ?: link.path ?: ""
        path.text = link.path ?: ""
        // Hide the path line when it is empty or repeats the title.
        path.isVisible = !path.text.isNullOrBlank() && path.text != name.text

        state.text = ShareContract.linkStateLabel(link.state)
        val stateColor = when (link.state) {
            // A missing or empty state gets the active color, and any state string not listed here
            // gets the dead color.
            null, "" -> R.color.state_active
            "active" -> R.color.state_active
            "locked", "exhausted" -> R.color.state_warn
            else -> R.color.state_dead
        }
        state.setTextColor(ContextCompat.getColor(view.context, stateColor))

        val chips = mutableListOf<String>()
        // A link with no expires_at gets the legacy chip in place of an expiry time.
        chips += if (link.expires_at == null) {
            view.context.getString(R.string.links_legacy)
        } else {
            "Expires ${Format.relative(Format.parseIso(link.expires_at))}"
        }
        chips += ShareContract.downloadsSummary(link)
        if (link.password_required) chips += view.context.getString(R.string.links_password)
        meta.text = chips.joinToString(" · ")

        // Copy only for live links that have a URL.
        copy.isVisible = link.link != null && onCopy != null && ShareContract.isLive(link)
        // Listeners are set again on each bind so a recycled row acts on its current link; with a
        // null onCopy a click does nothing.
        copy.setOnClickListener { onCopy?.invoke(link) }
        revoke.setOnClickListener { onRevoke(link) }
    }
}
