/*
 * Builds the backup settings screen, where the user picks a local backup folder, shares all
 * recordings, sets automatic backup options, starts a backup by hand and connects Google Drive.
 * BackupRoute collects the ViewModel's state and pending Drive consent, registers the folder
 * picker and consent launchers, and hands plain callbacks to the stateless BackupScreen.
 * BackupScreen reads only BackupUiState and turns it into grouped tiles, a status tile and a Drive
 * section with three variants. Every user action goes up through a callback to the ViewModel, and
 * the new state flows back down to redraw the screen.
 */
package com.zenberex.app.presentation.backup

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenberex.app.R
import com.zenberex.app.data.backup.BackupWorkState
import com.zenberex.app.presentation.components.IconBadge
import com.zenberex.app.presentation.components.NeonTile
import com.zenberex.app.presentation.components.SectionCaption
import com.zenberex.app.presentation.components.appSwitchColors
import com.zenberex.app.presentation.settings.clearListItemColors
import com.zenberex.app.presentation.util.shareRecordings
import java.text.DateFormat
import java.util.Date

/** Connected route: wires ViewModel state, the SAF folder picker and Drive consent. */
@Composable
fun BackupRoute(viewModel: BackupViewModel = hiltViewModel()) {
    // Collection pauses while the lifecycle is below STARTED, so the screen only redraws from
    // state updates while it is visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The tree picker returns null when the user cancels, and that case is dropped with no
    // ViewModel call.
    val folderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri -> if (uri != null) viewModel.onFolderChosen(uri) }

    // Any result other than RESULT_OK, such as a cancel, is passed on as a null intent, so the
    // ViewModel gets a single nullable path for granted and refused consent.
    val consentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        val accountIntent = if (result.resultCode == Activity.RESULT_OK) result.data else null
        viewModel.onDriveConsentResult(accountIntent)
    }
    val pendingConsent by viewModel.consent.collectAsStateWithLifecycle()
    // The effect restarts whenever the pending consent value changes, and a null value ends it at
    // once. The ViewModel is notified before the launch. If building or launching the request
    // throws, the failure is reported as a null consent result, the same as a refusal.
    LaunchedEffect(pendingConsent) {
        val sender = pendingConsent ?: return@LaunchedEffect
        viewModel.onConsentLaunched()
        runCatching {
            consentLauncher.launch(IntentSenderRequest.Builder(sender).build())
        }.onFailure { viewModel.onDriveConsentResult(null) }
    }

    // The folder launch is wrapped in runCatching, so an exception from starting the picker is
    // dropped and the state stays unchanged. Share All gets its URIs from the ViewModel and opens
    // the share sheet through the composable's context.
    BackupScreen(
        state = state,
        onChooseFolder = { runCatching { folderLauncher.launch(null) } },
        onRemoveFolder = viewModel::onRemoveFolder,
        onShareAll = {
            viewModel.shareAll { uris -> context.shareRecordings(uris) }
        },
        onAutoBackup = viewModel::setAutoBackup,
        onWifiOnly = viewModel::setWifiOnly,
        onBackupNow = viewModel::backupNow,
        onConnectDrive = viewModel::connectDrive,
        onDisconnectDrive = viewModel::disconnectDrive,
    )
}

/** Stateless content; callbacks default to no-ops. */
@Composable
fun BackupScreen(
    state: BackupUiState,
    modifier: Modifier = Modifier,
    onChooseFolder: () -> Unit = {},
    onRemoveFolder: () -> Unit = {},
    onShareAll: () -> Unit = {},
    onAutoBackup: (Boolean) -> Unit = {},
    onWifiOnly: (Boolean) -> Unit = {},
    onBackupNow: () -> Unit = {},
    onConnectDrive: () -> Unit = {},
    onDisconnectDrive: () -> Unit = {},
    scrollToEnd: Boolean = false,
) {
    // Short alias for the persisted settings, which this function reads many times.
    val s = state.settings
    // Starts at the bottom of the list when [scrollToEnd] is set.
    val scroll = rememberScrollState(if (scrollToEnd) Int.MAX_VALUE else 0)
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            stringResource(R.string.backup_intro),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 8.dp),
        )

        SectionCaption(stringResource(R.string.backup_folder_section))
        Group {
            ActionRow(
                icon = Icons.Filled.Folder,
                title = stringResource(R.string.backup_folder_choose),
                summary = when {
                    // Once a folder URI is stored, the summary names the folder. It shows "…"
                    // while state.folderName is still null.
                    s.folderUri == null -> stringResource(R.string.backup_folder_choose_summary)
                    else -> stringResource(
                        R.string.backup_folder_current,
                        state.folderName ?: "…",
                    )
                },
                onClick = onChooseFolder,
            )
            // The remove row appears only while a folder is set.
            if (s.folderUri != null) {
                ActionRow(
                    icon = Icons.Filled.FolderOff,
                    title = stringResource(R.string.backup_folder_remove),
                    summary = null,
                    onClick = onRemoveFolder,
                )
            }
        }

        SectionCaption(stringResource(R.string.backup_share_section))
        Group {
            ActionRow(
                icon = Icons.Filled.Share,
                title = stringResource(R.string.backup_share_all),
                summary = stringResource(R.string.backup_share_summary),
                onClick = onShareAll,
            )
        }

        SectionCaption(stringResource(R.string.backup_options_section))
        Group {
            // Both switches are controlled: the checked state comes from settings, so a toggle
            // shows only after the new state comes back from the ViewModel.
            SwitchLine(
                title = stringResource(R.string.backup_auto),
                summary = stringResource(R.string.backup_auto_summary),
                checked = s.autoBackup,
                onChange = onAutoBackup,
            )
            SwitchLine(
                title = stringResource(R.string.backup_wifi),
                summary = stringResource(R.string.backup_wifi_summary),
                checked = s.wifiOnly,
                onChange = onWifiOnly,
            )
        }

        // Status + manual trigger.
        NeonTile(
            Modifier.fillMaxWidth(),
            highlighted = s.configured,
            contentPadding = 14.dp,
        ) {
            // The status line always shows, and the error line below it appears only when
            // lastError is non-null, so an old error and the last-run text can show together.
            Text(statusText(state), style = MaterialTheme.typography.bodyMedium)
            state.status.lastError?.let {
                Text(
                    stringResource(R.string.backup_status_error, it),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Enabled only when backup is configured and no run is in progress. The Waiting state
            // still allows a manual start.
            Button(
                onClick = onBackupNow,
                enabled = s.configured && state.work != BackupWorkState.Running,
                shape = MaterialTheme.shapes.small,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.backup_now)) }
        }

        SectionCaption(stringResource(R.string.backup_drive_section))
        Group {
            // Three variants. Drive not available in this build shows a setup card, a stored
            // account shows connected and disconnect rows, and otherwise a connect row shows.
            if (!state.driveConfigured) {
                // The setup card's button reuses the folder picker callback and offers the local
                // folder instead of Drive.
                DriveSetupCard(onUseFolder = onChooseFolder)
            } else if (s.driveAccount != null) {
                // A null onClick makes this row display-only, with no click handling or ripple.
                ActionRow(
                    icon = Icons.Filled.Cloud,
                    title = stringResource(R.string.backup_drive_connected, s.driveAccount),
                    summary = stringResource(R.string.backup_drive_connect_summary),
                    onClick = null,
                )
                ActionRow(
                    icon = Icons.Filled.CloudOff,
                    title = stringResource(R.string.backup_drive_disconnect),
                    summary = null,
                    onClick = onDisconnectDrive,
                )
            } else {
                // A message from the ViewModel, if present, replaces the default connect summary.
                ActionRow(
                    icon = Icons.Filled.Cloud,
                    title = stringResource(R.string.backup_drive_connect),
                    summary = state.driveMessage
                        ?: stringResource(R.string.backup_drive_connect_summary),
                    onClick = onConnectDrive,
                )
            }
        }
    }
}

/**
 * Shown in place of Drive controls when Drive is not configured: a title row, setup steps text and
 * a full-width button with a 48dp minimum touch height.
 */
@Composable
private fun DriveSetupCard(onUseFolder: () -> Unit) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Filled.CloudOff, null, size = 38.dp)
            Text(
                stringResource(R.string.backup_drive_setup_title),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
        Text(
            stringResource(R.string.backup_drive_setup_steps),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp),
        )
        Button(
            onClick = onUseFolder,
            shape = MaterialTheme.shapes.small,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.backup_drive_use_folder)) }
    }
}

/**
 * The order of branches decides which status wins: not configured comes before any work state, and
 * Running and Waiting come before last-run history. For example, a configured backup with work
 * idle and lastRunMillis 0 shows the never-run text. A non-zero value is formatted as a short date
 * and time in the device's default locale, followed by the last uploaded count and the running
 * total.
 */
@Composable
private fun statusText(state: BackupUiState): String = when {
    !state.settings.configured -> stringResource(R.string.backup_status_not_set)
    state.work == BackupWorkState.Running -> stringResource(R.string.backup_status_running)
    state.work == BackupWorkState.Waiting -> stringResource(R.string.backup_status_waiting)
    state.status.lastRunMillis == 0L -> stringResource(R.string.backup_status_never)
    else -> stringResource(
        R.string.backup_status_last,
        DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
        ).format(Date(state.status.lastRunMillis)),
        state.status.lastUploaded,
        state.status.backedUpTotal,
    )
}

/**
 * Wraps a section in a full-width, non-highlighted NeonTile with tight 4dp padding, so the list
 * items inside supply their own spacing.
 */
@Composable
private fun Group(content: @Composable ColumnScope.() -> Unit) {
    NeonTile(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = 4.dp,
        content = content,
    )
}

/**
 * A null onClick leaves the row without a clickable modifier, and a null summary leaves out the
 * supporting slot entirely rather than drawing an empty Text, so the row keeps its single-line
 * height.
 */
@Composable
private fun ActionRow(
    icon: ImageVector,
    title: String,
    summary: String?,
    onClick: (() -> Unit)?,
) {
    ListItem(
        headlineContent = { Text(title) },
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        supportingContent = summary?.let { { Text(it) } },
        leadingContent = { IconBadge(icon, null, size = 38.dp) },
        colors = clearListItemColors(),
    )
}

/**
 * Tapping anywhere on the row calls onChange with the inverse of checked, the same value the
 * Switch itself would send, so both targets give the same result.
 */
@Composable
private fun SwitchLine(
    title: String,
    summary: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable { onChange(!checked) },
        supportingContent = { Text(summary) },
        trailingContent = {
            Switch(checked = checked, onCheckedChange = onChange, colors = appSwitchColors())
        },
        colors = clearListItemColors(),
    )
}
