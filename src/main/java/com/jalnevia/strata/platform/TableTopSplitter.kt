/*
 * When the posture reports a tabletop fold with known edges, the code builds or reuses a tagged
 * bar of outlined buttons. The bar is pinned to the bottom of the root and fills the area below
 * the fold. The content view gets bottom padding so its visible part ends at the fold top. The
 * buttons mirror the toolbar's visible menu items and fire them through the menu. The work is
 * posted to the root so that sizes and window positions are read after layout; in any other
 * posture the bar is removed and the padding is reset.
 */
package com.jalnevia.strata.platform

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/**
 * Full-width controls below a horizontal fold for tabletop posture; the content view
 * gets bottom padding so it stays above the fold.
 */
object TableTopSplitter {
    /**
     * Later passes use this tag to find the same panel, so they reuse or remove it rather than
     * stacking another one.
     */
    private const val PANEL_TAG = "strata-tabletop-controls"

    fun apply(
        root: ViewGroup,
        content: View,
        toolbar: MaterialToolbar,
        posture: Posture,
    ) {
        root.post { layout(root, content, toolbar, posture) }
    }

    private fun layout(
        root: ViewGroup,
        content: View,
        toolbar: MaterialToolbar,
        posture: Posture,
    ) {
        val existing = root.findViewWithTag<View>(PANEL_TAG)
        val foldTop = posture.foldTopPx
        val foldBottom = posture.foldBottomPx
        // A root height of 0 means the root has not been laid out yet, so nothing can be measured.
        // This branch also sets all of the content's padding to zero.
        if (!posture.tableTop || foldTop == null || foldBottom == null || root.height == 0) {
            existing?.let(root::removeView)
            content.setPadding(0, 0, 0, 0)
            return
        }
        val rootLocation = IntArray(2)
        root.getLocationInWindow(rootLocation)
        // The fold edges arrive in window coordinates. Subtracting the root's window top makes
        // them root-local, and the clamp keeps the bottom edge between the top edge and the root
        // height. Example: a root at window y 100 with height 2000 and a fold at 1200–1240 gives
        // local edges 1100–1140, so the panel is 860 px tall.
        val localFoldTop = (foldTop - rootLocation[1]).coerceIn(0, root.height)
        val localFoldBottom = (foldBottom - rootLocation[1]).coerceIn(localFoldTop, root.height)
        val contentLocation = IntArray(2)
        content.getLocationInWindow(contentLocation)
        val visibleBottom = contentLocation[1] + content.height
        // Padding is worked out in window coordinates. Content spanning y 100 to 1900 with a fold
        // top at 1200 gets 700 px of bottom padding, while content that ends above the fold gets
        // none.
        content.setPadding(0, 0, 0, (visibleBottom - foldTop).coerceAtLeast(0))
        val panel = existing as? LinearLayout ?: LinearLayout(root.context).apply {
            tag = PANEL_TAG
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(
                MaterialColors.getColor(root, R.attr.colorSurfaceContainer),
            )
            root.addView(this)
        }
        panel.layoutParams = when (root) {
            is CoordinatorLayout -> CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                root.height - localFoldBottom,
            ).apply {
                gravity = android.view.Gravity.BOTTOM
            }
            is FrameLayout -> FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                root.height - localFoldBottom,
                android.view.Gravity.BOTTOM,
            )
            else -> ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                root.height - localFoldBottom,
            )
        }
        // The buttons are rebuilt on every pass, so the bar always follows the menu's current
        // visibility.
        panel.removeAllViews()
        val menu = toolbar.menu
        for (index in 0 until menu.size()) {
            val menuItem = menu.getItem(index)
            if (!menuItem.isVisible) continue
            panel.addView(
                MaterialButton(
                    root.context,
                    null,
                    R.attr.materialButtonOutlinedStyle,
                ).apply {
                    text = menuItem.title
                    icon = menuItem.icon
                    setOnClickListener { menu.performIdentifierAction(menuItem.itemId, 0) }
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        marginStart = root.resources.getDimensionPixelSize(com.jalnevia.strata.R.dimen.platform_tabletop_gap)
                        marginEnd = root.resources.getDimensionPixelSize(com.jalnevia.strata.R.dimen.platform_tabletop_gap)
                    }
                },
            )
        }
        panel.visibility = if (panel.childCount > 0) View.VISIBLE else View.GONE
    }
}
