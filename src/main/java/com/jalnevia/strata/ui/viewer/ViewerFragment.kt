/*
 * Shows a full-screen pager over the items a ViewerHost publishes, decoding photos and playing
 * videos through one shared ExoPlayer. Page selection in selected() drives everything else: it
 * sets the title, the action bar and menu entries, the keep-on-phone option, and starting or
 * stopping video. currentKey and resumeMs outlive the view and go into saved state, so a rebuilt
 * view reopens on the same item and resumes a video. The pager is positioned only once per view,
 * after the first non-empty list arrives. Closing runs only once per instance: it removes the
 * fragment and reports the last key to the host, and onDestroyView releases the player and
 * restores the system bars.
 */
package com.jalnevia.strata.ui.viewer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.jalnevia.strata.R
import com.jalnevia.strata.backup.FreedItem
import com.jalnevia.strata.ui.photos.FreedState
import com.jalnevia.strata.ui.subject.SubjectSheet
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A swipeable viewer over the host's items: photos zoom, videos play in place.
 *
 * Horizontal swipes page between items; a single tap toggles the chrome (top
 * bar, bottom actions, system bars). Back, the close button and a downward
 * swipe close the viewer.
 *
 * The item list and host-specific work ([ViewerHost.showDetails], thumbnails,
 * close) come from [ViewerHost]: the parent fragment if it is one, else the
 * activity.
 */
class ViewerFragment : Fragment(), ViewerAdapter.Host {

  /**
   * Rebuilt for each view in onViewCreated; decode, play, shareableUri and ensurePlayer all read
   * their files, URLs and HTTP client through it.
   */
  internal lateinit var files: PhotoFiles
  private lateinit var adapter: ViewerAdapter
  private lateinit var pager: ViewPager2
  private lateinit var toolbar: MaterialToolbar
  private lateinit var actions: View
  private lateinit var actEdit: View
  private lateinit var actCopy: View
  private lateinit var actKeep: View
  /**
   * True while the top bar, actions and system bars are meant to be shown; setChrome flips it, and
   * selected reads it to decide whether the action bar is visible.
   */
  private var chrome = true
  private var lightStatusBars = false
  /**
   * Set once the first non-empty list has moved the pager to the opening item, so later list
   * updates never jump the page.
   */
  private var positioned = false
  /**
   * Key of the item last shown; it survives view re-creation and saved state and picks the start
   * page.
   */
  private var currentKey: String? = null
  /**
   * Key last handled by selected(). It de-duplicates the explicit first call and onPageSelected,
   * and it is cleared for each new view.
   */
  private var selectedKey: String? = null
  private var player: ExoPlayer? = null
  /**
   * Key of the item whose media is loaded in the player; null when nothing is loaded or after a
   * playback error.
   */
  private var playingKey: String? = null
  /**
   * Video position in milliseconds, kept in onStop and saved state; play() uses it only when the
   * selected item is the remembered one.
   */
  private var resumeMs = 0L
  private var videoJob: Job? = null
  /**
   * Never reset, so each instance runs close() at most once even if back, the button and a swipe
   * all fire.
   */
  private var closing = false
  /**
   * Upper bound in pixels for decoded images, recomputed from the display in onViewCreated.
   */
  override var screenEdge = 4096

  /** The parent fragment if it is a [ViewerHost], else the activity. */
  private val host: ViewerHost
    get() = (parentFragment as? ViewerHost) ?: (requireActivity() as ViewerHost)

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View = inflater.inflate(R.layout.vw_fragment_viewer, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // The enter animation runs only on a fresh open, not when the view is restored.
    if (savedInstanceState == null) ViewerMotion.enter(view)

    // Saved state wins over the key kept from an earlier view, which wins over the opening
    // argument.
    currentKey = savedInstanceState?.getString(STATE_KEY) ?: currentKey ?: arguments?.getString(ARG_KEY)
    // With no saved state, the position kept from an earlier view of this instance stays.
    resumeMs = savedInstanceState?.getLong(STATE_POSITION) ?: resumeMs
    // A new view must be positioned again and report its first page.
    positioned = false
    selectedKey = null

    files = PhotoFiles(requireContext())
    val metrics = resources.displayMetrics
    // The longer screen side plus 25%, clamped: 2400 px gives 3000, while 3840 px gives 4800,
    // which is capped to 4096.
    screenEdge = (maxOf(metrics.widthPixels, metrics.heightPixels) * 1.25f)
      .toInt().coerceIn(1024, 4096)

    pager = view.findViewById(R.id.vwPager)
    toolbar = view.findViewById(R.id.vwToolbar)
    adapter = ViewerAdapter(viewLifecycleOwner.lifecycleScope, this)
    pager.adapter = adapter
    // Keeps one page on each side laid out, so holderFor can also find a neighbouring page.
    pager.offscreenPageLimit = 1
    pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
      override fun onPageSelected(position: Int) = selected(position)
    })

    toolbar.setNavigationOnClickListener { close() }
    toolbar.setOnMenuItemClickListener { item ->
      val current = adapter.itemAt(pager.currentItem) ?: return@setOnMenuItemClickListener false
      when (item.itemId) {
        R.id.vwMenuShare -> handOff(current, share = true)
        R.id.vwMenuOpenWith -> handOff(current, share = false)
        R.id.vwMenuInfo -> host.showDetails(current)
        R.id.vwMenuKeep -> keepOnPhone(current)
        else -> return@setOnMenuItemClickListener false
      }
      true
    }

    actions = view.findViewById(R.id.vwActions)
    actEdit = view.findViewById(R.id.vwActEdit)
    actCopy = view.findViewById(R.id.vwActCopy)
    actKeep = view.findViewById(R.id.vwActKeep)
    // Each action acts on the page shown at click time.
    actEdit.setOnClickListener(onCurrent { edit(it) })
    actCopy.setOnClickListener(onCurrent { copySubjectOfShown(it) })
    actKeep.setOnClickListener(onCurrent { keepOnPhone(it) })
    // Freed status can change while the viewer is open, so keep-on-phone visibility is recomputed
    // for the current page.
    FreedState.freed.observe(viewLifecycleOwner) {
      adapter.itemAt(pager.currentItem)?.let { syncKeep(it) }
    }
    view.findViewById<View>(R.id.vwActShare).setOnClickListener(onCurrent { handOff(it, share = true) })
    view.findViewById<View>(R.id.vwActInfo).setOnClickListener(onCurrent { host.showDetails(it) })

    // Each bar pads itself by the system bar inset on its own edge. The insets are returned
    // unchanged so both listeners receive them.
    ViewCompat.setOnApplyWindowInsetsListener(toolbar) { bar, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      bar.updatePadding(top = bars.top)
      insets
    }
    ViewCompat.setOnApplyWindowInsetsListener(actions) { bar, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      bar.updatePadding(bottom = bars.bottom)
      insets
    }

    // Asked once per process: the flag is static, so it survives fragment
    // re-creation.
    if (!subjectModelAsked) {
      subjectModelAsked = true
      val appContext = requireContext().applicationContext
      // The flag is set before launch. If this view is destroyed before the work finishes, the job
      // is cancelled with the view's scope and is not retried in this process.
      viewLifecycleOwner.lifecycleScope.launch { PrepareSubjectFinderLambda(appContext)(this) }
    }

    // Back closes the viewer.
    requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { close() }

    val window = requireActivity().window
    val bars = WindowCompat.getInsetsController(window, window.decorView)
    // Remember the status bar appearance to restore it when the view goes.
    lightStatusBars = bars.isAppearanceLightStatusBars
    // A non-light appearance, meaning light status bar icons, is used while the viewer is shown.
    bars.isAppearanceLightStatusBars = false

    host.viewerItems.observe(viewLifecycleOwner) { items ->
      adapter.submitList(items) {
        // An empty list leaves the pager unpositioned, so the next non-empty list still positions
        // it.
        if (positioned || items.isEmpty()) return@submitList
        positioned = true
        val start = ViewerItems.indexOf(items, currentKey)
        pager.setCurrentItem(start, false)
        // Called directly because setCurrentItem to the position already shown may not fire
        // onPageSelected; selectedKey stops a double run if it does fire.
        selected(start)
      }
    }
  }

  /**
   * Looks up the page at click time, not at bind time; the click does nothing if no item is there.
   */
  private fun onCurrent(action: (ViewerItem) -> Unit): View.OnClickListener = View.OnClickListener {
    adapter.itemAt(pager.currentItem)?.let(action)
  }

  override fun onStop() {
    player?.let {
      // The position is taken before pausing, so returning to this item resumes where it stopped.
      resumeMs = it.currentPosition
      it.pause()
    }
    super.onStop()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString(STATE_KEY, currentKey)
    // The live player position is preferred; without a player, the position kept in onStop is
    // saved.
    outState.putLong(STATE_POSITION, player?.currentPosition ?: resumeMs)
  }

  override fun onDestroyView() {
    // The pending load is cancelled before the player is released. Nulling the player and key
    // makes the next view build a fresh player through ensurePlayer.
    videoJob?.cancel()
    player?.release()
    player = null
    playingKey = null
    // Restore the system bars for the screens behind.
    val window = requireActivity().window
    val bars = WindowCompat.getInsetsController(window, window.decorView)
    bars.show(WindowInsetsCompat.Type.systemBars())
    bars.isAppearanceLightStatusBars = lightStatusBars
    super.onDestroyView()
  }

  /**
   * returning is computed before currentKey changes. It is true only when the remembered item is
   * selected again with selectedKey cleared, as on a new view. For example, after a rotation
   * during a video at 42 s, the first selected() call resumes at 42000 ms rather than 0.
   */
  private fun selected(position: Int) {
    val item = adapter.itemAt(position) ?: return
    if (item.key == selectedKey) return
    val returning = item.key == currentKey
    selectedKey = item.key
    currentKey = item.key
    // Items without a capture time are titled by name.
    toolbar.title = item.takenAtMs
      ?.let { DateUtils.formatDateTime(requireContext(), it, DATE_FLAGS) } ?: item.name
    // The name moves to the subtitle only when the capture time took the title.
    toolbar.subtitle = item.takenAtMs?.let { item.name }
    // The action bar is for photos only.
    val photo = item.kind == PageKind.IMAGE
    // Stops any half-finished setChrome fade and resets alpha and offset, so the bar is not left
    // partly hidden on the new page.
    actions.animate().cancel()
    actions.alpha = 1f
    actions.translationY = 0f
    // INVISIBLE rather than GONE, matching how setChrome hides the bars.
    actions.visibility = if (photo && chrome) View.VISIBLE else View.INVISIBLE
    syncKeep(item)
    // Photos carry Share and Info in the action bar; other pages get them in the menu.
    toolbar.menu.findItem(R.id.vwMenuShare)?.isVisible = !photo
    toolbar.menu.findItem(R.id.vwMenuInfo)?.isVisible = !photo

    // Leaving a playing video stops it.
    if (playingKey != null && playingKey != item.key) stopVideo()
    if (item.kind == PageKind.VIDEO && playingKey != item.key) {
      play(item, if (returning) resumeMs else 0L)
    }
    // Reports the position together with the current item count to the host on every new
    // selection.
    host.viewerReached(position, adapter.itemCount)
  }

  override fun cachedThumb(item: ViewerItem): Bitmap? = host.cachedThumb(item)

  override suspend fun thumb(item: ViewerItem): Bitmap? = host.thumb(item)

  /**
   * Each kind resolves to its own source. Only the decode itself runs on the IO dispatcher, capped
   * at edge pixels.
   */
  override suspend fun decode(item: ViewerItem, edge: Int): Bitmap? = when (item) {
    is ViewerItem.Backup -> {
      val file = files.file(item.item, getString(R.string.v14_photos_not_found))
      withContext(Dispatchers.IO) { DecodeFileLambda(file, edge)(this) }
    }
    is ViewerItem.Phone -> {
      val appContext = requireContext().applicationContext
      withContext(Dispatchers.IO) { DecodeUriLambda(appContext, item, edge)(this) }
    }
    is ViewerItem.Drive -> {
      val file = files.driveFile(item)
      withContext(Dispatchers.IO) { DecodeFileLambda(file, edge)(this) }
    }
  }

  /**
   * x and y are the press point; copySubjectOfShown passes -1 for both.
   */
  override fun onLongPress(item: ViewerItem, photo: Bitmap, x: Float, y: Float) {
    // Show at most one sheet, and never after state is saved.
    if (childFragmentManager.isStateSaved ||
      childFragmentManager.findFragmentByTag("copy_subject") != null) return
    SubjectSheet.of(photo, x, y, item.name).show(childFragmentManager, "copy_subject")
  }

  /**
   * Only backup items can be freed, so phone and drive items always give null.
   */
  private fun freedOf(item: ViewerItem): FreedItem? =
    (item as? ViewerItem.Backup)?.item?.let(FreedState::match)

  /** Keep-on-phone is offered only for items known to be freed. */
  private fun syncKeep(item: ViewerItem) {
    val freed = freedOf(item)
    actKeep.isVisible = freed != null
    // For photos, keep-on-phone is offered by the action-bar button; for videos, where the action
    // bar is hidden, it is offered in the menu.
    toolbar.menu.findItem(R.id.vwMenuKeep)?.isVisible = freed != null && item.kind == PageKind.VIDEO
  }

  private fun keepOnPhone(item: ViewerItem) {
    val freed = freedOf(item) ?: return
    val view = getView() ?: return
    val appContext = requireContext().applicationContext
    // The work runs in FreedState.scope rather than the view's scope, so it is not cancelled when
    // the viewer closes.
    Snackbar.make(view, R.string.fr_bringing, Snackbar.LENGTH_INDEFINITE).show()
    FreedState.scope.launch { KeepOnPhoneLambda(appContext, freed, this@ViewerFragment)(this) }
  }

  private fun copySubjectOfShown(item: ViewerItem) {
    // Only a page currently attached to the pager can supply a bitmap; otherwise the user is asked
    // to wait.
    val holder = holderFor(item.key)
    val photo = holder?.image?.bitmap
    // Until the full image has loaded, the shown bitmap is only the thumbnail.
    if (holder != null && photo != null && holder.hasFull) {
      // No press point: the sheet is opened from the button.
      onLongPress(item, photo, -1f, -1f)
      return
    }
    view?.let { Snackbar.make(it, R.string.vw_wait_for_photo, Snackbar.LENGTH_SHORT).show() }
  }

  override fun onPlay(item: ViewerItem) {
    // If this item's media is already loaded, playback resumes; otherwise it loads from the start.
    if (playingKey == item.key) player?.play() else play(item, 0L)
  }

  /**
   * A page only gets the player while that page's item is the loaded one.
   */
  override fun playerFor(key: String): Player? =
    if (player === null || playingKey != key) null else player

  /**
   * Cancels any earlier load, so only the latest request attaches. The holder is looked up again
   * after the suspending source lookup because the page may have been recycled meanwhile.
   * Cancellation is rethrown so it never shows as a page error.
   */
  private fun play(item: ViewerItem, startMs: Long) {
    videoJob?.cancel()
    videoJob = viewLifecycleOwner.lifecycleScope.launch {
      val missing = getString(R.string.v14_photos_not_found)
      val holder = holderFor(item.key)
      holder?.loading?.isVisible = true
      try {
        val uri = when (item) {
          is ViewerItem.Backup -> {
            val source = files.source(item.item, missing)
            // A missing base URL becomes an IOException with the not-found text, which the catch
            // below shows on the page.
            ViewerMath.backupFileUrl(files.baseUrl() ?: throw IOException(missing), source).toString()
          }
          is ViewerItem.Phone -> item.media.uri
          is ViewerItem.Drive -> Uri.fromFile(files.driveFile(item)).toString()
        }
        val ready = ensurePlayer()
        ready.setMediaItem(MediaItem.fromUri(uri), startMs)
        ready.prepare()
        ready.playWhenReady = true
        // The key is set only after the media item is set and prepare has returned.
        playingKey = item.key
        holderFor(item.key)?.let {
          it.loading.isVisible = false
          it.attach(ready)
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // Show the failure on the page.
        holderFor(item.key)?.showError(e.message ?: getString(R.string.vw_video_failed))
      }
    }
  }

  /**
   * Clears playingKey before stopping, so a late player error is not reported against the stopped
   * item; the old page's holder is detached if still attached.
   */
  private fun stopVideo() {
    videoJob?.cancel()
    val key = playingKey
    playingKey = null
    player?.apply { stop(); clearMediaItems() }
    if (key != null) holderFor(key)?.detach()
  }

  /** One player, shared by whichever page plays. */
  private fun ensurePlayer(): ExoPlayer {
    // Built lazily on first play and reused by every page until onDestroyView releases it.
    player?.let { return it }
    val context = requireContext()
    // Network reads go through the app's HTTP client when one is available.
    val http = runCatching { OkHttpDataSource.Factory(files.httpClient()) }.getOrNull()
    val source = if (http != null) DefaultDataSource.Factory(context, http)
      else DefaultDataSource.Factory(context)
    return ExoPlayer.Builder(context)
      .setMediaSourceFactory(DefaultMediaSourceFactory(source))
      .build()
      .also { built ->
        built.addListener(object : Player.Listener {
          override fun onPlayerError(error: PlaybackException) {
            // Drop the failed key so a tap can retry.
            val key = playingKey ?: return
            holderFor(key)?.apply {
              detach()
              showError(getString(R.string.vw_video_failed) + "\n" + getString(R.string.vw_tap_to_retry))
            }
            playingKey = null
          }
        })
        player = built
      }
  }

  /**
   * ViewPager2 keeps its pages in a RecyclerView as its first child. Only attached pages are
   * searched, so a page scrolled out of the layout gives null.
   */
  private fun holderFor(key: String): ViewerAdapter.PageHolder? {
    val recycler = pager.getChildAt(0) as? RecyclerView ?: return null
    for (i in 0 until recycler.childCount) {
      val holder = recycler.getChildViewHolder(recycler.getChildAt(i)) as? ViewerAdapter.PageHolder
      if (holder?.item?.key == key) return holder
    }
    return null
  }

  override fun text(res: Int): String = getString(res)

  override fun onTap() = setChrome(!chrome)

  override fun onSwipeDown() = close(swipe = true)

  private fun setChrome(show: Boolean) {
    chrome = show
    val onVideo = adapter.itemAt(pager.currentItem)?.kind == PageKind.VIDEO
    for (bar in listOf(toolbar, actions)) {
      // The action bar stays hidden on video pages even when the chrome is shown.
      val shown = show && (bar !== actions || !onVideo)
      bar.animate().cancel()
      // Show before fading in; hide only once faded out.
      if (shown) bar.isVisible = true
      // Hidden bars slide outward by 35% of their height: with a 120 px action bar it moves down
      // 42 px, while the toolbar moves up.
      val dy = if (shown) 0f else bar.height * 0.35f * if (bar === actions) 1f else -1f
      val alpha = if (shown) 1f else 0f
      bar.animate()
        .alpha(alpha)
        .translationY(if (shown) 0f else dy)
        .setDuration(170L)
        .setInterpolator(ViewerMotion.EASE)
        .withEndAction { if (!shown) bar.visibility = View.INVISIBLE }
        .start()
    }
    val window = requireActivity().window
    val bars = WindowCompat.getInsetsController(window, window.decorView)
    // While hidden, the system bars can be swiped in briefly without changing the chrome state.
    bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    if (show) bars.show(WindowInsetsCompat.Type.systemBars())
    else bars.hide(WindowInsetsCompat.Type.systemBars())
  }

  /**
   * Ties each video page's controller visibility to the viewer chrome.
   */
  override fun bindControls(view: PlayerView) {
    view.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
      // The player's controls and the chrome show and hide together.
      setChrome(visibility == View.VISIBLE)
    })
  }

  /** The viewer reports the last item it showed and closes; the host decides
   *  what that means. */
  private fun close(swipe: Boolean = false) {
    if (closing) return
    closing = true
    val key = currentKey
    val owner = host
    // Removes the fragment only if it is still added, allowing state loss so closing works after
    // state is saved, then reports the key captured at close time.
    val done = {
      if (isAdded) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
      owner.onViewerClosed(key)
    }
    val view = getView()
    // The exit animation runs only for an attached view; otherwise closing happens at once.
    if (view != null && view.isAttachedToWindow) ViewerMotion.exit(view, swipe, done) else done()
  }

  /** A uri another app can read for the item; backup photos are fetched to a
   *  local file first. */
  private suspend fun shareableUri(item: ViewerItem): Uri = when (item) {
    is ViewerItem.Backup -> {
      val file = files.file(item.item, getString(R.string.v14_photos_not_found))
      // The authority, package name plus ".files", must match a FileProvider declared for the app,
      // or getUriForFile throws.
      FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".files", file)
    }
    is ViewerItem.Phone -> Uri.parse(item.media.uri)
    is ViewerItem.Drive -> FileProvider.getUriForFile(requireContext(),
      requireContext().packageName + ".files", files.driveFile(item))
  }

  /** Opens the item in another app or shares it; backup items show a note
   *  while they are fetched. */
  private fun handOff(item: ViewerItem, share: Boolean) {
    val view = getView() ?: return
    val note = Snackbar.make(view, getString(R.string.v14_photos_opening, item.name), Snackbar.LENGTH_INDEFINITE)
    // The note is shown only for backup items but is dismissed on every path, which is harmless
    // for the others.
    if (item is ViewerItem.Backup) note.show()
    viewLifecycleOwner.lifecycleScope.launch {
      val uri = try {
        shareableUri(item)
      } catch (e: CancellationException) {
        note.dismiss()
        throw e
      } catch (e: Exception) {
        note.dismiss()
        Snackbar.make(view, e.message ?: getString(R.string.v14_photos_not_found), Snackbar.LENGTH_LONG).show()
        return@launch
      }
      note.dismiss()
      // Without a known MIME type, a wildcard is used based on whether the item is a video.
      val type = item.mime ?: if (item.isVideo) "video/*" else "image/*"
      val intent = if (share) {
        // The read grant is added to the SEND intent so the chosen app can open the content uri.
        Intent.createChooser(
          Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
          getString(R.string.vw_menu_share))
      } else {
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      try {
        startActivity(intent)
      } catch (e: ActivityNotFoundException) {
        Snackbar.make(view, getString(R.string.v14_photos_no_viewer), Snackbar.LENGTH_LONG).show()
      }
    }
  }

  /** Edits the item in a coroutine bound to the view's lifecycle. */
  private fun edit(item: ViewerItem) {
    val view = getView() ?: return
    // Runs in the view's lifecycle scope, so it is cancelled when the view is destroyed.
    viewLifecycleOwner.lifecycleScope.launch { EditLambda(item, this@ViewerFragment, view)(this) }
  }

  companion object {
    /**
     * The tag under which hosts can add and look up the viewer.
     */
    const val TAG = "viewer"

    private const val ARG_KEY = "key"
    private const val STATE_KEY = "viewer_key"
    private const val STATE_POSITION = "viewer_position_ms"
    private const val DATE_FLAGS = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or
      DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH
    /**
     * Process-wide flag for the one-time subject-finder preparation in onViewCreated.
     */
    private var subjectModelAsked = false

    /**
     * The key becomes the opening item, used only when neither saved state nor an earlier view
     * gives one.
     */
    fun of(key: String): ViewerFragment = ViewerFragment().apply {
      arguments = Bundle().apply { putString(ARG_KEY, key) }
    }
  }
}
