package com.zenberex.app.presentation.settings

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhoneDisabled
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenberex.app.R
import com.zenberex.app.domain.model.AudioSourceOption
import com.zenberex.app.domain.settings.AppSettings
import com.zenberex.app.presentation.components.IconBadge
import com.zenberex.app.presentation.components.NeonTile
import com.zenberex.app.presentation.components.SectionCaption

/**
 * Connected Settings screen: recording, audio, Samsung, location and text options from
 * [SettingsViewModel], and the ways to Backup, Diagnostics, the Setup checklist, the setup guide
 * and Themes. Turning location tracking or the text log on asks for their permissions first.
 */
@Composable
fun SettingsRoute(
    onOpenBackup: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onRerunGuide: () -> Unit,
    onOpenSetup: () -> Unit,
    onOpenThemes: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val s by viewModel.settings.collectAsStateWithLifecycle()
    val locations by viewModel.locations.collectAsStateWithLifecycle()
    val texts by viewModel.texts.collectAsStateWithLifecycle()
    var dialog by remember { mutableStateOf<SettingsDialog?>(null) }

    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) viewModel.setSamsungFolder(uri)
    }
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.any { it }) viewModel.setLocationTracking(true)
    }
    val smsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r[Manifest.permission.RECEIVE_SMS] == true) viewModel.setTextLog(true)
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SectionCaption(stringResource(R.string.settings_section_recording))
        Group {
            ToggleRow(stringResource(R.string.settings_auto_record), stringResource(R.string.settings_auto_record_summary),
                s.autoRecordEnabled, onChange = viewModel::setAutoRecord)
            ToggleRow(stringResource(R.string.settings_record_incoming), null, s.recordIncoming, onChange = viewModel::setRecordIncoming)
            ToggleRow(stringResource(R.string.settings_record_outgoing), null, s.recordOutgoing, onChange = viewModel::setRecordOutgoing)
            ToggleRow(stringResource(R.string.settings_speakerphone), stringResource(R.string.settings_speakerphone_summary),
                s.speakerphoneDuringRecording, onChange = viewModel::setSpeakerphone)
            ToggleRow(stringResource(R.string.settings_reliable), stringResource(R.string.settings_reliable_summary),
                s.reliableMode, onChange = viewModel::setReliableMode)
            ActionRow(Icons.Filled.PhoneDisabled, stringResource(R.string.settings_excluded),
                if (s.excludedNumbers.isEmpty()) stringResource(R.string.settings_excluded_none)
                else s.excludedNumbers.sorted().joinToString(", ")) { dialog = SettingsDialog.Excluded }
            ActionRow(Icons.Filled.Mic, stringResource(R.string.settings_sources),
                s.audioSourceOrder.joinToString(" › ") { it.label }) { dialog = SettingsDialog.Sources }
            AutoDeleteRow(s.autoDeleteAfterDays, viewModel::setAutoDeleteDays)
        }

        Group {
            AudioSettingsSection(s, viewModel.agcAvailable, viewModel.nsAvailable, viewModel.audioActions)
        }

        SectionCaption(stringResource(R.string.settings_section_samsung))
        Group {
            ToggleRow(stringResource(R.string.settings_samsung_show), stringResource(R.string.settings_samsung_show_summary),
                s.showSamsungRecordings, onChange = viewModel::setShowSamsung)
            ActionRow(Icons.Filled.Folder, stringResource(R.string.settings_samsung_folder),
                s.samsungFolderUri?.let { stringResource(R.string.settings_samsung_folder_current, folderName(it)) }
                    ?: stringResource(R.string.settings_samsung_folder_summary)) { runCatching { folderLauncher.launch(null) } }
            if (s.samsungFolderUri != null) {
                ActionRow(Icons.Filled.FolderOff, stringResource(R.string.settings_samsung_folder_clear), null) {
                    viewModel.setSamsungFolder(null)
                }
            }
        }

        SectionCaption(stringResource(R.string.settings_section_location))
        Group {
            ToggleRow(stringResource(R.string.settings_location_tracking), stringResource(R.string.settings_location_tracking_summary),
                s.locationTracking) { on ->
                if (on) locationLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                else viewModel.setLocationTracking(false)
            }
            ToggleRow(stringResource(R.string.settings_lock_on_sound), stringResource(R.string.settings_lock_on_sound_summary),
                s.lockOnSound, onChange = viewModel::setLockOnSound)
            ActionRow(Icons.Filled.LocationOff, stringResource(R.string.settings_location_clear),
                pluralStringResource(R.plurals.settings_location_count, locations.size, locations.size),
                enabled = locations.isNotEmpty()) { dialog = SettingsDialog.ClearLocations }
        }

        SectionCaption(stringResource(R.string.settings_section_texts))
        Group {
            ToggleRow(stringResource(R.string.settings_text_log), stringResource(R.string.settings_text_log_summary),
                s.textLogEnabled) { on ->
                if (on) smsLauncher.launch(arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS))
                else viewModel.setTextLog(false)
            }
            ToggleRow(stringResource(R.string.settings_text_location), stringResource(R.string.settings_text_location_summary),
                s.textLocation, onChange = viewModel::setTextLocation)
            ToggleRow(stringResource(R.string.settings_text_backup), stringResource(R.string.settings_text_backup_summary),
                s.textBackupExport, onChange = viewModel::setTextBackupExport)
            ActionRow(Icons.Filled.DeleteForever, stringResource(R.string.settings_text_delete),
                pluralStringResource(R.plurals.settings_text_count, texts.size, texts.size),
                enabled = texts.isNotEmpty()) { dialog = SettingsDialog.DeleteTexts }
        }

        SectionCaption(stringResource(R.string.settings_section_more))
        Group {
            ActionRow(Icons.Filled.Backup, stringResource(R.string.settings_backup), stringResource(R.string.settings_backup_summary), onClick = onOpenBackup)
            ActionRow(Icons.Filled.Checklist, stringResource(R.string.settings_setup), stringResource(R.string.settings_setup_summary), onClick = onOpenSetup)
            ActionRow(Icons.Filled.Restore, stringResource(R.string.settings_rerun_guide), stringResource(R.string.settings_rerun_guide_summary), onClick = onRerunGuide)
            ActionRow(Icons.Filled.Palette, stringResource(R.string.nav_themes), null, onClick = onOpenThemes)
            ActionRow(Icons.Filled.BugReport, stringResource(R.string.settings_diagnostics), stringResource(R.string.settings_diagnostics_summary), onClick = onOpenDiagnostics)
        }
    }

    when (dialog) {
        SettingsDialog.Excluded -> ExcludedDialog(s, viewModel::addExcludedNumber, viewModel::removeExcludedNumber) { dialog = null }
        SettingsDialog.Sources -> SourcesDialog(s.audioSourceOrder, viewModel::setAudioSourceOrder) { dialog = null }
        SettingsDialog.ClearLocations -> ConfirmDialog(stringResource(R.string.settings_location_clear_confirm), { viewModel.clearLocationHistory() }) { dialog = null }
        SettingsDialog.DeleteTexts -> ConfirmDialog(stringResource(R.string.settings_text_delete_confirm), { viewModel.deleteTextLog() }) { dialog = null }
        null -> Unit
    }
}

private enum class SettingsDialog { Excluded, Sources, ClearLocations, DeleteTexts }

/** The last path segment of a SAF tree URI, e.g. "Call" for `primary:Recordings/Call`. */
private fun folderName(uri: String): String =
    android.net.Uri.decode(uri).substringAfterLast(':').substringAfterLast('/').ifEmpty { uri }

@Composable
private fun Group(content: @Composable ColumnScope.() -> Unit) {
    NeonTile(modifier = Modifier.fillMaxWidth(), contentPadding = 4.dp, content = content)
}

@Composable
private fun ActionRow(
    icon: ImageVector,
    title: String,
    summary: String?,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        supportingContent = summary?.let { { Text(it) } },
        leadingContent = { IconBadge(icon, null, size = 38.dp) },
        colors = clearListItemColors(),
    )
}

/** Auto-delete age, one of [AppSettings.AUTO_DELETE_CHOICES] (0 = never). */
@Composable
private fun AutoDeleteRow(days: Int, onChoose: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        ActionRow(Icons.Filled.Timer, stringResource(R.string.settings_auto_delete), autoDeleteLabel(days)) { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            AppSettings.AUTO_DELETE_CHOICES.forEach { choice ->
                DropdownMenuItem(text = { Text(autoDeleteLabel(choice)) }, onClick = { open = false; onChoose(choice) })
            }
        }
    }
}

@Composable
private fun autoDeleteLabel(days: Int): String =
    if (days <= 0) stringResource(R.string.settings_auto_delete_never)
    else pluralStringResource(R.plurals.settings_auto_delete_days, days, days)

@Composable
private fun ExcludedDialog(
    s: AppSettings,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var number by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_excluded)) },
        text = {
            Column {
                s.excludedNumbers.sorted().forEach { n ->
                    ListItem(
                        headlineContent = { Text(n) },
                        trailingContent = {
                            IconButton(onClick = { onRemove(n) }) {
                                Icon(Icons.Filled.Close, stringResource(R.string.settings_excluded_remove))
                            }
                        },
                        colors = clearListItemColors(),
                    )
                }
                OutlinedTextField(
                    value = number,
                    onValueChange = { number = it },
                    label = { Text(stringResource(R.string.settings_excluded_hint)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
            }
        },
        confirmButton = {
            TextButton(enabled = number.isNotBlank(), onClick = { onAdd(number); number = "" }) {
                Text(stringResource(R.string.settings_excluded_add))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_done)) } },
    )
}

/** Capture-source priority: tapping a source moves it to the front; Reset restores the default order. */
@Composable
private fun SourcesDialog(
    order: List<AudioSourceOption>,
    onOrder: (List<AudioSourceOption>) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_sources)) },
        text = {
            Column {
                Text(stringResource(R.string.settings_sources_help), style = MaterialTheme.typography.bodySmall)
                (order + AudioSourceOption.entries.filterNot { it in order }).forEach { option ->
                    val rank = order.indexOf(option)
                    ListItem(
                        headlineContent = { Text(option.label) },
                        leadingContent = { Text(if (rank >= 0) "${rank + 1}" else "–") },
                        modifier = Modifier.clickable { onOrder(listOf(option) + order.filterNot { it == option }) },
                        colors = clearListItemColors(),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_done)) } },
        dismissButton = {
            TextButton(onClick = { onOrder(AudioSourceOption.DEFAULT_ORDER) }) { Text(stringResource(R.string.settings_sources_reset)) }
        },
    )
}

@Composable
private fun ConfirmDialog(message: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(message) },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text(stringResource(R.string.settings_confirm_delete)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_cancel)) } },
    )
}
