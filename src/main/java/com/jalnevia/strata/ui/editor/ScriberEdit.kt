package com.jalnevia.strata.ui.editor

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The model-facing vocabulary of an edit stack — the pure mapping the editor's AI sheet rests on.
 *
 * The user describes a look in words; the model answers in *these* values, and the app applies
 * them. There are no pixels and no device types in this file — a value arrives, a value leaves.
 */
object ScriberEdit {
    /** The most text the user may send in one ask. */
    const val MAX_REQUEST_CHARS = 300

    /**
     * Must hold every Aspect, since current() looks names up with getValue and would throw on a
     * missing one; apply() matches the answer against these same strings.
     */
    private val ASPECT_NAMES: Map<Aspect, String> = mapOf(
        Aspect.FREE to "free",
        Aspect.ORIGINAL to "original",
        Aspect.SQUARE to "square",
        Aspect.R4_3 to "4:3",
        Aspect.R3_4 to "3:4",
        Aspect.R16_9 to "16:9",
        Aspect.R9_16 to "9:16",
    )

    /** The adjustment sliders, in the order the model is shown them. */
    private val ADJUST_NAMES: List<String> =
        listOf("brightness", "contrast", "saturation", "warmth", "tint", "highlights", "shadows", "vignette", "sharpness")
    /**
     * Any name not matched falls through to sharpness, so ADJUST_NAMES must list only these nine.
     */
    private fun read(a: Adjustments, name: String): Int = when (name) {
        "warmth" -> a.warmth
        "contrast" -> a.contrast
        "saturation" -> a.saturation
        "tint" -> a.tint
        "highlights" -> a.highlights
        "brightness" -> a.brightness
        "vignette" -> a.vignette
        "shadows" -> a.shadows
        else -> a.sharpness
    }

    /** What the model is shown as "the current edit" — every value it may change, and no more. */
    fun current(state: EditState): JsonObject = JsonObject().apply {
        add(
            "adjust",
            JsonObject().apply { for (name in ADJUST_NAMES) addProperty(name, read(state.adjust, name)) },
        )
        addProperty("filter", state.filter.name.lowercase())
        addProperty("quarter_turns", state.quarterTurns)
        addProperty("flipped", state.flipped)
        addProperty("straighten", state.straighten)
        addProperty("aspect", ASPECT_NAMES.getValue(state.aspect))
    }

    /** The text of one ask, as it is sent: whitespace collapsed, then cut to [MAX_REQUEST_CHARS]. */
    fun request(text: String, state: EditState): JsonObject = JsonObject().apply {
        // Splitting text that starts with whitespace yields an empty first piece, which the filter
        // drops. The cut comes after collapsing, so runs of spaces never use up the limit: "  warm
        // it up " becomes "warm it up".
        addProperty("request", text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ").take(MAX_REQUEST_CHARS))
        add("current", current(state))
    }

    private fun int(obj: JsonObject, name: String): Int? {
        // Only JSON numbers count; a numeric string such as "20" is treated as absent.
        val value = obj[name]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber } ?: return null
        // Fractional answers round to the nearest whole value, so 12.6 becomes 13.
        return Math.round(value.asDouble).toInt()
    }

    private fun obj(element: JsonElement?): JsonObject? =
        element?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Decode the model's answer onto [state]; null when it carries no edit at all.
     *
     * Omitted or malformed fields keep their current value.
     */
    fun apply(state: EditState, answer: JsonObject, width: Int, height: Int): EditState? {
        // A missing or non-object "edit" means no edit at all, which differs from an edit that
        // changes nothing.
        val edit = obj(answer["edit"]) ?: return null
        // A missing adjust block becomes empty, so every slider keeps its current value.
        val a = obj(edit["adjust"]) ?: JsonObject()
        val s = state.adjust
        // Out-of-range values are clamped, not dropped: 140 becomes 100.
        fun slider(name: String, was: Int) = int(a, name)?.coerceIn(-100, 100) ?: was
        val adjust = Adjustments(
            brightness = slider("brightness", s.brightness),
            contrast = slider("contrast", s.contrast),
            saturation = slider("saturation", s.saturation),
            warmth = slider("warmth", s.warmth),
            tint = slider("tint", s.tint),
            highlights = slider("highlights", s.highlights),
            shadows = slider("shadows", s.shadows),
            vignette = slider("vignette", s.vignette),
            sharpness = slider("sharpness", s.sharpness),
        )
        val filterName = edit["filter"]?.takeIf { it.isJsonPrimitive }?.asString?.lowercase()
        // Names match case-insensitively; an unknown name keeps the current filter.
        val filter = Filter.entries.firstOrNull { it.name.lowercase() == filterName } ?: state.filter
        // Clamped, not wrapped: 5 becomes 3 and -1 becomes 0.
        val quarterTurns = int(edit, "quarter_turns")?.coerceIn(0, 3) ?: state.quarterTurns
        val flipped = edit["flipped"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: state.flipped
        val straighten = edit["straighten"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat?.coerceIn(-45f, 45f)
            ?: state.straighten
        val aspectName = edit["aspect"]?.takeIf { it.isJsonPrimitive }?.asString?.lowercase()
        // Lowercasing lets "Square" match; ratio names like "16:9" must match exactly.
        val aspect = ASPECT_NAMES.entries.firstOrNull { it.value == aspectName }?.key ?: state.aspect
        var next = state.copy(
            adjust = adjust,
            filter = filter,
            straighten = straighten,
        )
        // Geometry is set whole: a rotated size wants a fresh crop, an aspect wants the crop refit
        // to it.
        if (quarterTurns != state.quarterTurns || aspect != state.aspect) {
            // The crop is rebuilt from the source size turned by the new quarter turns, even when
            // only the aspect changed.
            val (w, h) = EditGeometry.rotatedSize(width, height, quarterTurns)
            next = next.copy(quarterTurns = quarterTurns, crop = EditGeometry.centredCrop(w, h, aspect), aspect = aspect)
        }
        // Flipping runs after the geometry step and only when the wanted value differs, so
        // flippedOver acts on the final crop.
        if (flipped != next.flipped) next = next.flippedOver()
        return next
    }

    /** The model's one-line account of what it did, trimmed; null when there is no readable one. */
    fun summary(answer: JsonObject): String? =
        answer["summary"]?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Whether the model says it changed anything at all.
     *
     * Absent or malformed means changed.
     */
    fun changed(answer: JsonObject): Boolean =
        answer["changed"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: true
}
