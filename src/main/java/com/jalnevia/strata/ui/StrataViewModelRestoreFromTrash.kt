package com.jalnevia.strata.ui

import android.app.Application
import com.jalnevia.strata.R
import com.jalnevia.strata.data.KeyMissingException
import com.jalnevia.strata.data.SessionExpiredException
import com.jalnevia.strata.data.StrataApiException
import com.jalnevia.strata.data.TrashItem
import java.io.IOException

/**
 * Restore one batch of trash rows. When the current trash page is not legacy and every item
 * has a trash id, the dashboard's id-based restore is used; otherwise each item is restored
 * through [StrataRepository.restoreFromTrash] by its trash path or name.
 */
private suspend fun StrataViewModel.restoreFromTrashRun(busy: Boolean, items: List<TrashItem>) {
    if (busy) _loading.value = true
    try {
        val page = _trashPage.value
        val keyedIds = items.mapNotNull { it.trashId }
        // A single item without a trash id, or a legacy page, sends the whole batch down the name
        // path.
        if (page != null && !page.legacy && keyedIds.size == items.size) {
            // Id-based restore; restored names that appear in the conflict list were renamed.
            val outcome = repository.dashboard().restoreFromTrash(keyedIds)
            // Renames are detected by final name, so the second element of each conflict pair must
            // be the name the item ended up with.
            val renamedSet = outcome.conflicts.map { it.second }.toSet()
            for ((_, finalName) in outcome.restored) {
                message(
                    getApplication<Application>().getString(
                        if (renamedSet.contains(finalName)) {
                            R.string.dash_trash_restored_renamed
                        } else {
                            R.string.dash_trash_restored
                        },
                        finalName,
                    ),
                )
            }
        } else {
            // Name-based restore, one item at a time.
            for (item in items) {
                val key = item.trashPath ?: item.name
                // An exception here stops the loop, so earlier items stay restored while no
                // message is shown and the listing is not reloaded.
                repository.restoreFromTrash(key)
            }
            message(getApplication<Application>().getString(R.string.dash_trash_restored, getApplication<Application>().getString(R.string.dash_trash_root)))
        }
        // Reload the trash listing, then refresh the entries.
        _trashPage.value = repository.dashboard().trash()
        refreshEntries()
    } catch (e: KeyMissingException) {
        emit(UiEvent.KeyMissing(session?.username ?: settings.lastUsername))
    } catch (e: SessionExpiredException) {
        expireSession(e.message ?: "Your session ended")
    } catch (e: StrataApiException) {
        if (e.isUnauthorized()) expireSession(e.message ?: "Sign in again")
        else message(e.message ?: "Request failed", true)
    } catch (e: IOException) {
        // A blank detail is dropped, so this reads "Network problem" rather than "Network problem:
        // ".
        message("Network problem" + (e.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""), true)
    } catch (e: IllegalArgumentException) {
        message(e.message ?: "Invalid input", true)
    } catch (e: IllegalStateException) {
        message(e.message ?: "Something went wrong", true)
    } finally {
        // This runs on every exit, so the busy spinner cannot stay on after a failure.
        if (busy) _loading.value = false
    }
}
