/*
 * Builds an account bottom sheet from the view model's current session and then refreshes it from
 * two LiveData streams. The account stream updates the name, avatar, quota and key state, and the
 * usage stream updates the storage breakdown. Both streams write the same quota bar and text, so
 * whichever emits last decides what is shown. Every action button dismisses the sheet first and
 * then hands off to the host activity, the view model or a new activity.
 */
package com.jalnevia.strata.ui.sheets

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.account.StrataAccountActivity
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.data.MeUser
import com.jalnevia.strata.data.ShareContract
import com.jalnevia.strata.ui.StrataViewModel
import com.jalnevia.strata.util.Format

/**
 * Account bottom sheet: the signed-in identity, provider and server, quota and storage breakdown,
 * whether the vault key is available, and shortcuts to vault tools, server settings, the
 * [StrataAccountActivity] screen, the update check and sign-out.
 */
class AccountSheet : BottomSheetDialogFragment() {

    private val viewModel: StrataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View =
        inflater.inflate(R.layout.sheet_account, container, false)

    override fun onViewCreated(view: View, savedState: Bundle?) {
        // Null when the sheet sits on another activity; the vault and settings buttons then only
        // dismiss the sheet.
        val host = activity as? StrataActivity
        val session = viewModel.currentSession
        val avatar = view.findViewById<TextView>(R.id.avatar)
        val name = view.findViewById<TextView>(R.id.displayName)
        view.findViewById<TextView>(R.id.version).text =
            getString(R.string.account_version, "1.7.0", 14)
        // Before the account loads, the name comes from the session, or is empty if there is no
        // session.
        val displayName = session?.displayUsername ?: session?.username.orEmpty()

        avatar.text = Format.initials(displayName)
        name.text = displayName
        view.findViewById<TextView>(R.id.provider).text = getString(
            R.string.account_provider,
            getString(
                if (session?.provider == "runic") R.string.sign_in_provider_rune
                else R.string.sign_in_provider_native,
            ),
        )
        view.findViewById<TextView>(R.id.server).text = session?.baseUrl?.let { url ->
            // Show the server origin without its scheme; fall back to the raw URL if it can't be parsed.
            runCatching { ShareContract.serverOrigin(url) }.getOrDefault(url).removePrefix("https://")
        }.orEmpty().let { getString(R.string.account_server, it) }

        val quotaBar = view.findViewById<LinearProgressIndicator>(R.id.quotaBar)
        val quotaText = view.findViewById<TextView>(R.id.quotaText)
        val keyState = view.findViewById<TextView>(R.id.keyState)

        // Local so it can capture the views. It runs once with the cached value and again on each
        // account emission.
        fun render(user: MeUser?) {
            // A missing user or quota counts as 0 for both used and limit.
            val used = user?.quota?.used ?: 0L
            val limit = user?.quota?.limit ?: 0L
            quotaBar.setProgressCompat(Format.percent(used, limit), true)
            // With no positive limit (for example limit 0), only the used size is shown instead of
            // "used of limit".
            quotaText.text = if (limit > 0) getString(R.string.account_usage, Format.size(used), Format.size(limit))
            else Format.size(used)
            // Defaults to true, so the key shows as available until an account says otherwise.
            val keyAvailable = user?.key_available ?: true
            keyState.setText(if (keyAvailable) R.string.account_key_ok else R.string.account_key_missing)
            keyState.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (keyAvailable) R.color.state_active else R.color.strata_accent_danger,
                ),
            )
            // Once the account loads, prefer its display name, falling back to the username.
            if (user != null) {
                val who = user.display_username ?: user.username
                name.text = who
                avatar.text = Format.initials(who)
            }
        }
        // Fills the sheet from any cached account before the observer and the reload deliver
        // anything.
        render(viewModel.account.value)
        viewModel.account.observe(viewLifecycleOwner) { render(it) }
        // Requested after observing so the refreshed account reaches render.
        viewModel.loadAccount()

        // Storage breakdown by area; also refreshes the quota bar and text from the usage figures.
        val breakdown = view.findViewById<TextView>(R.id.usageBreakdown)
        viewModel.usage.observe(viewLifecycleOwner) { usage ->
            val b = usage?.breakdown
            // Hidden whenever the usage is null or has no breakdown.
            breakdown.visibility = if (b == null) View.GONE else View.VISIBLE
            // If usage has no breakdown, the quota bar keeps whatever the account render last set.
            if (usage != null && b != null) {
                breakdown.text = getString(
                    R.string.dash_account_breakdown,
                    Format.size(b.drive),
                    Format.size(b.mirror),
                    Format.size(b.versions),
                    Format.size(b.trash),
                )
                // Overwrites the quota shown by render; the limit > 0 rule matches render's.
                quotaBar.setProgressCompat(Format.percent(usage.used, usage.limit), true)
                quotaText.text = if (usage.limit > 0) {
                    getString(R.string.account_usage, Format.size(usage.used), Format.size(usage.limit))
                } else {
                    Format.size(usage.used)
                }
            }
        }
        viewModel.loadUsage()

        // Upgrade — only shown when an upgrade URL is configured; opens it in a browser.
        val upgradeUrlVal = ClientConfigStore.current(requireContext()).upgradeUrl
        val upgrade = view.findViewById<MaterialButton>(R.id.upgradeButton)
        upgrade.visibility = if (upgradeUrlVal == null) View.GONE else View.VISIBLE
        upgrade.setOnClickListener {
            dismiss()
            if (upgradeUrlVal != null) {
                // Any failure to start the activity, such as no app handling the URL, is swallowed
                // silently.
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrlVal)))
                }
            }
        }
        view.findViewById<MaterialButton>(R.id.vaultButton).setOnClickListener {
            dismiss()
            host?.showVaultTools()
        }
        view.findViewById<MaterialButton>(R.id.settingsButton).setOnClickListener {
            dismiss()
            host?.showServerSettings()
        }
        view.findViewById<MaterialButton>(R.id.nbAccountButton).setOnClickListener {
            dismiss()
            // Not wrapped in runCatching, unlike the upgrade launch.
            startActivity(Intent(requireContext(), StrataAccountActivity::class.java))
        }
        view.findViewById<MaterialButton>(R.id.updateButton).setOnClickListener {
            dismiss()
            // Runs after the dismissal; the result is handled by the view model, not this sheet.
            viewModel.checkForUpdate(true)
        }
        view.findViewById<MaterialButton>(R.id.signOutButton).setOnClickListener {
            dismiss()
            viewModel.signOut()
        }
    }
}
