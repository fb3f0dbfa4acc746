/*
 * Maps each FileKind to a drawable and a color resource, applies both to an ImageView, and builds
 * the subtitle text for a row. Both mappings group kinds the same way, so text and markdown share
 * an icon and color, as do audio and video.
 */
package com.jalnevia.strata

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.jalnevia.strata.data.FileItem
import com.jalnevia.strata.util.FileKind
import com.jalnevia.strata.util.Format

/** File-type icons tinted by [FileKind]. */
object FileIcons {

    @DrawableRes
    fun drawable(kind: FileKind): Int = when (kind) {
        FileKind.FOLDER -> R.drawable.ic_folder
        FileKind.IMAGE -> R.drawable.ic_file_image
        FileKind.TEXT, FileKind.MARKDOWN -> R.drawable.ic_file_text
        FileKind.PDF -> R.drawable.ic_file_pdf
        FileKind.ARCHIVE -> R.drawable.ic_file_archive
        FileKind.AUDIO, FileKind.VIDEO -> R.drawable.ic_file_media
        FileKind.OTHER -> R.drawable.ic_file
    }

    @ColorRes
    fun tint(kind: FileKind): Int = when (kind) {
        FileKind.FOLDER -> R.color.icon_folder
        FileKind.IMAGE -> R.color.icon_image
        FileKind.TEXT, FileKind.MARKDOWN -> R.color.icon_text
        FileKind.PDF -> R.color.icon_pdf
        FileKind.ARCHIVE -> R.color.icon_archive
        FileKind.AUDIO, FileKind.VIDEO -> R.color.icon_media
        FileKind.OTHER -> R.color.icon_file
    }

    fun apply(view: ImageView, kind: FileKind) {
        view.setImageResource(drawable(kind))
        // Using ImageViewCompat lets the tint apply on older platform versions. The color is
        // resolved against the view's context, so themed values take effect. valueOf gives one
        // color for every state.
        ImageViewCompat.setImageTintList(
            view,
            ColorStateList.valueOf(ContextCompat.getColor(view.context, tint(kind)))
        )
    }

    fun subtitle(item: FileItem): String {
        // updated is in epoch seconds and is converted to milliseconds before relative formatting.
        val rel = Format.relative(Format.epochSecondsToMillis(item.updated))
        val parts = if (item.is_dir) listOf("Folder", rel) else listOf(Format.size(item.size), rel)
        // Empty parts are dropped before joining, so if rel is empty a folder shows just "Folder".
        return parts.filter { it.isNotEmpty() }.joinToString(" · ")
    }
}
