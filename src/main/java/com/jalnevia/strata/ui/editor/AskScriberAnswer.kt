package com.jalnevia.strata.ui.editor

import android.app.Application
import android.content.Context
import com.google.gson.JsonObject
import com.jalnevia.strata.data.StrataRepository

/** What Strata might do to the photo, as a plan of edits. */
internal suspend fun EditorViewModel.askScriberAnswer(text: String, asked: EditState): JsonObject {
    // Built from the application context so no activity is held; a new repository per call.
    val facade = StrataRepository(getApplication<Application>() as Context)
    val request = ScriberEdit.request(text, asked)
    return facade.v13().photoEditPlan(request)
}
