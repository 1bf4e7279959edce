/*
 * Shows a diagnostics screen built from a Hilt view model. DiagnosticsRoute collects the view
 * model's events, status and scanning flows, re-reads status on every resume and passes at most
 * RECENT_EVENTS events down. It turns view-model calls and a clipboard copy into callbacks.
 * DiagnosticsScreen lays out header, status, actions and events in one scrolling list and holds
 * only a remembered formatter and the clear-confirmation flag.
 */
package com.zenberex.app.presentation.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenberex.app.R
import com.zenberex.app.data.diagnostics.DiagnosticEvent
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** How many recent events the screen shows. */
private const val RECENT_EVENTS = 20

@Composable
fun DiagnosticsRoute(
    viewModel: DiagnosticsViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so a
    // backgrounded screen does no flow collection.
    val events by viewModel.events.collectAsStateWithLifecycle()
    val status by viewModel.status.collectAsStateWithLifecycle()
    val scanning by viewModel.scanning.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Statuses are re-read whenever the screen returns to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refreshStatus() }

    // The string is resolved here because stringResource is composable and cannot be called inside
    // the onCopy lambda.
    val copiedMessage = stringResource(R.string.diagnostics_copied)
    // In onCopy a missing ClipboardManager skips the copy, yet the toast is still shown; the clip
    // body comes from reportText() at the moment of the tap.
    DiagnosticsScreen(
        status = status,
        recentEvents = events.take(RECENT_EVENTS),
        scanning = scanning,
        onRescan = viewModel::rescan,
        onRestartMonitor = viewModel::restartMonitor,
        onClear = viewModel::clearLog,
        onCopy = {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            clipboard?.setPrimaryClip(
                ClipData.newPlainText("Diagnostics", viewModel.reportText()),
            )
            Toast.makeText(context, copiedMessage, Toast.LENGTH_SHORT).show()
        },
    )
}

/** Stateless screen; all data and actions come in as parameters. */
@Composable
fun DiagnosticsScreen(
    status: List<StatusLine>,
    recentEvents: List<DiagnosticEvent>,
    scanning: Boolean,
    onRescan: () -> Unit,
    onRestartMonitor: () -> Unit,
    onClear: () -> Unit,
    onCopy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Built once and reused across recompositions; the attached system zone lets it format values
    // with no zone of their own, such as an Instant.
    val timeFormat = remember {
        DateTimeFormatter.ofPattern("dd MMM HH:mm:ss", Locale.getDefault())
            .withZone(ZoneId.systemDefault())
    }
    // Whether clearing the log is awaiting confirmation.
    var confirmClear by remember { mutableStateOf(false) }

    // Items appear in this fixed order: header, status, actions, then the empty-state message or
    // the event rows.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
    ) {
        item { DiagnosticsHeader() }
        item { StatusSection(status = status) }
        item {
            // The confirmation flag lives in this screen and is passed down with a setter, so the
            // actions section itself holds no state.
            ActionsSection(
                scanning = scanning,
                onRescan = onRescan,
                onCopy = onCopy,
                onRestartMonitor = onRestartMonitor,
                onClear = onClear,
                confirmClear = confirmClear,
                onConfirmClearChange = { confirmClear = it },
            )
        }
        // With an empty list, items below adds no rows, so this message is the only content after
        // the actions.
        if (recentEvents.isEmpty()) {
            item { EmptyEventsMessage() }
        }
        items(recentEvents) { event ->
            EventRow(event, timeFormat)
        }
    }
}
