/*
 * Shows an offer to restore another device's backup, and rebuilds it entirely from the argument
 * Bundle that show writes. onViewCreated turns the parallel per-set arrays into ticked checkboxes,
 * and its buttons lead either to decline or to a permission request whose callback always calls
 * start. start finds or creates a Strata destination off the main thread, queues the restore work,
 * and then tells the Activity through Host if the Activity implements it. The decided flag stops
 * repeated start taps and a later cancel from reporting a second time.
 */
package com.jalnevia.strata.ui.backup

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.checkbox.MaterialCheckBox
import com.jalnevia.strata.R
import com.jalnevia.strata.backup.BackupConfigStore
import com.jalnevia.strata.backup.BackupScheduler
import com.jalnevia.strata.backup.BackupSets
import com.jalnevia.strata.data.ClientConfigStore
import com.jalnevia.strata.restore.RestorePermissions
import com.jalnevia.strata.restore.RestoreRequest
import com.jalnevia.strata.restore.RestoreWork
import com.jalnevia.strata.util.Format
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The restore offer as a bottom sheet: the device and date of the backup, and the sets
 * it holds as checkboxes, all ticked.
 *
 * It is a real fragment rather than a fire-and-forget dialog, so the offer is rebuilt
 * from its arguments when the fragment is recreated.
 */
class RestoreOfferSheet : BottomSheetDialogFragment() {

    /** What the offering Activity does while the sheet is open. */
    interface Host {
        /** The user said no. */
        fun onRestoreOfferDeclined()

        /** A restore started for the given destination. */
        fun onRestoreOfferStarted(destinationId: String)
    }

    /**
     * Keyed by set name, in argument order; folder sets never get an entry, so chosenSets can
     * never return them.
     */
    private val boxes = LinkedHashMap<String, MaterialCheckBox>()
    /**
     * Set by the first accepted start tap, by decline, or by the first cancel.
     */
    private var decided = false

    /**
     * The runtime permissions the chosen sets need. Whatever the answers, the restore
     * starts.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { start() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.restore_offer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws if the sheet was created without arguments, which happens unless it is created
        // through show.
        val args = requireArguments()

        val deviceName = args.getString(ARG_DEVICE_NAME).orEmpty()
        // Spell the date when it is known; otherwise show the raw finished string.
        val finishedAt = args.getLong(ARG_FINISHED_MS).let { ms ->
            if (ms > 0) {
                // show stores 0 when the offer has no millisecond time, so any positive value is
                // formatted as a date with an abbreviated month name.
                DateUtils.formatDateTime(
                    requireContext(),
                    ms,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH,
                )
            } else {
                args.getString(ARG_FINISHED).orEmpty()
            }
        }
        view.findViewById<TextView>(R.id.restoreTitle).text =
            getString(R.string.restore_offer_title, deviceName, finishedAt)

        var hasFolderSet = false
        val container = view.findViewById<LinearLayout>(R.id.restoreSets)
        val names = args.getStringArray(ARG_SETS).orEmpty()
        val labels = args.getStringArray(ARG_LABELS).orEmpty()
        // A missing array becomes an empty list, so the getOrElse calls below fall back to 0 for
        // every set.
        val files = args.getLongArray(ARG_FILES)?.toList().orEmpty()
        val bytes = args.getLongArray(ARG_BYTES)?.toList().orEmpty()

        // Folder sets get no checkbox here; they only turn on the note.
        names.forEachIndexed { index, name ->
            if (BackupSets.isFolder(name)) {
                hasFolderSet = true
                return@forEachIndexed
            }
            // The arrays are matched by index; if labels holds 2 entries and names holds 3, the
            // third set gets BackupSets.label(name).
            val setLabel = labels.getOrElse(index) { BackupSets.label(name) }
            // The right-hand side still reads the outer list; this name shadows it only from this
            // line on.
            val files = files.getOrElse(index) { 0L }
            val bytes = bytes.getOrElse(index) { 0L }
            val box = MaterialCheckBox(requireContext()).apply {
                text = getString(R.string.restore_offer_set, setLabel, files, Format.size(bytes))
                isChecked = true
            }
            boxes[name] = box
            container.addView(box)
        }
        // The note shows only if at least one offered set was a folder set.
        view.findViewById<View>(R.id.restoreNote).isVisible = hasFolderSet

        view.findViewById<View>(R.id.restoreLater).setOnClickListener {
            decline()
        }

        view.findViewById<View>(R.id.restoreStart).setOnClickListener {
            // Once a choice is made, further taps are ignored.
            if (decided) return@setOnClickListener
            // With nothing ticked, the tap returns before decided is set, so the user can tick a
            // box and try again.
            val sets = chosenSets()
            if (sets.isEmpty()) return@setOnClickListener // no empty restore
            decided = true
            // The permissions needed depend on the chosen sets and on the platform level; if none
            // are needed, the permission prompt is skipped.
            val needed = RestorePermissions.forSets(sets, Build.VERSION.SDK_INT)
            if (needed.isEmpty()) start() else permissions.launch(needed.toTypedArray())
        }
    }

    /** The sets currently ticked in this sheet. */
    private fun chosenSets(): Set<String> =
        boxes.filterValues { it.isChecked }.keys

    /**
     * Does not check decided, so a Later tap after Start has been tapped still reports a decline.
     */
    private fun decline() {
        decided = true
        (activity as? Host)?.onRestoreOfferDeclined()
        // Allowing state loss lets the sheet close even after the Activity has saved its state.
        dismissAllowingStateLoss()
    }

    // Swipe-down is a dismissal too and counts as "not now".
    override fun onCancel(dialog: DialogInterface) {
        // Cancel fires on swipe-down, on back, or on a tap outside the sheet; the dismissals in
        // this class do not trigger it.
        super.onCancel(dialog)
        if (!decided) {
            decided = true
            (activity as? Host)?.onRestoreOfferDeclined()
        }
    }

    private fun start() {
        val args = requireArguments()
        // Application context, since the work outlives the sheet.
        val appContext = requireContext().applicationContext
        // The ticks are read once, before the coroutine starts, so later changes to the boxes do
        // not alter this restore.
        val chosen = chosenSets()
        // Taken before the IO work begins; if the Activity does not implement Host, nothing is
        // reported.
        val host = activity as? Host

        // Tied to the fragment's lifecycle, so the callback and dismiss after the IO block run
        // only while the fragment is alive.
        lifecycleScope.launch {
            val destinationId = withContext(Dispatchers.IO) {
                val store = BackupConfigStore(appContext)
                // Reuses the first Strata destination, if there is one.
                val existing = store.destinations().firstOrNull { it.isStrata }
                // A new destination has no sets, no schedule and no automatic photos, so it exists
                // only to receive this restore; it is saved before BackupScheduler.apply is
                // called.
                val id = existing?.id ?: UUID.randomUUID().toString().also { id ->
                    // No Strata destination yet: create one without sets for the restore.
                    store.save(
                        SetupPlan.destination(
                            ClientConfigStore.current(appContext),
                            emptySet(),
                            id,
                            appContext.getString(R.string.backup_kind_strata),
                            System.currentTimeMillis(),
                        ).copy(scheduleEnabled = false, autoPhotos = false),
                    )
                    BackupScheduler.apply(appContext)
                }
                // Runs on the IO thread with the application context; a missing device or snapshot
                // id is passed on as an empty string.
                RestoreWork.start(
                    appContext,
                    RestoreRequest(
                        destinationId = id,
                        deviceId = args.getString(ARG_DEVICE_ID).orEmpty(),
                        snapshotId = args.getString(ARG_SNAPSHOT_ID).orEmpty(),
                        sets = chosen,
                        deviceName = args.getString(ARG_DEVICE_NAME).orEmpty(),
                    ),
                )
                // The id is handed back to the main thread for the Host callback.
                id
            }
            host?.onRestoreOfferStarted(destinationId)
            dismissAllowingStateLoss()
        }
    }

    companion object {
        private const val ARG_DEVICE_ID = "device_id"
        private const val ARG_DEVICE_NAME = "device_name"
        private const val ARG_FINISHED = "finished"
        private const val ARG_FINISHED_MS = "finished_ms"
        private const val ARG_SNAPSHOT_ID = "snapshot_id"
        private const val ARG_SETS = "sets"
        private const val ARG_LABELS = "labels"
        private const val ARG_FILES = "files"
        private const val ARG_BYTES = "bytes"

        const val TAG = "restore_offer"

        fun show(manager: FragmentManager, offer: RestoreOffer) {
            // Committing after the state is saved would throw, and an existing sheet with this tag
            // means one is already showing, so in either case nothing is done.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            RestoreOfferSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_DEVICE_ID, offer.deviceId)
                    putString(ARG_DEVICE_NAME, offer.deviceName)
                    putString(ARG_SNAPSHOT_ID, offer.snapshotId)
                    putString(ARG_FINISHED, offer.finishedAt)
                    // A null millisecond time becomes 0, which onViewCreated treats as unknown and
                    // replaces with the raw finished string.
                    putLong(ARG_FINISHED_MS, offer.finishedAtMs ?: 0L)
                    // The four arrays are written in the same set order, and onViewCreated matches
                    // them by index.
                    putStringArray(ARG_SETS, offer.sets.map { it.name }.toTypedArray())
                    putStringArray(ARG_LABELS, offer.sets.map { it.label }.toTypedArray())
                    putLongArray(ARG_FILES, offer.sets.map { it.files }.toLongArray())
                    putLongArray(ARG_BYTES, offer.sets.map { it.bytes }.toLongArray())
                }
                isCancelable = true // swipe-down is "not now", counted through onCancel
            }.show(manager, TAG)
        }
    }
}
