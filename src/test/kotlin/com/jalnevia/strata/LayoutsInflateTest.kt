/*
 * Inflates every layout and menu that R declares, under the app theme, and reports every problem
 * in one assertion. Reflection over R's nested classes finds the resources, so a new layout or
 * menu is covered without editing the test.
 */
package com.jalnevia.strata

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import androidx.appcompat.widget.PopupMenu
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutsInflateTest {

    /** Layouts that name one of the app's own views whose class does not compile yet, with that class. */
    private val waitingForViewClasses = mapOf<String, String>()

    /** Every layout and menu of R inflates with the app's theme; the widget also as RemoteViews. */
    @Test
    fun everyLayoutAndMenuInflates() {
        val app = RuntimeEnvironment.getApplication()
        val themed = ContextThemeWrapper(app, R.style.Theme_Strata)
        val parent = FrameLayout(themed)
        val failed = mutableListOf<String>()
        // A layout mapped to a view class is skipped while that class cannot be loaded. Once
        // Class.forName succeeds, the map entry itself is reported, so the map holds only layouts
        // that still wait for their class.
        for (field in R.layout::class.java.declaredFields) {
            val waitsFor = waitingForViewClasses[field.name]
            if (waitsFor != null) {
                if (runCatching { Class.forName(waitsFor) }.isSuccess) {
                    failed += "${field.name}: $waitsFor compiles now, take it off waitingForViewClasses"
                }
                continue
            }
            // The layout is inflated against parent with attachToRoot false, so its layout params
            // resolve without the view being added.
            runCatching { LayoutInflater.from(themed).inflate(field.getInt(null), parent, false) }
                .onFailure { failed += "layout ${field.name}: $it" }
        }
        for (field in R.menu::class.java.declaredFields) {
            val popup = PopupMenu(themed, View(themed))
            runCatching { popup.inflate(field.getInt(null)) }.onFailure { failed += "menu ${field.name}: $it" }
            // A menu that inflates without error but adds no items also counts as a failure.
            if (popup.menu.size() == 0) failed += "menu ${field.name} is empty"
        }
        // The widget layout must also pass through RemoteViews, which accepts fewer view types
        // than plain inflation.
        runCatching { RemoteViews(app.packageName, R.layout.widget_backup).apply(app, parent) }
            .onFailure { failed += "widget_backup as RemoteViews: $it" }
        assertTrue(failed.joinToString("\n"), failed.isEmpty())
    }
}
