package com.jalnevia.strata.ui.backup

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.jalnevia.strata.R
import com.jalnevia.strata.restore.AppLink
import com.jalnevia.strata.restore.AppsReinstall
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Apps to install": lists the apps the backup was taken from that aren't
 * installed on this phone, then walks through installing them one at a time —
 * opening each straight into its store's page (Galaxy Store / Google Play /
 * Amazon), preferring the store named in the backup.
 *
 * One tap ("Install all") starts the queue; returning from the store reloads the
 * list, which opens the next missing app until none remain.
 * Tapping a row installs just that one.
 */
class AppsReinstallFragment : BackupListFragment() {

    override val titleRes = R.string.restore_apps_title
    // The empty title doubles as the "everything's installed" success state.
    override val emptyTitleRes = R.string.restore_apps_empty_title
    override val emptyBodyRes = R.string.restore_apps_empty_body
    override fun adapter(): RecyclerView.Adapter<*> = adapter

    private val adapter = BackupRowAdapter(
        onClick = { row -> open(row.key) },
        onAction = { row -> open(row.key) },
    )

    private var apps: List<AppLink> = emptyList()
    private val queue = ArrayDeque<AppLink>()
    private var awaitingReturn = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.menu.add(R.string.restore_apps_install_all)
            .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS or android.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        toolbar.setOnMenuItemClickListener { installAll(); true }
    }

    override fun reload() {
        val path = requireArguments().getString(ARG_PATH).orEmpty()
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            apps = withContext(Dispatchers.IO) {
                // An unreadable or absent file is passed on as an empty string instead of failing
                // the load.
                val json = runCatching { File(path).readText(Charsets.UTF_8) }.getOrDefault("")
                val backedUp = AppsReinstall.missing(json, emptySet(), appContext.packageName)
                AppsReinstall.missing(json, installedPackages(backedUp), appContext.packageName)
            }
            adapter.submit(apps.map { app ->
                BackupRow(
                    key = app.packageName,
                    title = app.label,
                    subtitle = storeName(app),
                    action = getString(R.string.restore_apps_install),
                )
            })
            setSummary(
                if (apps.isEmpty()) null
                else resources.getQuantityString(R.plurals.restore_apps_missing, apps.size, apps.size)
            )
            showList(hasData = true, empty = apps.isEmpty())
            // This runs after apps is replaced, so the missing-set check uses the install state
            // after the user returns.
            continueQueue()   // pick the chain back up if we just returned from a store
        }
    }

    override fun onResume() {
        super.onResume()
        // Clear the flag before reloading, so a later resume without a store trip doesn't reload
        // again.
        if (awaitingReturn) { awaitingReturn = false; reload() }
    }

    /** Packages from [candidates] that are installed here, plus every package with a launcher activity. */
    private fun installedPackages(candidates: List<AppLink>): Set<String> {
        val packageManager = requireContext().packageManager
        // A package counts as installed if it has a launch intent or getPackageInfo succeeds.
        // getPackageInfo throws for unknown packages, which runCatching turns into false.
        return candidates.map { it.packageName }.filter { pkg ->
            packageManager.getLaunchIntentForPackage(pkg) != null ||
                runCatching { packageManager.getPackageInfo(pkg, 0) }.isSuccess
        }.toSet() + launcherPackages()
    }

    /** Packages that have a launcher activity; empty if the query fails. */
    private fun launcherPackages(): Set<String> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return runCatching {
            requireContext().packageManager.queryIntentActivities(intent, 0)
                .map { it.activityInfo.packageName }
                .toSet()
        }.getOrDefault(emptySet())
    }

    /** Store name for the row's subtitle — the store the backup recorded. */
    private fun storeName(app: AppLink): String = when (app.installer) {
        "com.sec.android.app.samsungapps" -> getString(R.string.restore_apps_store_galaxy)
        "com.amazon.venezia"              -> getString(R.string.restore_apps_store_amazon)
        else                              -> getString(R.string.restore_apps_store_play)
    }

    /** Queue every missing app and start the chain. */
    private fun installAll() {
        // Clear first so tapping "Install all" twice doesn't queue each app twice.
        queue.clear()
        queue.addAll(apps)
        continueQueue()
    }

    /**
     * Install the next queued app that is still missing; stop (wait for the user)
     * once one was launched. Queued apps no longer in the missing list are skipped.
     * Returning from the store re-enters here through [onResume] → [reload].
     */
    private fun continueQueue() {
        val missing = apps.map { it.packageName }.toSet()
        // Drop queued apps that are no longer missing, so an app installed in the meantime (or
        // tapped individually) is never opened a second time.
        while (queue.isNotEmpty() && queue.first().packageName !in missing) queue.removeFirst()
        val next = queue.removeFirstOrNull() ?: return  // queue drained — nothing left to install
        // awaitingReturn is set only when a store actually opened. If every intent fails, no
        // reload follows on resume, so the chain stops there and the rest stay queued.
        if (launch(next)) awaitingReturn = true
    }

    /** Tap a single row: install just that app. */
    private fun open(packageName: String) {
        apps.firstOrNull { it.packageName == packageName }?.let {
            if (launch(it)) awaitingReturn = true
        }
    }

    /**
     * Open [app]'s store page, preferring the store recorded in the backup. Tries
     * the store package, then any handler for the store link, then the web link.
     */
    private fun launch(app: AppLink): Boolean {
        val intents = buildList {
            // The first attempt is pinned to the store recorded in the backup. When storePackage
            // is null, it is the same as the second intent.
            add(Intent(Intent.ACTION_VIEW, Uri.parse(app.storeUri)).apply {
                app.storePackage?.let { setPackage(it) }
            })
            add(Intent(Intent.ACTION_VIEW, Uri.parse(app.storeUri)))
            add(Intent(Intent.ACTION_VIEW, Uri.parse(app.webUri)))
        }
        for (intent in intents) {
            // Only ActivityNotFoundException moves on to the next intent. Any other exception
            // propagates.
            try { startActivity(intent); return true } catch (_: ActivityNotFoundException) { }
        }
        BackupUi.snack(this, getString(R.string.restore_apps_no_store, app.label))
        return false
    }

    companion object {
        private const val ARG_PATH = "path"
        fun newInstance(appsJsonPath: String) = AppsReinstallFragment().apply {
            // The path lives in the arguments Bundle, so it survives fragment recreation.
            arguments = Bundle().apply { putString(ARG_PATH, appsJsonPath) }
        }
    }
}
