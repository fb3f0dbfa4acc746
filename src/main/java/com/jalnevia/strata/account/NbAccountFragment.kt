/*
 * Shows whether a sync account exists for the stored session and lets the user create or remove
 * it, request a sync, and copy device contacts and events into it. render() rebuilds every
 * widget's state from the session and account lookup, and it runs on resume and after each action.
 * The rendering flag stops render's own switch updates from re-entering onSwitch. Actions that
 * need the four contacts and calendar permissions go through withPermissions, which runs them at
 * once or holds them in pendingAfterPermissions until the launcher's callback. Migration and
 * deleting originals run on the IO dispatcher in the view lifecycle scope and write their results
 * back to the views.
 */
package com.jalnevia.strata.account

import android.Manifest
import android.accounts.Account
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar
import com.jalnevia.strata.R
import com.jalnevia.strata.StrataActivity
import com.jalnevia.strata.data.SessionBundle
import com.jalnevia.strata.data.SessionRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The "Strata account" management UI.
 *
 * It drives [StrataAccounts] directly: turning the switch on creates the
 * account once the contacts and calendar permissions are granted (we then
 * report the new account up via [Host]), and turning it off removes the
 * account and forgets its mapping rows.
 *
 * The one-time migration of device contacts/events into the account and the
 * "sync now" button are shown only once it's on.
 */
class NbAccountFragment : Fragment() {

    /** Told when the account is ready. */
    interface Host {
        /**
         * Called with the account that ensureAccount returned, and only when the hosting activity
         * implements this interface. Otherwise a successful add shows up only through the
         * re-render.
         */
        fun onStrataAccountReady(account: Account)
    }

    private lateinit var switch: MaterialSwitch
    private lateinit var status: TextView
    private lateinit var signIn: MaterialButton
    private lateinit var syncNow: MaterialButton
    private lateinit var migrate: MaterialButton
    private lateinit var busy: ProgressBar
    private lateinit var result: TextView

    /**
     * Holds one deferred action while the permission dialog is up. A second withPermissions call
     * before the result arrives replaces the first. The callback clears it after every result,
     * whether or not it ran.
     */
    private var pendingAfterPermissions: (() -> Unit)? = null
    /**
     * True only while render() sets switch.isChecked, so the listener ignores programmatic
     * changes. Without it, render unchecking the switch would call onSwitch(false) and open the
     * removal dialog.
     */
    private var rendering = false

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the fragment is created, as the API requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val ok = PERMISSIONS.all { results[it] == true || granted(it) }
        if (ok) pendingAfterPermissions?.invoke() else snack(getString(R.string.nb_account_permissions_needed))
        pendingAfterPermissions = null
        // After a denial, this flips the switch the user turned on back to off, because no account
        // was added.
        render()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.nb_fragment_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        switch = view.findViewById(R.id.nbAccountSwitch)
        status = view.findViewById(R.id.nbAccountStatus)
        signIn = view.findViewById(R.id.nbAccountSignIn)
        syncNow = view.findViewById(R.id.nbAccountSyncNow)
        migrate = view.findViewById(R.id.nbAccountMigrate)
        busy = view.findViewById(R.id.nbAccountBusy)
        result = view.findViewById(R.id.nbAccountResult)

        switch.setOnCheckedChangeListener { _, isChecked ->
            if (!rendering) onSwitch(isChecked)
        }

        signIn.setOnClickListener {
            // No Strata session yet: send the user through Strata's sign-in,
            // asking it to go on into adding the account once they're signed in,
            // and close the account screen if that's what hosts us.
            startActivity(Intent(requireContext(), StrataActivity::class.java).putExtra("com.jalnevia.strata.account.ADD_AFTER_SIGN_IN", true))
            (activity as? StrataAccountActivity)?.finish()
        }

        syncNow.setOnClickListener {
            // Does nothing when there is no session or no account for it.
            currentAccount()?.let {
                StrataAccounts.requestSync(it)
                snack(getString(R.string.nb_account_sync_requested))
            }
        }

        migrate.setOnClickListener {
            withPermissions { runMigration() }
        }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    /**
     * Any exception from loading is treated as signed out, the same as a null bundle.
     */
    private fun session(): SessionBundle? = runCatching { SessionRepository(requireContext()).load() }.getOrNull()

    private fun currentAccount(): Account? = session()?.let { StrataAccounts.accountFor(requireContext(), it) }

    // --- rendering ---------------------------------------------------------

    private fun render() {
        // Dialog and permission callbacks can arrive after the view is gone, so this guard keeps
        // lateinit views from being touched on a detached fragment.
        if (!isAdded || view == null) return
        val bundle = session()
        val signedIn = bundle != null
        val account = bundle?.let { StrataAccounts.accountFor(requireContext(), it) }

        rendering = true
        // Without a session the switch is disabled, and only the sign-in button offers a way
        // forward.
        switch.isEnabled = signedIn
        switch.isChecked = account != null
        rendering = false

        signIn.visibility = if (signedIn) View.GONE else View.VISIBLE

        status.text = when {
            !signedIn -> getString(R.string.nb_account_signed_out)
            account != null -> getString(R.string.nb_account_on, account.name)
            else -> getString(R.string.nb_account_off)
        }

        // The sync and migration controls, including the migration title and body, appear only
        // while an account exists.
        val on = account != null
        val onVisibility = if (on) View.VISIBLE else View.GONE
        syncNow.visibility = onVisibility
        migrate.visibility = onVisibility
        view?.findViewById<View>(R.id.nbMigrationTitle)?.visibility = onVisibility
        view?.findViewById<View>(R.id.nbMigrationBody)?.visibility = onVisibility
    }

    // --- account on/off ----------------------------------------------------

    private fun onSwitch(checked: Boolean) {
        // The session may have been cleared since the last render. In that case re-rendering just
        // restores the switch to match reality.
        val session = session()
        if (session == null) {
            render()
            return
        }
        if (checked) {
            withPermissions {
                // A null result means the account could not be created. The switch then reverts on
                // the following render because accountFor still finds nothing.
                val added = StrataAccounts.ensureAccount(requireContext(), session)
                if (added == null) snack(getString(R.string.nb_account_failed))
                else (activity as? Host)?.onStrataAccountReady(added)
                render()
            }
            // Re-render in case permission was already granted and withPermissions ran sync.
            render()
        } else {
            // Turning off with no account present only re-renders. With an account, confirming
            // removes it. Cancelling or dismissing the dialog re-renders, which puts the switch
            // back on.
            val acct = StrataAccounts.accountFor(requireContext(), session) ?: run {
                render()
                return
            }
            // Ask before removing the account.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.nb_account_off_title)
                .setMessage(R.string.nb_account_off_body)
                .setPositiveButton(R.string.nb_account_off_confirm) { _, _ ->
                    StrataAccounts.removeAccount(requireContext(), acct)
                    // Forget the account's mapping rows.
                    PimSyncSupport.bases(requireContext()).clearAccount(acct.name)
                    // After removal, accountFor returns null, so the switch stays off and the
                    // migration controls hide.
                    render()
                }
                .setNegativeButton(R.string.action_cancel) { _, _ -> render() }
                .setOnCancelListener { render() }
                .show()
        }
    }

    // --- permissions -------------------------------------------------------

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

    /**
     * If all PERMISSIONS are already held, the action runs synchronously inside the caller.
     * Otherwise it runs later from the launcher callback, or never if any permission is denied.
     */
    private fun withPermissions(action: () -> Unit) {
        if (PERMISSIONS.all { granted(it) }) {
            action()
        } else {
            pendingAfterPermissions = action
            permissionLauncher.launch(PERMISSIONS)
        }
    }

    // --- migration ---------------------------------------------------------

    internal fun runMigration() {
        // Returns silently when signed out or when no account exists, leaving the UI untouched.
        val account = currentAccount() ?: return
        // The migration runs with the application context.
        val appContext = requireContext().applicationContext
        // The busy indicator and the disabled button cover the whole run. Both are reset whether
        // the coroutine succeeds or fails.
        busy.visibility = View.VISIBLE
        migrate.isEnabled = false
        result.text = getString(R.string.nb_migration_running)

        viewLifecycleOwner.lifecycleScope.launch {
            // runCatching turns any exception thrown on the IO thread into a Result, so a failure
            // becomes an error message instead of crashing the coroutine.
            val outcome = withContext(Dispatchers.IO) {
                runCatching { ContactsMigration(appContext, account).run() }
            }
            busy.visibility = View.GONE
            migrate.isEnabled = true
            // The skipped count is a single sum; for example, 3 contacts skipped and 2 events
            // skipped show as 5.
            outcome.onSuccess { migration ->
                result.text = getString(
                    R.string.nb_migration_done,
                    migration.contactsCopied,
                    migration.eventsCopied,
                    migration.contactsSkipped + migration.eventsSkipped,
                )
                // Sync the copies.
                StrataAccounts.requestSync(account)
                // Removal is offered only for copied raw contact ids. Copied events are never
                // passed on for deletion.
                if (migration.copiedRawContactIds.isNotEmpty()) offerRemoval(account, migration.copiedRawContactIds)
            }.onFailure { e ->
                result.text = getString(R.string.nb_error, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /**
     * Deletion runs only after the user confirms. Choosing keep does nothing. The success value of
     * deleteOriginals is inserted into the snackbar message.
     */
    private fun offerRemoval(account: Account, ids: List<Long>) {
        val appContext = requireContext().applicationContext
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.nb_migration_remove_title)
            .setMessage(getString(R.string.nb_migration_remove_body, ids.size))
            .setPositiveButton(R.string.nb_migration_remove_confirm) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    val removed = withContext(Dispatchers.IO) {
                        runCatching { ContactsMigration(appContext, account).deleteOriginals(ids) }
                    }
                    removed.onSuccess { snack(getString(R.string.nb_migration_removed, it)) }
                        .onFailure { snack(getString(R.string.nb_error, it.message ?: it.javaClass.simpleName)) }
                }
            }
            .setNegativeButton(R.string.nb_migration_keep, null)
            .show()
    }

    /**
     * Becomes a no-op once the view is destroyed, so late results are dropped silently.
     */
    private fun snack(text: String) {
        view?.let { Snackbar.make(it, text, Snackbar.LENGTH_LONG).show() }
    }

    companion object {
        /**
         * The same array is used both for the up-front check and for the request, so the two
         * always cover the same permissions.
         */
        val PERMISSIONS = arrayOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
        )
    }
}
