package com.zenberex.app.presentation.location

import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.texts.IncomingText

/**
 * Location tab state: the calls (with their fixes) and the incoming texts in [range], the
 * feature switches and permissions, and what the user selected. [selected], [focusedText] and
 * [selectingTexts] are derived from the ids the ViewModel keeps.
 */
data class LocationUiState(
    val mode: MapMode = MapMode.Calls,
    val range: LocationRange = LocationRange.All,
    val items: List<CallLocation> = emptyList(),
    val selectedUri: String? = null,
    val trackingOn: Boolean = false,
    val hasPermission: Boolean = false,
    val hasBackground: Boolean = false,
    val smsPermission: Boolean = false,
    val textLogOn: Boolean = false,
    val textLocationOn: Boolean = false,
    val texts: List<IncomingText> = emptyList(),
    val textQuery: String = "",
    val textContact: String? = null,
    val contacts: List<String> = emptyList(),
    val selectedTextIds: Set<String> = emptySet(),
    val focusedTextId: String? = null,
    val lockOnSound: Boolean = true,
) {
    /** The selected call, while it is in [items]. */
    val selected: CallLocation? get() = items.firstOrNull { it.recordingUri == selectedUri }

    /** The focused text, while it is in [texts]. */
    val focusedText: IncomingText? get() = texts.firstOrNull { it.id == focusedTextId }

    val selectingTexts: Boolean get() = selectedTextIds.isNotEmpty()
}

/** How far back the calls and texts go: since midnight, the last 7 days, or everything. */
enum class LocationRange(val label: String) {
    Today("Today"),
    Week("7 days"),
    All("All"),
}

/**
 * One marker on the texts map: [pointId] is the text id handed back on a tap; [label] and
 * [badge] are drawn with the pin, [title] / [subtitle] / [detail] describe it.
 */
data class MapPin(
    val key: String,
    val pointId: String,
    val lat: Double,
    val lng: Double,
    val accuracyMeters: Float?,
    val duringCall: Boolean,
    val label: String?,
    val badge: String?,
    val title: String,
    val subtitle: String?,
    val detail: String,
)
