/*
 * Draws a map screen whose bottom sheet switches between recorded calls with saved device
 * positions and logged incoming texts. LocationRoute collects the view model's state, owns three
 * permission launchers and an ON_RESUME refresh, and wires view-model methods into the stateless
 * LocationScreen as callbacks, including a map slot that picks the texts map or the calls map by
 * mode. LocationScreen stacks the map, a mode toggle with at most one banner, an optional
 * coordinate HUD and the Sheet. The Sheet shows text content, a call Detail when a call is
 * selected, or a range-filtered call list. Permission results never reach the UI directly: every
 * launcher callback asks the view model to re-read, and the screen re-renders from the new state.
 */
package com.zenberex.app.presentation.location

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenberex.app.domain.location.CallLocation
import com.zenberex.app.domain.location.CallPoint
import com.zenberex.app.domain.location.LocationClass
import com.zenberex.app.domain.location.LocationLabels
import com.zenberex.app.domain.location.ScopeTarget
import com.zenberex.app.domain.model.CallDirection
import com.zenberex.app.presentation.texts.TextsActions
import com.zenberex.app.presentation.texts.TextsSheetContent
import com.zenberex.app.presentation.texts.shareTexts
import com.zenberex.app.presentation.texts.textPins
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Google Maps search URL for a coordinate. */
fun mapsUrl(lat: Double, lng: Double): String =
    "https://www.google.com/maps/search/?api=1&query=$lat,$lng"

/**
 * In calls mode the screen has four states:
 * 1) tracking off -> prompt to enable (runtime permission)
 * 2) on, no background location -> banner prompting "allow all the time"
 * 3) no calls with a location yet
 * 4) calls listed
 */
@Composable
fun LocationRoute(
    onPlayRecording: (String) -> Unit,
    viewModel: LocationViewModel = hiltViewModel(),
) {
    // Lifecycle-aware collection stops while the screen is not at least started, so state only
    // flows to the UI while it can be seen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Re-check permissions whenever the screen resumes, e.g. after returning from system settings.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refreshPermissions() }

    // Shared by the calls "Turn on" card and the text-location switch; the grant map is ignored
    // and the view model re-reads the permission state itself.
    val fgLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { viewModel.onPermissionResult() }

    // Requests both SMS permissions together; whatever the user grants, onSmsPermissionResult
    // decides what the new state is.
    val smsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { viewModel.onSmsPermissionResult() }

    // Background location is asked for on its own with the single-permission contract, and its
    // result goes through the same refresh as ON_RESUME.
    val bgLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { viewModel.refreshPermissions() }

    LocationScreen(
        state = state,
        onRange = viewModel::setRange,
        onSelect = viewModel::select,
        onEnable = {
            fgLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
        },
        onAllowBackground = {
            // ACCESS_BACKGROUND_LOCATION only exists from Android 10 (Q) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On devices below Q the banner button does nothing when tapped.
                bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        },
        onOpenMaps = { lat, lng ->
            runCatching {
                // runCatching swallows a failed start, for example when no app can handle the view
                // intent. NEW_TASK is added because LocalContext may not be an Activity, and
                // starting an activity from a non-Activity context requires that flag.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl(lat, lng)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        },
        onPlay = { uri -> PlayRequests.pending.value = uri; onPlayRecording(uri) },
        map = { modifier ->
            if (state.mode == MapMode.Texts) {
                // In Texts mode the pins come from the text list plus the focused text, and a
                // marker tap focuses that text.
                OsmPinsMap(
                    pins = textPins(state.texts, state.focusedText),
                    true,
                    onMarkerClick = { viewModel.focusText(it) },
                    modifier = modifier,
                    lockOnSound = state.lockOnSound,
                )
            } else {
                // In calls mode the marker matching selectedUri is highlighted, and a tap selects
                // that call, which also switches the sheet into Detail.
                OsmCallMap(
                    items = state.items,
                    highlightId = state.selectedUri,
                    onMarkerClick = { viewModel.select(it) },
                    modifier = modifier,
                    lockOnSound = state.lockOnSound,
                )
            }
        },
        onMode = viewModel::setMode,
        texts = TextsActions(
            onQuery = viewModel::setTextQuery,
            onContact = viewModel::setTextContact,
            onFocus = viewModel::focusText,
            onToggle = viewModel::toggleText,
            onSelectAll = viewModel::selectAllTexts,
            onClearSelection = viewModel::clearTextSelection,
            onDeleteSelected = viewModel::deleteSelectedTexts,
            onShareSelected = { context.shareTexts(viewModel.selectedTexts()) },
            onEnable = {
                smsLauncher.launch(arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS))
            },
            onTextLocation = { on ->
                viewModel.setTextLocation(on)
                // Turning on text location also needs fine-location permission.
                if (on && !state.hasPermission) {
                    fgLauncher.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    )
                }
            },
        ),
    )
}

/**
 * Holds no state of its own: everything comes in through state and every action leaves through a
 * callback. The defaults for onMode and texts let it be called without wiring text mode.
 */
@Composable
fun LocationScreen(
    state: LocationUiState,
    onRange: (LocationRange) -> Unit,
    onSelect: (String?) -> Unit,
    onEnable: () -> Unit,
    onAllowBackground: () -> Unit,
    onOpenMaps: (Double, Double) -> Unit,
    onPlay: (String) -> Unit,
    map: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    onMode: (MapMode) -> Unit = {},
    texts: TextsActions = TextsActions(),
) {
    // Box draws its children in order, so the map goes first and the toolbar, HUD and sheet are
    // drawn over it.
    Box(modifier = modifier.fillMaxSize()) {
        map(Modifier.fillMaxSize())

        // Top toolbar: map mode toggle + feature banners.
        Column(
            modifier = Modifier.align(Alignment.TopCenter).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // Button order follows MapMode.entries; itemShape uses the index and count to
                // round only the outer ends of the row.
                MapMode.entries.forEachIndexed { i, mode ->
                    SegmentedButton(
                        shape = SegmentedButtonDefaults.itemShape(i, MapMode.entries.size),
                        selected = state.mode == mode,
                        onClick = { onMode(mode) },
                    ) { ModeLabel(mode) }
                }
            }

            // Each when has no else branch, so once every condition is satisfied no banner is
            // shown.
            if (state.mode == MapMode.Texts) {
                // Texts: enable (log) → then optional text-location (always the device's own
                // fix, never the sender's).
                when {
                    // A missing log flag or a missing SMS permission shows the same card. If the
                    // log is on but the permission was revoked, this card comes back, and the
                    // text-location card can only appear after both hold.
                    !state.textLogOn || !state.smsPermission ->
                        InfoCard(
                            title = "Incoming text log is off",
                            body = "Logs INCOMING texts only (never sent ones) on this phone, and imports your inbox once. Nothing is sent, deleted or shared.",
                            action = "Turn on",
                            onAction = texts.onEnable,
                        )
                    !state.textLocationOn -> InfoCard(
                        title = "Location at incoming texts is off",
                        body = "Optionally save where YOUR phone was when each text arrives (not the sender's location).",
                        action = "Turn on",
                        onAction = { texts.onTextLocation(true) },
                    )
                }
            } else {
                when {
                    // The background banner is only reached once tracking is on and foreground
                    // permission is held, so at most one calls banner shows at a time.
                    !state.trackingOn || !state.hasPermission ->
                        InfoCard(
                            title = "Location tracking is off",
                            body = "Save where YOUR phone was at the start and end of each recorded call. Stays on this phone only; never shared or backed up.",
                            action = "Turn on",
                            onAction = onEnable,
                        )
                    !state.hasBackground ->
                        InfoCard(
                            title = "Allow location \"all the time\" (recommended)",
                            body = "Calls usually start while the app is closed. Without it Android may only give an older fix, which is then shown as \"before call\".",
                            action = "Allow all the time",
                            onAction = onAllowBackground,
                        )
                }
            }
        }

        // Left edge: tactical HUD with exact coords + lock state of the selected call or focused text.
        val hudPoint = if (state.mode == MapMode.Texts) {
            // The point that drives the floating HUD: the focused text's location.
            ScopeTarget.text(state.texts, state.focusedText)?.second ?: state.focusedText?.location
        } else {
            // Uses the point from ScopeTarget when it yields one; if it returns null or its second
            // is null, the selected call's best point is used instead.
            ScopeTarget.call(state.items, state.selected)?.second ?: state.selected?.best
        }
        // This check does not look at the mode. A selected call or focused text keeps the HUD
        // visible even with no point, and TacticalHud then shows NO FIX.
        if (hudPoint != null || state.selected != null || state.focusedText != null) {
            TacticalHud(
                point = hudPoint,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 12.dp, bottom = 120.dp),
            )
        }

        // Drawn last and aligned to the bottom, so the sheet sits above both the map and the HUD.
        Sheet(state, onRange, onSelect, onOpenMaps, onPlay, Modifier.align(Alignment.BottomCenter), texts)
    }
}

/** Floating permission/feature banner over the map. */
@Composable
private fun InfoCard(title: String, body: String, action: String, onAction: () -> Unit) {
    // Slight transparency lets the map show through the banner.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        tonalElevation = 3.dp,
        shadowElevation = 4.dp,
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(
                body,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
            // A minimum height of 44dp keeps the action a usable touch target; the same rule is
            // used on the Detail buttons.
            Button(
                onClick = onAction,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
            ) { Text(action) }
        }
    }
}

/**
 * Picks its body by mode first, then by whether a call is selected. The drag handle is drawn in
 * every case.
 */
@Composable
private fun Sheet(
    state: LocationUiState,
    onRange: (LocationRange) -> Unit,
    onSelect: (String?) -> Unit,
    onOpenMaps: (Double, Double) -> Unit,
    onPlay: (String) -> Unit,
    modifier: Modifier,
    texts: TextsActions,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = scheme.surface.copy(alpha = 0.97f),
        shadowElevation = 8.dp,
    ) {
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp, bottom = 12.dp),
        ) {
            // Drag handle
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(width = 36.dp, height = 4.dp)
                    .background(scheme.outline, RoundedCornerShape(2.dp)),
            )
            // Text mode hands the whole body to TextsSheetContent, passing the same range callback
            // so both modes change the shared range through onRange.
            if (state.mode == MapMode.Texts) {
                TextsSheetContent(state, texts, onRange, onOpenMaps)
            } else {
            val selected = state.selected
            // A selection replaces the list entirely; closing calls onSelect(null), which clears
            // the selection and brings the list back.
            if (selected != null) {
                // --- Detail mode ---
                Detail(
                    loc = selected,
                    onClose = { onSelect(null) },
                    onOpenMaps = onOpenMaps,
                    onPlay = onPlay,
                )
            } else {
                // --- List mode ---
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Calls with location",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // One chip per LocationRange entry, and a chip is selected only when it equals
                    // state.range, so exactly one shows as active.
                    for (range in LocationRange.entries) {
                        FilterChip(
                            selected = state.range == range,
                            onClick = { onRange(range) },
                            label = { RangeLabel(range) },
                        )
                    }
                }
                // The empty message reflects the current range filter, not a lack of calls
                // overall.
                if (state.items.isEmpty()) {
                    Text(
                        "No calls with location in this period.",
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 16.dp),
                    )
                } else {
                    // Caps the list at 260dp so it scrolls inside the sheet instead of covering
                    // the map.
                    LazyColumn(Modifier.heightIn(max = 260.dp)) {
                        // Keys are recordingUri, so each item must have a unique URI; LazyColumn
                        // throws on duplicate keys. The keys also keep rows stable when the list
                        // changes.
                        items(state.items.size, key = { state.items[it].recordingUri }) { i ->
                            CallItem(state.items[i], onSelect, scheme)
                        }
                    }
                }
            }
            }  // end else-branch of Texts mode
        }
    }
}

/** Selected call detail inside the bottom sheet. */
@Composable
private fun Detail(
    loc: CallLocation,
    onClose: () -> Unit,
    onOpenMaps: (Double, Double) -> Unit,
    onPlay: (String) -> Unit,
) {
    // Shows a header with the avatar, title and direction/time, then start and end point rows,
    // then the map and play actions.
    val scheme = MaterialTheme.colorScheme
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarPin(loc, loc.best, size = 44.dp, showBadge = false)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                loc.title(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The date uses the device locale through fmtDate, joined to the direction label with
            // a middle dot.
            Text(
                "${loc.direction.label()} · ${fmtDate(loc.callStartMillis)}",
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
        }
        IconButton(onClick = onClose) { CloseIcon() }
    }

    // Both rows are always shown. A point without a fix gets only its chip and no detail line.
    PointRow("Call start", loc.start)
    PointRow("Call end", loc.end)

    // Action bar: open the best fix in maps + play the recording.
    val best = loc.best
    Column(
        modifier = Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Disabled when the best point has no fix, and onClick also guards with let, so a null fix
        // never reaches onOpenMaps.
        OutlinedButton(
            onClick = { best.fix?.let { onOpenMaps(it.lat, it.lng) } },
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            enabled = best.fix != null,
        ) { MapsButtonLabel() }
        // Always enabled; it passes the recording URI whether or not any fix exists.
        Button(
            onClick = { onPlay(loc.recordingUri) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        ) { PlayButtonLabel() }
    }
}

/**
 * The 76dp label width matches the 76dp start padding of the detail line below, so that line
 * starts under the chip.
 */
@Composable
private fun PointRow(title: String, point: CallPoint) {
    val scheme = MaterialTheme.colorScheme
    Column(Modifier.padding(top = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.width(76.dp),
            )
            LocationChip(point, maxLines = 2)
        }
        // listOfNotNull drops a null accuracy or provider, and the rest are joined with dots.
        // Coordinates use Locale.ROOT and five decimals, so 52.52 prints as "52.52000" with a dot
        // separator in any locale.
        point.fix?.let { f ->
            val parts = listOfNotNull(
                LocationLabels.accuracy(f),
                "fix " + DateFormat.getTimeInstance(DateFormat.MEDIUM)
                    .format(Date(f.timeMillis)),
                f.provider,
                "%.5f, %.5f".format(Locale.ROOT, f.lat, f.lng),
            )
            Text(
                parts.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 76.dp, top = 2.dp),
            )
        }
    }
}

/**
 * A blank contact name, such as "" or spaces, falls through to the number; only when both are
 * missing does it read "Unknown caller".
 */
fun CallLocation.title(): String =
    contactName?.takeIf { it.isNotBlank() } ?: number ?: "Unknown caller"

/**
 * Unknown direction shows the generic word "Call" rather than a direction.
 */
fun CallDirection.label(): String = when (this) {
    CallDirection.Incoming -> "Incoming"
    CallDirection.Outgoing -> "Outgoing"
    CallDirection.Unknown -> "Call"
}

/**
 * Medium date plus short time, in the device's default locale and time zone.
 */
fun fmtDate(ms: Long): String =
    DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM,
        DateFormat.SHORT,
    ).format(Date(ms))

// ---------- Tactical HUD (exact coordinates + lock state) ----------

/**
 * HUD with exact coordinates, accuracy, fix time and lock state of a point. Without a fix it
 * shows "NO FIX" and the reason, in red.
 */
@Composable
fun TacticalHud(
    point: CallPoint?,
    modifier: Modifier = Modifier,
) {
    val green = Color(0xFF2CE08A)
    val red = Color(0xFFFF5A5A)

    val fix = point?.fix
    // Needs both a point and its fix; a point without a fix falls into the NO FIX branch.
    val lines: List<String> = if (point != null && fix != null) {
        val lockLabel = when (point.classification) {
            LocationClass.DURING_CALL -> "LOCK ● LIVE"
            // A null offsetMs is treated as 0. Before-call points get a minus prefix and
            // after-call points a plus prefix; any other class yields an empty string, which still
            // renders as a blank line.
            LocationClass.BEFORE_CALL -> "LOCK ○ OLD -${LocationLabels.age(point.offsetMs ?: 0L)}"
            LocationClass.AFTER_CALL -> "LOCK ○ LATE +${LocationLabels.age(point.offsetMs ?: 0L)}"
            else -> ""
        }
        // %+.5f always prints a sign, so 52.52 gives "+52.52000" and -0.1276 gives "-0.12760". The
        // fix time is 24-hour HH:mm:ss in the default time zone.
        listOf(
            String.format(Locale.ROOT, "LAT  %+.5f", fix.lat),
            String.format(Locale.ROOT, "LNG  %+.5f", fix.lng),
            "ACC  " + (LocationLabels.accuracy(fix) ?: "±? m"),
            "FIX  " + SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(fix.timeMillis)),
            lockLabel,
        )
    } else {
        // The reason label is uppercased. A null point or a null reason gives "UNAVAILABLE".
        listOf("NO FIX", (point?.reason?.label ?: "unavailable").uppercase(Locale.ROOT))
    }

    Column(
        modifier = modifier
            .background(Color(0xCC0B120E), RoundedCornerShape(6.dp))
            .border(1.dp, green.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        // Only the line starting with "NO FIX" is red; the reason line under it and all fix lines
        // stay green.
        lines.forEach { s ->
            Text(
                text = s,
                color = if (s.startsWith("NO FIX")) red else green,
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
