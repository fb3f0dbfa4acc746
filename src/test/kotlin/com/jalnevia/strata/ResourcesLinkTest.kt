/*
 * Checks that the committed R class agrees with the resources Robolectric actually links. Also
 * checks that the app theme can build a Material view and inflate the main layout.
 */
package com.jalnevia.strata

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesLinkTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Every id the committed R.java names belongs, in the linked resources, to that type and name. */
    @Test
    fun committedIdsMatchLinkedResources() {
        val res = context.resources
        val wrong = R::class.java.declaredClasses.flatMap { type ->
            type.declaredFields.mapNotNull { field ->
                val id = field.getInt(null)
                // Resource entry names may hold dots where R fields hold underscores, so dots are
                // mapped before comparing. An id the resources do not know leaves name null, which
                // never matches.
                val name = runCatching { res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_') }
                    .getOrNull()
                if (name != "${type.simpleName}/${field.name}") "${type.simpleName}.${field.name}" else null
            }
        }
        assertTrue("ids that differ: $wrong", wrong.isEmpty())
    }

    @Test
    fun inflatesThemedMaterialView() {
        // MaterialButton needs a Material-based theme, so building it checks that Theme_Strata
        // supplies one.
        val themed = ContextThemeWrapper(context, R.style.Theme_Strata)
        val button = MaterialButton(themed)
        button.setText(R.string.app_name)
        assertEquals(context.getString(R.string.app_name), button.text.toString())
        assertTrue(LayoutInflater.from(themed).inflate(R.layout.activity_main, null) != null)
    }
}
