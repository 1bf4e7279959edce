/*
 * Compose UI and helpers for the incoming-texts sheet: map pins for the scoped text, the
 * filterable list, a single text's detail view, and CSV/JSON export. Data comes in through
 * LocationUiState, and user intent goes out through TextsActions callbacks plus the separate
 * onRange and onOpenMaps lambdas. The composables keep only short-lived UI state of their own: the
 * delete-confirmation flag and the contact menu's open flag. Every location shown is the device's
 * own fix when the text arrived. shareTexts turns a list of texts into two cache files and hands
 * them to a system chooser.
 */
package com.zenberex.app.presentation.texts

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.LocationLabel
import com.zenberex.app.domain.location.LocationLabels
import com.zenberex.app.domain.location.LocationTone
import com.zenberex.app.domain.location.ScopeTarget
import com.zenberex.app.domain.texts.IncomingText
import com.zenberex.app.domain.texts.TextExport
import com.zenberex.app.presentation.location.LocationRange
import com.zenberex.app.presentation.location.LocationUiState
import com.zenberex.app.presentation.location.MapPin
import com.zenberex.app.presentation.location.color
import com.zenberex.app.presentation.location.fmtDate
import com.zenberex.app.presentation.location.initials
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** Map pin for the scoped text, if it has a location fix. */
internal fun textPins(texts: List<IncomingText>, focused: IncomingText?): List<MapPin> =
    ScopeTarget.text(texts, focused)?.let { (t, cp) ->
        val fx = cp?.fix ?: return@let emptyList()
        // ScopeTarget.text yields the scoped text and its CallPoint, or null; either a null result
        // or a missing fix gives an empty list, so at most one pin is produced. The key is
        // prefixed with "text#" and the id, and duringCall is true only for the DURING_CALL
        // classification.
        listOf(
            MapPin(
                key = "text#${t.id}",
                pointId = t.id,
                lat = fx.lat,
                lng = fx.lng,
                accuracyMeters = fx.accuracyM,
                duringCall = cp.classification == LocationClass.DURING_CALL,
                label = LocationLabels.textBadge(cp),
                badge = "✉",
                title = t.sender,
                subtitle = t.title,
                detail = LocationLabels.ofText(cp).text,
            )
        )
    } ?: emptyList()

/**
 * With a null point the chip still renders, showing "Location not recorded" with the None tone.
 * The background is the tone colour at 16% alpha and the text uses the full tone colour.
 */
@Composable
internal fun TextLocationChip(point: CallPoint?, modifier: Modifier = Modifier, maxLines: Int = 1) {
    val label = point?.let { LocationLabels.ofText(it) }
        ?: LocationLabel("Location not recorded", LocationTone.None)
    val tone = label.tone.color()
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = tone.copy(alpha = 0.16f),
        contentColor = tone,
    ) {
        Text(
            text = label.text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** "Texts" sheet: header or selection bar, search, range and contact filters, then
 *  the list. A focused text shows its detail instead. */
@Composable
internal fun TextsSheetContent(
    state: LocationUiState,
    actions: TextsActions,
    onRange: (LocationRange) -> Unit,
    onOpenMaps: (Double, Double) -> Unit,
) {
    // A focused text replaces the whole sheet, including its header, search and filters; closing
    // calls onFocus(null) to return to the list.
    val focused = state.focusedText
    if (focused != null) {
        TextDetail(focused, { actions.onFocus(null) }, onOpenMaps)
        return
    }
    // The flag is held locally, so the dialog is shown only while this list branch is composed.
    var confirmDelete by remember { mutableStateOf(false) }

    if (confirmDelete) {
        // Deletion happens only through the confirm button, which closes the dialog before calling
        // onDeleteSelected; dismissing or cancelling just clears the flag. The title's count is
        // read from selectedTextIds at each recomposition.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    actions.onDeleteSelected()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete ${state.selectedTextIds.size} text(s) from the app log?") },
            text = { Text("Delete texts?") },
        )
    }
    // In selection mode the action bar takes the place of the title and explanatory note; search
    // and filters below stay the same in both modes.
    if (state.selectingTexts) {
        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = actions.onClearSelection) { Icon(Icons.Filled.Close, "Cancel") }
            Text("${state.selectedTextIds.size} selected", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            IconButton(onClick = actions.onSelectAll) { Icon(Icons.Filled.SelectAll, "Select all") }
            IconButton(onClick = actions.onShareSelected) { Icon(Icons.Filled.Share, "Share selected") }
            // This button only raises the confirmation dialog and never deletes directly.
            IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.DeleteForever, "Delete selected") }
        }
    } else {
        Text("Incoming texts", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        Text(
            "Pins show where YOUR phone was when each text arrived, not the sender's location.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    OutlinedTextField(
        value = state.textQuery,
        onValueChange = actions.onQuery,
        singleLine = true,
        placeholder = { Text("Search texts…") },
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One chip is drawn per LocationRange entry, and only the one equal to state.range is
        // selected. Range changes go through onRange rather than actions.
        LocationRange.entries.forEach { r ->
            FilterChip(selected = state.range == r, onClick = { onRange(r) }, label = { Text(r.label) })
        }
        Box {
            var menuOpen by remember { mutableStateOf(false) }
            // The chip counts as selected whenever a contact filter is set, and its label shows
            // that name cut to 110dp, or "Contact" when no filter is set.
            FilterChip(
                selected = state.textContact != null,
                onClick = { menuOpen = true },
                label = {
                    Text(
                        state.textContact ?: "Contact",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 110.dp),
                    )
                },
            )
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // "All contacts" sends null, which clears the contact filter; each listed name
                // sends itself.
                DropdownMenuItem(
                    text = { Text("All contacts") },
                    onClick = { menuOpen = false; actions.onContact(null) },
                )
                state.contacts.forEach { name ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = { menuOpen = false; actions.onContact(name) },
                    )
                }
            }
        }
    }
    // The empty message returns early, but the search field and filters above stay visible, so the
    // view can still be widened from here.
    if (state.texts.isEmpty()) {
        Text(
            "No incoming texts in this view.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(vertical = 16.dp),
        )
        return
    }
    // Height is capped at 300dp so the list scrolls inside the sheet. Keying rows by id keeps each
    // row's state attached to its text when items are removed or reordered.
    LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
        items(state.texts, key = { it.id }) { t -> TextsSheetItem(t, state, actions) }
    }
}

@Composable
internal fun TextAvatar(t: IncomingText) {
    val cs = MaterialTheme.colorScheme
    Box(
        modifier = Modifier.size(40.dp).clip(CircleShape).background(cs.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // When initials returns null, a generic message icon stands in for letters.
        val ini = initials(t.contactName)
        if (ini != null)
            Text(ini, style = MaterialTheme.typography.labelLarge, color = cs.onSecondaryContainer)
        else
            Icon(Icons.Filled.Sms, null, tint = cs.onSecondaryContainer, modifier = Modifier.size(18.dp))
    }
}

@Composable
private fun TextDetail(t: IncomingText, onClose: () -> Unit, onOpenMaps: (Double, Double) -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextAvatar(t)
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(t.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops absent parts before joining. For example, SIM slot 1 with a
            // known contact gives "Incoming text · <date> · SIM 1 · <sender>". The sender is
            // appended only when a contact name exists, so with no contact name the line ends at
            // the date or SIM part.
            val deets = listOfNotNull(
                "Incoming text",
                fmtDate(t.receivedMillis),
                t.simSlot?.let { "SIM $it" },
                t.sender.takeIf { t.contactName != null },
            ).joinToString(" · ")
            Text(deets, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
        }
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close") }
    }
    // The message body is capped at six lines with an ellipsis.
    Text(t.body, style = MaterialTheme.typography.bodyMedium, maxLines = 6, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
    Text(
        "YOUR phone's location when this text arrived (not the sender's):",
        style = MaterialTheme.typography.labelMedium,
        color = cs.onSurfaceVariant,
        modifier = Modifier.padding(top = 10.dp),
    )
    TextLocationChip(t.location, Modifier.padding(top = 4.dp), maxLines = 2)
    // Extra fix details and the maps button both depend on a fix existing, not merely on a
    // location record.
    val fix = t.location?.fix
    if (fix != null) {
        // Parts that come back null are skipped. Coordinates use Locale.ROOT so the decimal
        // separator is always a dot, for example "52.52001, 13.40495" at five places. The fix time
        // uses the device locale's medium time format.
        val meta = listOfNotNull(
            LocationLabels.accuracy(fix),
            "fix " + fix.timeMillis.let { DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date(it)) },
            fix.provider,
            "%.5f, %.5f".format(Locale.ROOT, fix.lat, fix.lng),
        ).joinToString(" · ")
        Text(
            meta,
            style = MaterialTheme.typography.bodySmall,
            color = cs.onSurfaceVariant,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
    // The button is disabled without a fix, and the click is also guarded, so onOpenMaps is only
    // ever called with real coordinates.
    OutlinedButton(
        onClick = { fix?.let { onOpenMaps(it.lat, it.lng) } },
        enabled = fix != null,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp).heightIn(min = 44.dp),
    ) { Text("Open in Google Maps") }
}

/** Share the given texts as CSV + JSON via a chooser (no-op if empty). */
internal fun Context.shareTexts(texts: List<IncomingText>) {
    if (texts.isEmpty()) return
    // Both exports go to a fixed "exports" folder in the cache; mkdirs has no effect when the
    // folder already exists. Each share overwrites the same two file names.
    val dir = File(cacheDir, "exports").apply { mkdirs() }
    val csv = File(dir, "incoming_texts.csv").apply { writeText(TextExport.toCsv(texts)) }
    val json = File(dir, "incoming_texts.json").apply { writeText(TextExport.toJson(texts)) }
    // getUriForFile needs a FileProvider registered under "<packageName>.fileprovider" whose paths
    // cover this cache folder; otherwise it throws before any intent is built.
    val uris = listOf(csv, json).map { FileProvider.getUriForFile(this, "$packageName.fileprovider", it) }
    val send = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        type = "text/*"
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        putExtra(Intent.EXTRA_SUBJECT, "Incoming texts (${texts.size})")
        // Putting both URIs in clipData lets FLAG_GRANT_READ_URI_PERMISSION reach the receiving
        // app, since grant flags apply to data and clipData URIs. The uris[0] and uris[1] indexes
        // match the fixed CSV-then-JSON list.
        clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK lets the chooser start from a non-Activity Context. runCatching swallows any launch
    // failure, so a failed share shows no error.
    runCatching { startActivity(Intent.createChooser(send, "Share texts").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
