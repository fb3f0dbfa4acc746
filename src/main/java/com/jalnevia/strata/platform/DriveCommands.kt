package com.jalnevia.strata.platform

import android.net.Uri
import com.jalnevia.strata.data.FileItem

/**
 * The commands a drive surface asks of the app, whether they come from a menu, a long-press, the
 * action bar, or a key on the keyboard.
 *
 * [ownPathFor] is the exception — the one question a list asks of its host.
 */
interface DriveCommands {
    /**
     * The only member that answers a question instead of carrying out a command.
     */
    fun ownPathFor(item: FileItem): String?
    fun isAvailableOffline(path: String): Boolean
    fun commandOpen(item: FileItem)
    fun commandTrash(item: FileItem)
    fun commandShowActions(item: FileItem)
    /**
     * The Boolean reports whether this actionId was handled for the item.
     */
    fun commandMenuAction(item: FileItem, actionId: Int): Boolean
    fun commandUpload()
    fun commandNewFolder()
    fun commandSearch()
    fun commandRefresh()
    /** Files dropped onto the drive; true when they were taken. */
    fun acceptDrop(uris: List<Uri>): Boolean
}
