/*
 * Bottom sheet that shares one path, either as expiring public links or as grants to named
 * accounts, each kept on its own tab. Form input goes to ShareContract, which builds a request or
 * throws a Refusal whose message is shown inline; accepted requests are handed to the
 * activity-scoped StrataViewModel. Results come back only through the view model's LiveData
 * (policy, links, grants and events), and the observers redraw the chips and lists. The path and
 * folder flag must arrive in the arguments from newInstance, because onViewCreated reads them
 * before any other work.
 */
package com.jalnevia.strata.ui.sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.ShareContract
import com.jalnevia.strata.data.ShareGrant
import com.jalnevia.strata.data.ShareLink
import com.jalnevia.strata.data.SharingPolicy
import com.jalnevia.strata.ui.StrataViewModel
import com.jalnevia.strata.ui.UiEvent
import com.jalnevia.strata.ui.adapters.LinkRows
import com.jalnevia.strata.util.Format

/**
 * Sharing sheet for one path, with two tabs:
 *  * a link tab that creates expiring links, and
 *  * a people tab that grants access to other accounts, revocable from the list below.
 */
class ShareSheet : BottomSheetDialogFragment() {

    // --- view refs
    private lateinit var expiryChips: ChipGroup
    private lateinit var accessChips: ChipGroup
    private lateinit var maxDownloadsLayout: TextInputLayout
    private lateinit var maxDownloadsInput: TextInputEditText
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var passwordInput: TextInputEditText
    private lateinit var labelInput: TextInputEditText
    private lateinit var linkError: TextView
    private lateinit var linkResult: View
    private lateinit var linkUrl: TextView
    private lateinit var linkMeta: TextView
    private lateinit var existingLinks: LinearLayout
    private lateinit var usernameInput: TextInputEditText
    private lateinit var permissionToggle: MaterialButtonToggleGroup
    private lateinit var noteInput: TextInputEditText
    private lateinit var peopleError: TextView
    private lateinit var existingGrants: LinearLayout
    private lateinit var linkPolicyNote: TextView

    // --- state
    private lateinit var path: String
    private var isFolder: Boolean = false
    // Captured when the sheet opens: events raised before it are ignored.
    private val openedAtNanos: Long = System.nanoTime()
    private var linkPresets: List<ShareContract.Preset> = ShareContract.defaultLinkPresets

    private val viewModel: StrataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_share, container, false)

    /**
     * Forces the dialog fully expanded on every start, so the longer panel is not cut off at the
     * collapsed peek height.
     */
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing argument becomes an empty path rather than a crash. Every later filter, load
        // and request then uses that empty string.
        path = requireArguments().getString(ARG_PATH).orEmpty()
        isFolder = requireArguments().getBoolean(ARG_IS_FOLDER)

        view.findViewById<TextView>(R.id.title).text =
            getString(R.string.share_title, path.substringAfterLast('/'))
        view.findViewById<TextView>(R.id.path).text = path

        expiryChips = view.findViewById(R.id.expiryChips)
        accessChips = view.findViewById(R.id.accessChips)
        maxDownloadsLayout = view.findViewById(R.id.maxDownloadsLayout)
        maxDownloadsInput = view.findViewById(R.id.maxDownloadsInput)
        passwordLayout = view.findViewById(R.id.passwordLayout)
        passwordInput = view.findViewById(R.id.passwordInput)
        labelInput = view.findViewById(R.id.labelInput)
        linkError = view.findViewById(R.id.linkError)
        linkResult = view.findViewById(R.id.linkResult)
        linkUrl = view.findViewById(R.id.linkUrl)
        linkMeta = view.findViewById(R.id.linkMeta)
        existingLinks = view.findViewById(R.id.existingLinks)
        usernameInput = view.findViewById(R.id.usernameInput)
        permissionToggle = view.findViewById(R.id.permissionToggle)
        noteInput = view.findViewById(R.id.noteInput)
        peopleError = view.findViewById(R.id.peopleError)
        existingGrants = view.findViewById(R.id.existingGrants)
        linkPolicyNote = view.findViewById(R.id.linkPolicyNote)

        val tabs = view.findViewById<TabLayout>(R.id.tabs)
        val linkPanel = view.findViewById<View>(R.id.linkPanel)
        val peoplePanel = view.findViewById<View>(R.id.peoplePanel)
        // Only positions 0 and 1 are known; any other tab index would hide both panels.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                linkPanel.visibility = if (tab.position == 0) View.VISIBLE else View.GONE
                peoplePanel.visibility = if (tab.position == 1) View.VISIBLE else View.GONE
            }
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        })

        view.findViewById<View>(R.id.folderNote).visibility = if (isFolder) View.VISIBLE else View.GONE
        if (isFolder) {
            // Folders open on the people tab and hide the link form.
            tabs.getTabAt(1)?.select()
            view.findViewById<View>(R.id.linkForm).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.linkForm).visibility = View.VISIBLE
        }

        buildAccessChips()
        // Draws the chips immediately from the cached policy, which may be null and fall back to
        // contract defaults. The observer below redraws them when a policy arrives or changes.
        applyPolicy(viewModel.policy.value)

        viewModel.policy.observe(viewLifecycleOwner) { applyPolicy(it) }

        viewModel.links.observe(viewLifecycleOwner) { all ->
            renderLinks((all ?: emptyList()).filter { it.path == path })
        }

        // Render only the grants that belong to this path.
        viewModel.grants.observe(viewLifecycleOwner) { grants ->
            val (forPath, list) = grants ?: return@observe
            // Grants arrive as a (path, list) pair; a pair for another path is dropped, leaving
            // the rows on screen unchanged.
            if (forPath == path) renderGrants(list)
        }

        // Ignore events raised before this sheet opened; peek so the event stays unconsumed.
        viewModel.events.observe(viewLifecycleOwner) { ev ->
            if (ev.raisedAtNanos < openedAtNanos) return@observe
            val event = ev.peek()
            if (event is UiEvent.LinkCreated) showCreated(event)
        }

        view.findViewById<MaterialButton>(R.id.createLinkButton).setOnClickListener { createLink() }
        view.findViewById<MaterialButton>(R.id.copyNewButton).setOnClickListener {
            lastUrl?.let { url -> (activity as? StrataActivity)?.copyToClipboard(url) }
        }
        view.findViewById<MaterialButton>(R.id.shareUserButton).setOnClickListener { shareWithUser() }

        // Links are loaded for all paths, while grants are loaded for this path only. The policy
        // is fetched only when none is cached yet.
        viewModel.loadLinks()
        viewModel.loadGrants(path)
        if (viewModel.policy.value == null) viewModel.loadPolicy()
    }

    // ---------------------------------------------------------------- link tab

    private fun applyPolicy(policy: SharingPolicy?) {
        val presets = ShareContract.linkPresets(policy)
        linkPresets = presets
        val defaultTtl = ShareContract.defaultLinkTtl(policy)
        // Keep a still-offered selection — don't snap back to the default.
        val keep = selectedLinkTtl()
        expiryChips.removeAllViews()
        presets.forEachIndexed { i, preset ->
            val chip = Chip(requireContext()).apply {
                id = View.generateViewId()
                text = preset.label
                isCheckable = true
                tag = preset.ttlSeconds
                isChecked = if (keep != null) preset.ttlSeconds == keep
                            else preset.ttlSeconds == defaultTtl
            }
            expiryChips.addView(chip)
            // If neither the kept TTL nor the default matches any preset, the last chip is checked
            // once the loop ends. For example, with presets 3600, 86400 and 604800 and a kept
            // 7200, nothing matches, so the 604800 chip is checked.
            if (i == presets.lastIndex && expiryChips.checkedChipId == View.NO_ID) {
                chip.isChecked = true
            }
        }
        maxDownloadsLayout.hint = getString(
            R.string.share_download_limit, ShareContract.downloadsCap(policy)
        )
        passwordLayout.hint = getString(
            R.string.share_password, ShareContract.passwordMinLength(policy)
        )
        // Uses whole days by integer division, with 30 days when the policy gives no maximum. For
        // example, 129,600 s gives 1 day, and the fallback 2,592,000 s gives 30.
        val maxDays = (policy?.links?.max_ttl_seconds ?: (30L * 86_400)) / 86_400
        linkPolicyNote.text = getString(R.string.share_policy_note, maxDays.toInt())
    }

    /**
     * Returns null when no chip is checked, since lookup by NO_ID finds nothing, or when the tag
     * is not a Long.
     */
    private fun selectedLinkTtl(): Long? {
        val checked = expiryChips.findViewById<Chip>(expiryChips.checkedChipId)
        return checked?.tag as? Long
    }

    /**
     * Access-duration chips come from a fixed preset list that the policy does not change, so this
     * runs once. The first preset starts checked.
     */
    private fun buildAccessChips() {
        accessChips.removeAllViews()
        val presets = ShareContract.userSharePresets
        presets.forEachIndexed { i, preset ->
            val chip = Chip(requireContext()).apply {
                id = View.generateViewId()
                text = preset.label
                isCheckable = true
                tag = preset.ttlSeconds
                isChecked = i == 0
            }
            accessChips.addView(chip)
        }
    }

    /**
     * The old error is hidden first, so a successful retry leaves no stale message. On a Refusal
     * the view model is not called and the form keeps its input.
     */
    private fun createLink() {
        linkError.visibility = View.GONE
        val req = try {
            ShareContract.buildLinkRequest(
                path = path,
                isFolder = isFolder,
                ttlSeconds = selectedLinkTtl() ?: ShareContract.defaultLinkTtl(viewModel.policy.value),
                maxDownloadsText = maxDownloadsInput.text?.toString(),
                password = passwordInput.text?.toString(),
                label = labelInput.text?.toString(),
                policy = viewModel.policy.value,
            )
        } catch (e: ShareContract.Refusal) {
            linkError.text = e.message
            linkError.visibility = View.VISIBLE
            return
        }
        // No result comes back here. The new link arrives as a LinkCreated event that showCreated
        // handles.
        viewModel.createLink(req)
    }

    /**
     * Null until the first LinkCreated is shown; until then the copy button does nothing.
     */
    private var lastUrl: String? = null

    /**
     * Reveals the result block and shows the URL and its relative expiry, adding the password note
     * when one is required. The password field is cleared after success only; a refused request
     * keeps it.
     */
    private fun showCreated(event: UiEvent.LinkCreated) {
        lastUrl = event.url
        linkResult.visibility = View.VISIBLE
        linkUrl.text = event.url
        linkMeta.text = buildString {
            append(getString(R.string.share_link_expires, Format.relative(Format.parseIso(event.expiresAt))))
            if (event.passwordRequired) {
                append(" ")
                append(getString(R.string.share_link_password_note))
            }
        }
        passwordInput.setText("")
        // Also copy the new URL to the clipboard.
        (activity as? StrataActivity)?.copyToClipboard(event.url, silent = false)
    }

    /**
     * Redraws the whole list on every emission. An empty list shows a single muted placeholder row
     * instead of rows.
     */
    private fun renderLinks(links: List<ShareLink>) {
        existingLinks.removeAllViews()
        if (links.isEmpty()) {
            existingLinks.addView(muted(getString(R.string.share_no_links)))
            return
        }
        val inflater = LayoutInflater.from(requireContext())
        links.forEach { link ->
            val row = inflater.inflate(R.layout.item_link, existingLinks, false)
            LinkRows.bind(
                view = row,
                link = link,
                onCopy = { l ->
                    viewModel.publicUrl(l)?.let { url ->
                        (activity as? StrataActivity)?.copyToClipboard(url)
                    }
                },
                onRevoke = { l ->
                    MaterialAlertDialogBuilder(requireContext())
                        .setMessage(R.string.revoke_confirm_body)
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_revoke) { _, _ ->
                            viewModel.revokeLink(l)
                        }
                        .show()
                },
            )
            existingLinks.addView(row)
        }
    }

    // ---------------------------------------------------------------- people tab

    private fun shareWithUser() {
        peopleError.visibility = View.GONE
        // Any state other than the write button checked, including no button checked, sends
        // read-only permission.
        val permission = if (permissionToggle.checkedButtonId == R.id.permissionWrite) {
            "rw"
        } else "r"

        // No checked chip falls back to 0.
        val accessTtlDays = accessChips.findViewById<Chip>(accessChips.checkedChipId)
            ?.tag as? Long ?: 0L

        val req = try {
            ShareContract.buildUserShareRequest(
                path = path,
                username = usernameInput.text?.toString() ?: "",
                permission = permission,
                ttlSeconds = accessTtlDays,
                note = noteInput.text?.toString(),
                ownUsername = viewModel.currentSession?.username,
                policy = viewModel.policy.value,
            )
        } catch (e: ShareContract.Refusal) {
            peopleError.text = e.message
            peopleError.visibility = View.VISIBLE
            return
        }
        viewModel.shareWithUser(req)
        // The inputs are cleared only after a request is handed off; a Refusal returns earlier and
        // leaves them for correction.
        usernameInput.setText("")
        noteInput.setText("")
    }

    /**
     * Builds one row per grant with initials, name and a detail line. Like renderLinks, it
     * replaces every row on each call.
     */
    private fun renderGrants(grants: List<ShareGrant>) {
        existingGrants.removeAllViews()
        if (grants.isEmpty()) {
            existingGrants.addView(muted(getString(R.string.share_no_grants)))
            return
        }
        val inflater = LayoutInflater.from(requireContext())
        grants.forEach { g ->
            val row = inflater.inflate(R.layout.item_grant, existingGrants, false)
            row.findViewById<TextView>(R.id.avatar).text = Format.initials(g.username)
            row.findViewById<TextView>(R.id.title).text = g.username

            // Parts are joined with " · ". For example, a grant with no expires_at and note "team"
            // reads "<permission label> · until revoked · team". An "expired" state adds its label
            // before the note.
            val detail = buildList {
                add(ShareContract.permissionLabel(g.permission))
                add(g.expires_at?.let { "until ${Format.dateTime(Format.parseIso(it))}" }
                    ?: "until revoked")
                if (g.state == "expired") add(ShareContract.linkStateLabel("expired"))
                if (!g.note.isNullOrBlank()) add(g.note)
            }
            row.findViewById<TextView>(R.id.meta).text = detail.joinToString(" · ")

            // Removal asks for confirmation and then revokes by this sheet's path and the grant's
            // username.
            row.findViewById<ImageButton>(R.id.removeButton).setOnClickListener {
                MaterialAlertDialogBuilder(requireContext())
                    .setMessage(getString(R.string.remove_user_confirm_body, g.username))
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_remove) { _, _ ->
                        viewModel.revokeUserShare(path, g.username)
                    }
                    .show()
            }
            existingGrants.addView(row)
        }
    }

    /**
     * Placeholder text for empty lists, styled as muted body text from the current theme.
     */
    private fun muted(text: String) = TextView(requireContext()).apply {
        this.text = text
        setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
        setTextColor(
            MaterialColors.getColor(
                this, com.google.android.material.R.attr.colorOnSurfaceVariant
            )
        )
        // setPadding takes raw pixels, so the 12 is not scaled by screen density.
        setPadding(0, 12, 0, 12)
    }

    companion object {
        private const val ARG_PATH = "path"
        private const val ARG_IS_FOLDER = "is_folder"

        /**
         * The only place the arguments read in onViewCreated are set. A sheet created without it
         * has no arguments, so requireArguments throws.
         */
        fun newInstance(path: String, isFolder: Boolean): ShareSheet =
            ShareSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_PATH, path)
                    putBoolean(ARG_IS_FOLDER, isFolder)
                }
            }
    }
}
