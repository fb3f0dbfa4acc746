/*
 * Runs the gallery features end to end under Robolectric, with native graphics so bitmaps decode
 * for real, against a stub server: the timeline, freeing and restoring a photo, the viewer and its
 * share, phone albums copied to the drive, and search with the sensitive lock. Set-up installs the
 * phone fixture, points `AppSettings` at the server and signs a `StrataRepository` in; `backedUp`
 * then runs a photo backup through `BackupPhone`. `await` drives the main looper while polling, so
 * `LiveData` values set by background work become visible to the test. `ViewerHostActivity` is a
 * bare host implementing `ViewerHost`, which feeds the viewer its pages through `LiveData` and
 * answers the other callbacks with nothing.
 */
package com.jalnevia.strata.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.jalnevia.strata.R
import com.jalnevia.strata.backup.BackupPhone
import com.jalnevia.strata.backup.DeleteStep
import com.jalnevia.strata.backup.KeepSpaceFree
import com.jalnevia.strata.backup.SpaceSettings
import com.jalnevia.strata.data.AppSettings
import com.jalnevia.strata.data.PASSWORD
import com.jalnevia.strata.data.StrataRepository
import com.jalnevia.strata.data.signIn
import com.jalnevia.strata.testing.StubServer
import com.jalnevia.strata.testing.forgetEarlierApplication
import com.jalnevia.strata.ui.albums.AlbumViewModel
import com.jalnevia.strata.ui.albums.PhoneAlbums
import com.jalnevia.strata.ui.albums.PhoneMediaStore
import com.jalnevia.strata.ui.albums.SearchViewModel
import com.jalnevia.strata.ui.albums.SensitiveLock
import com.jalnevia.strata.ui.photos.FreedState
import com.jalnevia.strata.ui.photos.KeepResult
import com.jalnevia.strata.ui.photos.PhotoTimeline
import com.jalnevia.strata.ui.photos.PhotosViewModel
import com.jalnevia.strata.ui.photos.ThumbLoader
import com.jalnevia.strata.ui.photos.TimelineRow
import com.jalnevia.strata.ui.viewer.ViewerAdapter
import com.jalnevia.strata.ui.viewer.ViewerFragment
import com.jalnevia.strata.ui.viewer.ViewerHost
import com.jalnevia.strata.ui.viewer.ViewerItem
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Gallery's jobs against the stub server, after the backup engine put the phone's photos there. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryJobTest {
    /**
     * Taken from `BackupPhone`, so the tests and the phone fixture share one application.
     */
    private val app = BackupPhone.app

    /** The phone's providers and media grants, the server setting pointed at [server], signed in. */
    private fun phoneSignedIn(server: StubServer): StrataRepository {
        // The fixture is installed first and the server URL written next, so the repository built
        // afterwards signs in against this stub server.
        BackupPhone.install()
        AppSettings(app).serverUrl = server.baseUrl
        return StrataRepository(app).apply { signIn() }
    }

    /** Signs in and backs up the photos (name to the day it was taken) as the app's backup run does. */
    private fun backedUp(server: StubServer, photos: Map<String, String>): StrataRepository {
        val repository = phoneSignedIn(server)
        BackupPhone.backUpPhotosTaken(photos)
        return repository
    }

    /**
     * Returns the first non-null value of `what`. Each pass advances the main looper by 100 ms of
     * its clock and then sleeps 20 ms of real time so background threads can progress. After 20
     * real seconds it throws `IllegalStateException("timed out")`.
     */
    private fun <T> await(what: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            what()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }

    @Test
    fun photosTabListsBothBackedUpPhotosInTheirMonthWithThumbnails() = StubServer("alice:$PASSWORD").use { server ->
        val repository = backedUp(server, mapOf("a.jpg" to "2023-06-15", "b.jpg" to "2024-03-02"))
        val model = PhotosViewModel(app)
        model.start()
        // Takes only a state that has loaded, is no longer loading and lists a device, so
        // intermediate states are skipped.
        val state = await { model.state.value?.takeIf { it.loaded && !it.loading && it.devices.isNotEmpty() } }
        assertEquals(null, state.error)
        assertEquals(1, state.devices.size)

        // `Locale.US` fixes the month names. Rows run newest month first, one header per month
        // with its count: "March 2024" (1), then b.jpg, then "June 2023" (1), then a.jpg.
        val rows = PhotoTimeline.rows(state.items, state.months, Locale.US, "Undated")
        assertEquals(
            listOf("March 2024 (1)", "b.jpg", "June 2023 (1)", "a.jpg"),
            rows.map { if (it is TimelineRow.Header) "${it.label} (${it.count})" else (it as TimelineRow.Photo).item.name },
        )
        // The loader fetches through the repository's thumb call; every item must report
        // `hasThumb` and load a non-null thumbnail, with the item's name as the failure message.
        val thumbs = ThumbLoader(app, "test") { repository.v13().thumb(it) }
        state.items.forEach { item ->
            assertTrue(item.hasThumb)
            assertNotNull(item.name, runBlocking { thumbs.load(item.id) })
        }
    }

    @Test
    fun aFreedPhotoIsMarkedAndKeepOnPhoneBringsItBack() = StubServer("alice:$PASSWORD").use { server ->
        backedUp(server, mapOf("a.jpg" to "2024-05-01"))
        val tool = KeepSpaceFree(app).tool()!!
        // A zero-day recent window lets the 2024 photo qualify regardless of its age; the cast
        // fails the test unless deletion asks for confirmation.
        val step = runBlocking { tool.delete(tool.candidates(SpaceSettings(keepRecentDays = 0))) } as DeleteStep.NeedsConfirmation
        // Fires the confirmation `IntentSender` directly, then waits until none of the pending
        // URIs exist before recording the deletion with `confirmed`.
        step.sender.sendIntent(app, 0, null, null, null)
        await { true.takeIf { step.remaining.none { tool.exists(it.media.uri) } } }
        runBlocking { tool.confirmed(step.remaining) }

        val model = PhotosViewModel(app)
        model.start()
        val item = await { model.state.value?.items?.singleOrNull() }
        // `FreedState` must be refreshed before `match` can see the freed photo.
        runBlocking { FreedState.refresh(app) }
        assertNotNull(FreedState.match(item))
        val result = runBlocking { FreedState.keepOnPhone(app, FreedState.freed.value!!.values.toList()) }
        // `Back(1, "DCIM/Camera")` records one photo returned to its folder, which the file check
        // below confirms on external storage.
        assertEquals(KeepResult.Back(1, "DCIM/Camera"), result)
        assertNull(FreedState.match(item))
        assertTrue(File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg").isFile)
    }

    @Test
    fun viewerOpensABackedUpPhotoAndSharesItThroughTheFileProvider() = StubServer("alice:$PASSWORD").use { server ->
        val repository = backedUp(server, mapOf("a.jpg" to "2024-05-01"))
        // Takes the single item from the repository's timeline call, wrapped as a viewer item.
        val item = ViewerItem.Backup(runBlocking { repository.v13().timeline(null, 10) }!!.items.single())
        forgetEarlierApplication()
        val host = Robolectric.buildActivity(ViewerHostActivity::class.java).setup().get()
        // Pages are set before the viewer fragment is committed, so the host already holds the
        // item the fragment is keyed by.
        host.pages.value = listOf(item)
        host.supportFragmentManager.beginTransaction().add(R.id.viewerContainer, ViewerFragment.of(item.key)).commitNow()
        val pager = host.findViewById<ViewPager2>(R.id.vwPager)
        // The first child of a `ViewPager2` is its `RecyclerView`; the wait ends only once the
        // page at position 0 reports its full image, whose bitmap is then 64 by 48.
        val page = await {
            ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0) as? ViewerAdapter.PageHolder)?.takeIf { it.hasFull }
        }
        assertEquals(64 to 48, page.image.bitmap!!.let { it.width to it.height })

        // Sharing starts a chooser. The inner `EXTRA_INTENT` carries an `EXTRA_STREAM` URI under
        // the `<package>.files` authority, and reading it must yield exactly the item's size in
        // bytes.
        host.findViewById<View>(R.id.vwActShare).performClick()
        val chooser = await { shadowOf(host).nextStartedActivity }
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.packageName}.files", stream.authority)
        assertEquals(item.item.size, app.contentResolver.openInputStream(stream)!!.use { it.readBytes() }.size.toLong())
    }

    @Test
    fun albumsTabShowsThePhoneAlbumAndCopiesItToTheDrive() = StubServer("alice:$PASSWORD").use { server ->
        phoneSignedIn(server)
        BackupPhone.photo("a.jpg", BackupPhone.jpeg(Color.RED))
        BackupPhone.photo("b.jpg", BackupPhone.jpeg(Color.BLUE))
        val store = PhoneMediaStore(app)
        assertTrue(store.canRead())
        // Both photos land in one album, so `single()` fails if the store splits them.
        val album = PhoneAlbums.albums(runBlocking { store.all() }).single()
        assertEquals("Camera" to 2, album.name to album.count)

        val model = AlbumViewModel(app)
        model.load(album.bucketId)
        val items = await { model.items.value }
        assertEquals(setOf("a.jpg", "b.jpg"), items.map { it.name }.toSet())
        // Copies the album's items into the drive. The wait ends when `ok` is set, and the copies
        // must then appear under `Pictures/Camera` in the user's drive on the server.
        model.copyToStrata(items, album.name)
        val copy = await { model.copy.value?.takeIf { it.ok != null } }
        assertEquals(true, copy.ok)
        val folder = File(server.dataDir, "users/alice/drive/Pictures/Camera")
        assertEquals(setOf("a.jpg", "b.jpg"), folder.list()!!.toSet())
    }

    @Test
    fun searchFindsThePhotoAndHidesTheSensitiveOneWhileLocked() = StubServer("alice:$PASSWORD").use { server ->
        File(server.dataDir, "photo-sensitive.json").writeText("""["DCIM/Camera/beach_party.jpg"]""")
        backedUp(server, mapOf("beach_sunset.jpg" to "2024-07-01", "beach_party.jpg" to "2024-07-02", "cat.jpg" to "2024-01-05"))
        val model = SearchViewModel(app)
        model.startIndexing()
        // Indexing must finish, with all three photos indexed, before searching.
        assertEquals(3, await { model.status.value?.takeIf { it.done } }.indexed)

        // "beach July" matches the two July beach photos and not the January cat photo.
        model.search("beach July")
        val answer = await { model.results.value }
        assertEquals(listOf("beach_party.jpg", "beach_sunset.jpg"), answer.items.map { it.name })
        val now = System.currentTimeMillis()
        // While locked (no unlock time) the sensitive photo is withheld and counted as one hidden;
        // unlocking at `now` shows both.
        val (shown, hidden) = SensitiveLock.visible(answer, SensitiveLock.enabled(app), null, now)
        assertEquals(listOf("beach_sunset.jpg") to 1, shown.map { it.name } to hidden)
        assertEquals(2, SensitiveLock.visible(answer, SensitiveLock.enabled(app), now, now).first.size)
    }
}

/** Stands in for the screens that host the viewer (the Photos, Album and Search tabs, pending with StrataActivity): its pages. */
class ViewerHostActivity : AppCompatActivity(), ViewerHost {
    /**
     * Backing store for `viewerItems`; tests set it directly to choose what the viewer shows.
     */
    val pages = MutableLiveData<List<ViewerItem>>()
    override val viewerItems: LiveData<List<ViewerItem>> get() = pages

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before `super.onCreate`, so views created afterwards use it.
        setTheme(R.style.Theme_Strata)
        super.onCreate(savedInstanceState)
        // The container carries the id the test's fragment transaction adds the viewer into.
        setContentView(FrameLayout(this).apply { id = R.id.viewerContainer })
    }

    override fun showDetails(item: ViewerItem) {}
    /**
     * Supplies no thumbnails, so the page test waits for `hasFull` rather than a preview.
     */
    override fun cachedThumb(item: ViewerItem): Bitmap? = null
    override suspend fun thumb(item: ViewerItem): Bitmap? = null
    override fun onViewerClosed(key: String?) {}
}
