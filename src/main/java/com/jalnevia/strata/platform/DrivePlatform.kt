/*
 * Connects a drive screen's views to platform input and layout features: a large collapsing
 * header, a list or grid that follows screen width, window posture updates, keyboard shortcuts,
 * right-click menus and drag and drop in both directions. Row listeners record the context-clicked
 * item and the focused row, and the delete key reads them later. Every file action is passed on to
 * DriveCommands, which also supplies each item's own path; items without one get no share, rename,
 * trash or drag-out. The only persisted state is the header choice, kept in a private preferences
 * file.
 */
package com.jalnevia.strata.platform

import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
import android.provider.DocumentsContract
import android.view.DragEvent
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.KeyboardShortcutInfo
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.window.layout.WindowInfoTracker
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.jalnevia.strata.R
import com.jalnevia.strata.data.FileItem
import com.jalnevia.strata.provider.DocumentIds
import kotlinx.coroutines.launch
import kotlin.math.abs

class DrivePlatform(
    private val activity: AppCompatActivity,
    private val commands: DriveCommands,
) {
    /**
     * Private preferences file that holds only the header override.
     */
    private val prefs: SharedPreferences =
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Set only by a context click on a row, so it keeps the last right-clicked item after the menu
     * closes.
     */
    var selected: FileItem? = null
        private set

    /**
     * Tracks the row that has keyboard focus; the delete key prefers it over the selected item.
     */
    private var focusedItem: FileItem? = null

    /**
     * Three states: true or false is a stored user choice, and null means nothing is stored and
     * HeaderPolicy decides alone.
     */
    val largeHeaderPreference: Boolean?
        get() = if (prefs.contains(KEY_LARGE_HEADER)) prefs.getBoolean(KEY_LARGE_HEADER, false) else null

    /**
     * Passing null removes the key, which returns the getter to null rather than storing false.
     */
    fun setLargeHeaderPreference(value: Boolean?) {
        prefs.edit().apply {
            if (value == null) remove(KEY_LARGE_HEADER) else putBoolean(KEY_LARGE_HEADER, value)
            apply()
        }
    }

    /**
     * Multi-window and DeX both count as a constrained window, so either one is passed to
     * HeaderPolicy as the same flag.
     */
    fun isLargeHeader(): Boolean {
        val config = activity.resources.configuration
        return HeaderPolicy.useLargeHeader(
            DeviceTraits.isOneUi,
            largeHeaderPreference,
            config.screenHeightDp,
            activity.isInMultiWindowMode || DeviceTraits.isDexMode(config),
        )
    }

    fun applyHeader(appBar: AppBarLayout, collapsing: CollapsingToolbarLayout) {
        val large = isLargeHeader()
        val params = collapsing.layoutParams as AppBarLayout.LayoutParams
        if (large) {
            // The expanded height comes from the full display height in pixels, not from the
            // window's dp size.
            params.height = HeaderPolicy.expandedHeightPx(activity.resources.displayMetrics.heightPixels)
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        } else {
            params.height = AppBarLayout.LayoutParams.WRAP_CONTENT
            // With no scroll flags the app bar stays fixed and only wraps the toolbar.
            params.scrollFlags = 0
        }
        collapsing.layoutParams = params
        // The title is read before the title mode changes, from whichever view showed it: the
        // collapsing layout if it has a non-empty title, else the first Toolbar child.
        val existingTitle = collapsing.title?.takeIf { it.isNotEmpty() } ?: toolbarOf(collapsing)?.title
        collapsing.isTitleEnabled = large
        toolbarOf(collapsing)?.let { setTitle(it, collapsing, existingTitle) }
        // Expands without animation so the new height shows at once instead of keeping a stale
        // collapsed offset.
        appBar.setExpanded(true, false)
    }

    fun setTitle(toolbar: Toolbar, collapsing: CollapsingToolbarLayout, title: CharSequence?) {
        collapsing.title = title
        // Only one view shows the title: when the collapsing title is enabled the toolbar title is
        // cleared, so it is not drawn twice.
        toolbar.title = if (collapsing.isTitleEnabled) null else title
    }

    private fun toolbarOf(collapsing: CollapsingToolbarLayout): Toolbar? =
        (0 until collapsing.childCount).map { collapsing.getChildAt(it) }.filterIsInstance<Toolbar>().firstOrNull()

    fun applyGrid(list: RecyclerView) {
        val span = DriveGrid.spanCount(activity.resources.configuration.screenWidthDp)
        val manager = list.layoutManager
        // GridLayoutManager extends LinearLayoutManager, so a grid must be ruled out explicitly
        // before a plain list manager is kept.
        if (span <= 1) {
            if (manager !is LinearLayoutManager || manager is GridLayoutManager) {
                list.layoutManager = LinearLayoutManager(activity)
            }
        } else if (manager !is GridLayoutManager || manager.spanCount != span) {
            list.layoutManager = GridLayoutManager(activity, span)
        }
    }

    fun observePosture(onChange: (Posture) -> Unit) {
        // Collection runs while the activity is at least STARTED and restarts after each stop;
        // each call adds another collector, so call once.
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                WindowInfoTracker.getOrCreate(activity)
                    .windowLayoutInfo(activity)
                    .collect { onChange(Posture.from(it)) }
            }
        }
    }

    fun onKeyDown(event: KeyEvent, driveVisible: Boolean): Boolean {
        // Keys are ignored while a text field has focus so typed letters and Delete reach the
        // field.
        if (!driveVisible || activity.currentFocus is EditText) return false
        // Keys that DriveKeys does not map return false and go to the default handling.
        when (DriveKeys.actionFor(event) ?: return false) {
            DriveKeyAction.UPLOAD -> commands.commandUpload()
            DriveKeyAction.NEW_FOLDER -> commands.commandNewFolder()
            DriveKeyAction.SEARCH -> commands.commandSearch()
            DriveKeyAction.REFRESH -> commands.commandRefresh()
            // A focused row wins over the context-clicked item; if neither exists, or the item has
            // no own path, false lets the key fall through.
            DriveKeyAction.DELETE -> (focusedItem ?: selected)?.let {
                if (commands.ownPathFor(it) != null) commands.commandTrash(it) else return false
            } ?: return false
        }
        return true
    }

    /**
     * Only describes the shortcuts for the system shortcut helper; the key handling itself is in
     * onKeyDown.
     */
    fun keyboardShortcuts(): KeyboardShortcutGroup = KeyboardShortcutGroup(
        activity.getString(R.string.platform_shortcuts_group),
        listOf(
            KeyboardShortcutInfo(activity.getString(R.string.drive_upload), KeyEvent.KEYCODE_U, KeyEvent.META_CTRL_ON),
            KeyboardShortcutInfo(activity.getString(R.string.drive_new_folder), KeyEvent.KEYCODE_N, KeyEvent.META_CTRL_ON),
            KeyboardShortcutInfo(activity.getString(R.string.platform_search), KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON),
            KeyboardShortcutInfo(activity.getString(R.string.drive_refresh), KeyEvent.KEYCODE_F5, 0),
            KeyboardShortcutInfo(activity.getString(R.string.action_trash), KeyEvent.KEYCODE_FORWARD_DEL, 0),
        ),
    )

    /**
     * Listeners are added on each attach; the touch listener is cleared on detach, and the other
     * listeners are replaced when a recycled row attaches again.
     */
    fun attachRows(list: RecyclerView, itemAt: (Int) -> FileItem?) {
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) = wireRow(list, view, itemAt)
            override fun onChildViewDetachedFromWindow(view: View) = view.setOnTouchListener(null)
        })
    }

    private fun rowItem(list: RecyclerView, row: View, itemAt: (Int) -> FileItem?): FileItem? {
        // NO_POSITION occurs while a row is being removed or the adapter is changing, so those
        // events find no item.
        val position = list.getChildAdapterPosition(row)
        return if (position == RecyclerView.NO_POSITION) null else itemAt(position)
    }

    private fun wireRow(list: RecyclerView, row: View, itemAt: (Int) -> FileItem?) {
        row.setOnContextClickListener {
            val item = rowItem(list, row, itemAt) ?: return@setOnContextClickListener false
            selected = item
            showMenu(it, item)
            true
        }

        row.setOnFocusChangeListener { _, hasFocus ->
            val item = rowItem(list, row, itemAt)
            // Gaining focus records the row's item. Losing it clears the record only if it still
            // points to this row, so a newer focus is kept.
            focusedItem = if (hasFocus) item else if (focusedItem == item) null else return@setOnFocusChangeListener
        }

        // Touch slop in pixels, which is the unit of the event coordinates compared with it.
        val slop = ViewConfiguration.get(activity).scaledTouchSlop.toFloat()
        var startX = 0f
        var startY = 0f
        var armed = false
        // A drag-out starts once a stylus, or a mouse with the primary button held, moves past the touch slop.
        row.setOnTouchListener { view, event ->
            val mouse = event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE ||
                event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Arming happens only on the down event, so a button pressed later in the
                    // gesture does not start a drag.
                    armed = mouse &&
                        (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS || event.isButtonPressed(MotionEvent.BUTTON_PRIMARY))
                    startX = event.x
                    startY = event.y
                    false
                }
                MotionEvent.ACTION_MOVE -> if (armed && (abs(event.x - startX) > slop || abs(event.y - startY) > slop)) {
                    // Disarming before the drag starts means a press starts at most one drag.
                    armed = false
                    rowItem(list, row, itemAt)?.let { startDragOut(view, it) } ?: false
                } else {
                    false
                }
                else -> {
                    // Up, cancel and any other action disarm the row without consuming the event.
                    armed = false
                    false
                }
            }
        }
    }

    private fun showMenu(anchor: View, item: FileItem) {
        // A null path limits the menu to open or preview, download and more actions.
        val path = commands.ownPathFor(item)
        val menu = PopupMenu(activity, anchor)
        addMenuItem(
            menu,
            if (item.is_dir) R.id.platformMenuOpen else R.id.platformMenuPreview,
            if (item.is_dir) R.string.action_open else R.string.action_preview,
        )
        if (!item.is_dir) addMenuItem(menu, R.id.platformMenuDownload, R.string.action_download)
        if (path != null) {
            addMenuItem(menu, R.id.platformMenuShare, R.string.action_share)
            addMenuItem(menu, R.id.platformMenuRename, R.string.action_rename)
            if (!item.is_dir) {
                if (commands.isAvailableOffline(path)) {
                    addMenuItem(menu, R.id.platformMenuOfflineRemove, R.string.offline_remove)
                } else {
                    addMenuItem(menu, R.id.platformMenuOffline, R.string.offline_make_available)
                }
            }
            addMenuItem(menu, R.id.platformMenuTrash, R.string.action_trash)
        }
        addMenuItem(menu, R.id.platformMenuMore, R.string.platform_more_actions)
        menu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.platformMenuOpen -> commands.commandOpen(item)
                R.id.platformMenuTrash -> commands.commandTrash(item)
                R.id.platformMenuMore -> commands.commandShowActions(item)
                else -> return@setOnMenuItemClickListener commands.commandMenuAction(item, menuItem.itemId)
            }
            true
        }
        menu.show()
    }

    private fun addMenuItem(menu: PopupMenu, id: Int, title: Int): MenuItem =
        menu.menu.add(Menu.NONE, id, menu.menu.size(), title)

    private fun startDragOut(view: View, item: FileItem): Boolean {
        val path = commands.ownPathFor(item) ?: return false
        // The dragged item is offered as a document URI under the app's own documents authority,
        // built from its own path.
        val uri = DocumentsContract.buildDocumentUri("com.jalnevia.strata.documents", DocumentIds.forPath(path))
        val clip = ClipData.newUri(activity.contentResolver, item.name, uri)
        return view.startDragAndDrop(
            clip,
            View.DragShadowBuilder(view),
            DRAG_MARKER,
            View.DRAG_FLAG_GLOBAL or View.DRAG_FLAG_GLOBAL_URI_READ,
        )
    }

    fun enableDropTarget(target: View) {
        target.setOnDragListener { _, event ->
            when (event.action) {
                // Drags started by this class are ignored so rows are not dropped onto their own drive.
                DragEvent.ACTION_DRAG_STARTED -> event.localState != DRAG_MARKER && event.clipDescription != null
                // Returning true for the other events keeps the view receiving the rest of the
                // drag.
                DragEvent.ACTION_DROP -> handleDrop(event)
                else -> true
            }
        }
    }

    private fun handleDrop(event: DragEvent): Boolean {
        val clip = event.clipData ?: return false
        // Permissions are requested before the URIs are read so content from another app can be
        // opened.
        activity.requestDragAndDropPermissions(event)
        // Clip items without a URI, such as plain text, are skipped, and a drop with none is
        // refused.
        val uris = (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        if (uris.isEmpty()) return false
        return commands.acceptDrop(uris)
    }

    companion object {
        private const val PREFS = "strata_platform"
        private const val KEY_LARGE_HEADER = "large_header"
        /**
         * Compared by identity, so only drags started here carry this local state.
         */
        private val DRAG_MARKER = Any()
    }
}
