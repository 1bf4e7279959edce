package com.zenberex.app.presentation.diagnostics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenberex.app.R
import com.zenberex.app.data.diagnostics.DiagnosticEvent
import com.zenberex.app.presentation.components.NeonTile
import com.zenberex.app.presentation.components.SectionCaption
import java.time.Instant
import java.time.format.DateTimeFormatter

/** Title and intro of the Diagnostics screen. */
@Composable
fun DiagnosticsHeader() {
    Column(Modifier.padding(horizontal = 8.dp, vertical = 8.dp)) {
        Text(
            "Diagnostics",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            "What the app can see right now and what it did recently. Copy it into a problem report.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** The status list: one `label: value` line each, the value in the error colour when not ok. */
@Composable
fun StatusSection(status: List<StatusLine>) {
    SectionCaption("Status")
    NeonTile(Modifier.fillMaxWidth(), contentPadding = 14.dp) {
        status.forEach { line ->
            Row(Modifier.padding(vertical = 3.dp)) {
                Text(
                    line.label,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(0.45f),
                )
                Text(
                    line.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (line.ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                    modifier = Modifier.weight(0.55f),
                )
            }
        }
    }
}

/**
 * Rescan, copy and restart-monitor buttons, then the "Recent events" caption with its clear
 * button: the first tap asks for confirmation ([confirmClear]), the second clears.
 */
@Composable
fun ActionsSection(
    scanning: Boolean,
    onRescan: () -> Unit,
    onCopy: () -> Unit,
    onRestartMonitor: () -> Unit,
    onClear: () -> Unit,
    confirmClear: Boolean,
    onConfirmClearChange: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier.padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Button(
            onClick = onRescan,
            modifier = Modifier.fillMaxWidth(),
            enabled = !scanning,
            shape = CircleShape,
        ) { RescanButtonLabel(scanning) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCopy, modifier = Modifier.weight(1f), shape = CircleShape) {
                Text("Copy diagnostics")
            }
            OutlinedButton(onClick = onRestartMonitor, modifier = Modifier.weight(1f), shape = CircleShape) {
                Text("Restart monitor")
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.diagnostics_recent_events),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.titleLarge,
        )
        TextButton(onClick = { onConfirmClearChange(clearTap(confirmClear, onClear)) }) {
            ClearButtonLabel(confirmClear)
        }
    }
}

/**
 * One tap on the clear button: clears only when [confirming] (the second tap). Returns whether
 * the button asks for confirmation after this tap.
 */
internal fun clearTap(confirming: Boolean, onClear: () -> Unit): Boolean {
    if (confirming) onClear()
    return !confirming
}

@Composable
fun RescanButtonLabel(scanning: Boolean) {
    if (scanning) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("Scanning…")
    } else {
        Text("Rescan Samsung recordings")
    }
}

@Composable
fun ClearButtonLabel(confirmClear: Boolean) {
    Text(
        if (confirmClear) "Tap again to clear" else "Clear",
        color = if (confirmClear) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
    )
}

@Composable
fun EmptyEventsMessage() {
    Text(
        "No events yet",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
    )
}

/** One log event: time and category, then the message. */
@Composable
fun EventRow(event: DiagnosticEvent, timeFormat: DateTimeFormatter) {
    Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
        Text(
            "${timeFormat.format(Instant.ofEpochMilli(event.atMillis))} · ${event.category}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.secondary,
        )
        Text(
            event.message,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
