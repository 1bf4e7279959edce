package com.zenberex.app.presentation.recordings

import android.app.Activity
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenberex.app.R
import com.zenberex.app.data.repository.IntentSenderConsentRequest
import com.zenberex.app.domain.model.Recording
import com.zenberex.app.domain.setup.SetupProgress
import com.zenberex.app.domain.usecase.DirectionFilter
import com.zenberex.app.domain.usecase.NameValidation
import com.zenberex.app.domain.usecase.RecordingGroup
import com.zenberex.app.domain.usecase.ValidateRecordingNameUseCase
import com.zenberex.app.presentation.components.CircleIconButton
import com.zenberex.app.presentation.components.NeonTile
import com.zenberex.app.presentation.components.PillChip
import com.zenberex.app.presentation.components.SectionCaption
import com.zenberex.app.presentation.components.StatBlock
import com.zenberex.app.presentation.location.LocalCallLocations
import com.zenberex.app.presentation.location.LocationChip
import com.zenberex.app.presentation.location.PlayRequests
import com.zenberex.app.presentation.location.pinIcon
import com.zenberex.app.presentation.theme.LocalAppStyle
import com.zenberex.app.presentation.util.shareRecordings
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** How far the skip buttons jump. */
private const val SKIP_MS = 10_000L

/**
 * The Recordings tab: the library grouped by day under a stats header, with search, direction
 * and starred filters, per-row play / star / sound / rename / share / delete, long-press
 * selection, the player sheet and mini player, and the system consent prompt for changes to
 * other apps' files. Errors and confirmations go to [snackbarHostState]; the setup banner calls
 * [onOpenSetup]. A play request from the Location tab ([PlayRequests]) opens that recording.
 */
@Composable
fun RecordingsRoute(
    snackbarHostState: SnackbarHostState,
    onOpenSetup: () -> Unit,
    viewModel: RecordingsViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val locations by viewModel.locations.collectAsStateWithLifecycle()
    val setup by viewModel.setupProgress.collectAsStateWithLifecycle()
    val playRequest by PlayRequests.pending.collectAsStateWithLifecycle()

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh()
        viewModel.refreshSetup()
    }
    // Waits for the library to hold the requested recording, then opens it once.
    LaunchedEffect(playRequest, state.library) {
        if (playRequest != null) viewModel.consumePlayRequest()
    }

    val consentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result -> viewModel.onConsentResult(result.resultCode == Activity.RESULT_OK) }
    LaunchedEffect(state.pendingConsent) {
        val request = state.pendingConsent as? IntentSenderConsentRequest ?: return@LaunchedEffect
        consentLauncher.launch(IntentSenderRequest.Builder(request.intentSender).build())
    }

    LaunchedEffect(state.errorMessage) {
        val message = state.errorMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.onErrorShown()
    }
    LaunchedEffect(state.infoMessage) {
        val message = state.infoMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.onInfoShown()
    }

    BackHandler(enabled = state.selectionMode) { viewModel.onClearSelection() }

    CompositionLocalProvider(LocalCallLocations provides locations) {
        RecordingsScreen(state = state, setup = setup, viewModel = viewModel, onOpenSetup = onOpenSetup)
    }
}

@Composable
private fun RecordingsScreen(
    state: RecordingsUiState,
    setup: SetupProgress,
    viewModel: RecordingsViewModel,
    onOpenSetup: () -> Unit,
) {
    val context = LocalContext.current
    val nowPlaying = state.nowPlaying
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            if (state.selectionMode) {
                SelectionBar(
                    count = state.selectedIds.size,
                    onClear = viewModel::onClearSelection,
                    onSelectAll = viewModel::onSelectAll,
                    onShare = { context.shareRecordings(state.selectedRecordings) },
                    onDelete = viewModel::onDeleteSelectedClick,
                )
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp, end = 16.dp, top = 8.dp,
                    bottom = if (nowPlaying != null) 112.dp else 24.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (!setup.complete) {
                    item(key = "setup") { SetupBanner(setup, onOpenSetup) }
                }
                item(key = "stats") { StatsHeader(state) }
                item(key = "search") { SearchField(state.query, viewModel::onQueryChange) }
                item(key = "filters") {
                    Filters(
                        direction = state.direction,
                        starredOnly = state.starredOnly,
                        onDirection = viewModel::onDirectionFilter,
                        onStarredOnly = viewModel::onStarredOnlyToggle,
                    )
                }
                when {
                    state.isLoading -> item(key = "loading") {
                        Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                    state.groups.isEmpty() -> item(key = "empty") {
                        Text(
                            stringResource(
                                if (state.totalCount == 0) R.string.recordings_empty else R.string.recordings_no_match,
                            ),
                            modifier = Modifier.fillMaxWidth().padding(32.dp),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    else -> state.groups.forEach { group ->
                        item(key = "day-${group.date}") { SectionCaption(dayLabel(group)) }
                        items(group.recordings, key = { it.id }) { recording ->
                            RecordingRow(
                                recording = recording,
                                selectionMode = state.selectionMode,
                                selected = recording.id in state.selectedIds,
                                current = state.playback.recordingId == recording.id,
                                playing = state.playback.recordingId == recording.id && state.playback.isPlaying,
                                viewModel = viewModel,
                            )
                        }
                    }
                }
            }
        }
        if (nowPlaying != null && !state.playerPresented) {
            MiniPlayer(
                recording = nowPlaying,
                state = state,
                onOpen = viewModel::onShowPlayer,
                onPlayPause = { viewModel.onPlayPauseClick(nowPlaying) },
                onSkip = viewModel::onSkip,
                modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
            )
        }
    }

    if (state.playerPresented && nowPlaying != null) {
        PlayerSheet(recording = nowPlaying, state = state, viewModel = viewModel)
    }
    state.soundSheet?.let { sheet ->
        SoundAdjustmentSheet(
            state = sheet,
            effectsSupport = state.playback.effectsSupport,
            isPlayingThis = state.playback.recordingId == sheet.recording.id,
            onChange = viewModel::onAdjustmentChange,
            onCommit = viewModel::onAdjustmentCommit,
            onReset = viewModel::onAdjustmentReset,
            onExport = viewModel::onExportAdjusted,
            onDismiss = viewModel::onSoundSheetDismiss,
        )
    }
    state.renameDialog?.let { dialog ->
        RenameDialog(
            dialog = dialog,
            onTextChange = viewModel::onRenameTextChange,
            onConfirm = viewModel::onRenameConfirm,
            onDismiss = viewModel::onRenameDismiss,
        )
    }
    state.deleteTarget?.let { target ->
        ConfirmDeleteDialog(
            title = stringResource(R.string.recordings_delete_title),
            text = stringResource(R.string.recordings_delete_body, target.title),
            onConfirm = viewModel::onDeleteConfirm,
            onDismiss = viewModel::onDeleteDismiss,
        )
    }
    if (state.bulkDeleteConfirm) {
        val count = state.selectedIds.size
        ConfirmDeleteDialog(
            title = pluralStringResource(R.plurals.recordings_bulk_delete_title, count, count),
            text = stringResource(R.string.recordings_bulk_delete_body),
            onConfirm = viewModel::onBulkDeleteConfirm,
            onDismiss = viewModel::onBulkDeleteDismiss,
        )
    }
}

/** "Finish setup" banner: how many required steps are done; a tap leads to Setup. */
@Composable
private fun SetupBanner(setup: SetupProgress, onOpenSetup: () -> Unit) {
    NeonTile(modifier = Modifier.fillMaxWidth(), highlighted = true, onClick = onOpenSetup) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Checklist, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(stringResource(R.string.recordings_setup_title), style = MaterialTheme.typography.titleSmall)
                Text(
                    stringResource(R.string.recordings_setup_body, setup.done, setup.total),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    }
}

/** Today and total counts, then storage used and total length of the whole library. */
@Composable
private fun StatsHeader(state: RecordingsUiState) {
    val context = LocalContext.current
    NeonTile(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            StatBlock(value = state.stats.today.toString(), caption = stringResource(R.string.recordings_stat_today))
            StatBlock(value = state.stats.total.toString(), caption = stringResource(R.string.recordings_stat_total))
        }
        Text(
            stringResource(
                R.string.recordings_stat_storage,
                Formatter.formatShortFileSize(context, state.stats.storageBytes),
                formatDuration(state.stats.totalDurationMs),
            ),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = CircleShape,
        placeholder = { Text(stringResource(R.string.recordings_search_hint)) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = if (query.isEmpty()) null else {
            {
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.recordings_search_clear))
                }
            }
        },
    )
}

/** Direction filter (segmented buttons in the Emerald style, pills otherwise) and the starred pill. */
@Composable
private fun Filters(
    direction: DirectionFilter,
    starredOnly: Boolean,
    onDirection: (DirectionFilter) -> Unit,
    onStarredOnly: () -> Unit,
) {
    val starred = stringResource(R.string.recordings_filter_starred)
    if (LocalAppStyle.current.segmentedFilters) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SingleChoiceSegmentedButtonRow(Modifier.weight(1f)) {
                DirectionFilter.entries.forEachIndexed { i, d ->
                    SegmentedButton(
                        shape = SegmentedButtonDefaults.itemShape(i, DirectionFilter.entries.size),
                        selected = direction == d,
                        onClick = { onDirection(d) },
                    ) { Text(directionLabel(d), maxLines = 1) }
                }
            }
            PillChip(selected = starredOnly, onClick = onStarredOnly, label = starred, leadingIcon = Icons.Filled.Star)
        }
    } else {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            DirectionFilter.entries.forEach { d ->
                PillChip(selected = direction == d, onClick = { onDirection(d) }, label = directionLabel(d))
            }
            PillChip(selected = starredOnly, onClick = onStarredOnly, label = starred, leadingIcon = Icons.Filled.Star)
        }
    }
}

@Composable
private fun directionLabel(d: DirectionFilter): String = stringResource(
    when (d) {
        DirectionFilter.All -> R.string.recordings_filter_all
        DirectionFilter.Incoming -> R.string.recordings_filter_incoming
        DirectionFilter.Outgoing -> R.string.recordings_filter_outgoing
    },
)

/**
 * One recording. Outside selection mode a tap opens the player and the leading button plays or
 * pauses; in selection mode a tap toggles the row. A long press starts selection.
 */
@Composable
private fun RecordingRow(
    recording: Recording,
    selectionMode: Boolean,
    selected: Boolean,
    current: Boolean,
    playing: Boolean,
    viewModel: RecordingsViewModel,
) {
    val context = LocalContext.current
    val location = LocalCallLocations.current[recording.uri]
    NeonTile(
        modifier = Modifier.fillMaxWidth(),
        highlighted = selected || current,
        contentPadding = 12.dp,
        onClick = {
            if (selectionMode) viewModel.onToggleSelected(recording) else viewModel.onOpenPlayer(recording)
        },
        onLongClick = { viewModel.onLongPress(recording) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (selectionMode) {
                Icon(
                    if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(44.dp).padding(10.dp),
                )
            } else {
                PlayPauseButton(playing, 44.dp, filled = current) { viewModel.onPlayPauseClick(recording) }
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                val headline = recording.contactName ?: recording.phoneNumber ?: recording.title
                Text(headline, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (headline != recording.title) {
                    Text(
                        recording.title,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        recording.direction.pinIcon(),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        listOf(
                            formatTime(recording.callStartedAtMillis),
                            formatDuration(recording.durationMs),
                            Formatter.formatShortFileSize(context, recording.sizeBytes),
                        ).joinToString(" · "),
                        modifier = Modifier.padding(start = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (location != null) LocationChip(location.best, Modifier.padding(top = 4.dp))
            }
            if (!selectionMode) {
                IconButton(onClick = { viewModel.onStarToggle(recording) }) {
                    Icon(
                        if (recording.starred) Icons.Filled.Star else Icons.Filled.StarBorder,
                        contentDescription = stringResource(
                            if (recording.starred) R.string.recordings_unstar else R.string.recordings_star,
                        ),
                        tint = if (recording.starred) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                RowMenu(
                    onSound = { viewModel.onSoundClick(recording) },
                    onRename = { viewModel.onRenameClick(recording) },
                    onShare = { context.shareRecordings(listOf(recording)) },
                    onDelete = { viewModel.onDeleteClick(recording) },
                )
            }
        }
    }
}

@Composable
private fun RowMenu(onSound: () -> Unit, onRename: () -> Unit, onShare: () -> Unit, onDelete: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.recordings_more))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            MenuItem(R.string.recordings_sound, Icons.Filled.GraphicEq) { open = false; onSound() }
            MenuItem(R.string.recordings_rename, Icons.Filled.Edit) { open = false; onRename() }
            MenuItem(R.string.recordings_share, Icons.Filled.Share) { open = false; onShare() }
            MenuItem(R.string.recordings_delete, Icons.Filled.Delete) { open = false; onDelete() }
        }
    }
}

@Composable
private fun MenuItem(label: Int, icon: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(stringResource(label)) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        onClick = onClick,
    )
}

/** Selection mode's bar: leave, count, select all, share, delete. */
@Composable
private fun SelectionBar(
    count: Int,
    onClear: () -> Unit,
    onSelectAll: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClear) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.recordings_selection_clear))
        }
        Text(
            pluralStringResource(R.plurals.recordings_selected, count, count),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        IconButton(onClick = onSelectAll) {
            Icon(Icons.Filled.SelectAll, contentDescription = stringResource(R.string.recordings_select_all))
        }
        IconButton(onClick = onShare) {
            Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.recordings_share))
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.recordings_delete))
        }
    }
}

/** The bar over the list while something is loaded and the sheet is closed; a tap reopens the sheet. */
@Composable
private fun MiniPlayer(
    recording: Recording,
    state: RecordingsUiState,
    onOpen: () -> Unit,
    onPlayPause: () -> Unit,
    onSkip: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val playback = state.playback
    NeonTile(modifier = modifier.fillMaxWidth(), highlighted = true, onClick = onOpen, contentPadding = 8.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                recording.contactName ?: recording.title,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            SkipButton(-SKIP_MS, onSkip)
            PlayPauseButton(playback.isPlaying, 40.dp, onClick = onPlayPause)
            SkipButton(SKIP_MS, onSkip)
        }
        LinearProgressIndicator(
            progress = { if (playback.durationMs > 0) playback.positionMs.toFloat() / playback.durationMs else 0f },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        )
    }
}

/** The full player: seek bar with times, skip back / play-pause / skip forward, sound and share. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayerSheet(recording: Recording, state: RecordingsUiState, viewModel: RecordingsViewModel) {
    val context = LocalContext.current
    val playback = state.playback
    val duration = (if (playback.durationMs > 0) playback.durationMs else recording.durationMs).coerceAtLeast(1L)
    // While the thumb is dragged the slider shows the drag; the seek happens on release.
    var scrub by remember { mutableStateOf<Float?>(null) }
    ModalBottomSheet(onDismissRequest = viewModel::onPlayerDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text(
                recording.contactName ?: recording.phoneNumber ?: recording.title,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                recording.title,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(16.dp))
            val seekLabel = stringResource(R.string.recordings_seek)
            Slider(
                value = scrub ?: playback.positionMs.coerceIn(0L, duration).toFloat(),
                onValueChange = { scrub = it },
                onValueChangeFinished = {
                    scrub?.let { viewModel.onSeek(recording, it.toLong()) }
                    scrub = null
                },
                valueRange = 0f..duration.toFloat(),
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = seekLabel },
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(formatDuration(scrub?.toLong() ?: playback.positionMs), style = MaterialTheme.typography.labelSmall)
                Text(formatDuration(duration), style = MaterialTheme.typography.labelSmall)
            }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SkipButton(-SKIP_MS, viewModel::onSkip)
                Spacer(Modifier.width(16.dp))
                PlayPauseButton(playback.isPlaying, 64.dp) { viewModel.onPlayPauseClick(recording) }
                Spacer(Modifier.width(16.dp))
                SkipButton(SKIP_MS, viewModel::onSkip)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                TextButton(onClick = { viewModel.onSoundClick(recording) }) {
                    Icon(Icons.Filled.GraphicEq, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
                    Text(stringResource(R.string.recordings_sound))
                }
                TextButton(onClick = { context.shareRecordings(listOf(recording)) }) {
                    Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
                    Text(stringResource(R.string.recordings_share))
                }
            }
        }
    }
}

/** Play or pause, as [playing] says. */
@Composable
private fun PlayPauseButton(playing: Boolean, size: Dp, filled: Boolean = true, onClick: () -> Unit) {
    CircleIconButton(
        icon = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        contentDescription = stringResource(if (playing) R.string.recordings_pause else R.string.recordings_play),
        onClick = onClick,
        size = size,
        filled = filled,
    )
}

/** Ten seconds back (negative [deltaMs]) or forward. */
@Composable
private fun SkipButton(deltaMs: Long, onSkip: (Long) -> Unit) {
    IconButton(onClick = { onSkip(deltaMs) }) {
        if (deltaMs < 0) Icon(Icons.Filled.Replay10, contentDescription = stringResource(R.string.recordings_skip_back))
        else Icon(Icons.Filled.Forward10, contentDescription = stringResource(R.string.recordings_skip_forward))
    }
}

/** Rename with the extension kept; the validation error shows under the field. */
@Composable
private fun RenameDialog(
    dialog: RenameDialogState,
    onTextChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.recordings_rename_title)) },
        text = {
            OutlinedTextField(
                value = dialog.text,
                onValueChange = onTextChange,
                singleLine = true,
                isError = dialog.error != null,
                suffix = { Text(".${dialog.recording.extension}") },
                supportingText = dialog.error?.let { error -> { Text(nameErrorText(error)) } },
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.recordings_rename)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.recordings_cancel)) }
        },
    )
}

@Composable
private fun nameErrorText(error: NameValidation): String = when (error) {
    NameValidation.Blank -> stringResource(R.string.recordings_name_blank)
    NameValidation.TooLong -> stringResource(R.string.recordings_name_too_long, ValidateRecordingNameUseCase.MAX_LENGTH)
    NameValidation.InvalidCharacters -> stringResource(R.string.recordings_name_invalid)
    is NameValidation.Valid -> ""
}

@Composable
private fun ConfirmDeleteDialog(title: String, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.recordings_delete), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.recordings_cancel)) }
        },
    )
}

/** "Today", "Yesterday" or the localized date of a day group. */
@Composable
private fun dayLabel(group: RecordingGroup): String {
    val today = LocalDate.now()
    return when (group.date) {
        today -> stringResource(R.string.recordings_today)
        today.minusDays(1) -> stringResource(R.string.recordings_yesterday)
        else -> group.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }
}

private fun formatTime(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))

/** m:ss, or h:mm:ss from an hour up. */
private fun formatDuration(ms: Long): String {
    val total = ms.coerceAtLeast(0L) / 1000
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
