/*
 * Renders the audio part of a settings screen: two playback-default sliders, then a recording
 * engine switch that gates a mic-gain slider and three processing toggles. Every control reads its
 * shown state from the AppSettings snapshot passed in and reports changes only through the
 * AudioSettingsActions callbacks, so what it shows changes only when the caller recomposes with
 * new settings. Sliders go through CommitSlider, which keeps drag state locally and reports once
 * per gesture. Toggles go through ToggleRow, where the whole row is the touch target. The AGC and
 * noise-suppression rows also depend on availability flags supplied by the caller.
 */
package com.zenberex.app.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenberex.app.R
import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.audio.RecordingEngine
import com.zenberex.app.domain.audio.RecordingProcessing
import com.zenberex.app.domain.settings.AppSettings
import com.zenberex.app.presentation.components.appSwitchColors
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Settings block for default playback boost/volume and the recording-audio
 * processing chain. The continuous sliders use [CommitSlider] so their
 * commits happen on drag-finish, not every drag frame.
 */
@Composable
fun AudioSettingsSection(
    settings: AppSettings,
    agcAvailable: Boolean,
    nsAvailable: Boolean,
    actions: AudioSettingsActions,
) {
    Text(
        text = stringResource(R.string.settings_playback_defaults),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.secondary,
        modifier = Modifier.padding(start = 16.dp, top = 8.dp),
    )
    // With steps 19 over 0..1 the slider snaps to 0, 0.05, ..., 1. The label shows "Off" at 0 and
    // a rounded percentage otherwise, so 0.35 reads "35%".
    CommitSlider(
        label = stringResource(R.string.settings_default_boost),
        value = settings.playbackBoostDefault,
        range = 0f..1f,
        steps = 19, // 20 equal increments = 5% granularity
        format = { v -> if (v <= 0f) "Off" else "${(v * 100).roundToInt()}%" },
        onCommit = actions.onDefaultBoost,
    )
    // The format puts a literal plus sign before the rounded value, so 7f reads "+7 dB", using the
    // device locale for the digits.
    CommitSlider(
        label = stringResource(R.string.settings_default_volume),
        value = settings.playbackVolumeDefaultDb,
        range = 0f..AudioAdjustment.MAX_VOLUME_DB,
        steps = 14, // 15 equal increments = 1dB granularity
        format = { v -> String.format(Locale.getDefault(), "+%.0f dB", v) },
        onCommit = actions.onDefaultVolume,
    )

    Text(
        text = stringResource(R.string.settings_recording_audio),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.secondary,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp),
    )

    // Computed once per composition from the stored engine, this flag enables the mic-gain slider
    // and the auto-level, AGC and noise-suppression rows.
    val enhanced = settings.recordingEngine == RecordingEngine.Enhanced

    // Engine selector (Standard vs Enhanced).
    ToggleRow(
        title = stringResource(R.string.settings_engine),
        summary = stringResource(R.string.settings_engine_summary),
        checked = enhanced,
        onChange = { enabled ->
            actions.onEngine(if (enabled) RecordingEngine.Enhanced else RecordingEngine.Standard)
        },
    )

    // Mic gain — only adjustable with the Enhanced engine.
    CommitSlider(
        label = stringResource(R.string.settings_mic_gain),
        value = settings.micGainDb,
        range = RecordingProcessing.MIN_MIC_GAIN_DB..RecordingProcessing.MAX_MIC_GAIN_DB,
        steps = 29, // 30 equal increments = 1dB granularity
        format = { v -> String.format(Locale.getDefault(), "%+.0f dB", v) },
        onCommit = actions.onMicGain,
        enabled = enhanced,
    )

    // When the engine is Standard the switch still shows the stored auto-level value but is
    // disabled, and the summary explains why.
    ToggleRow(
        title = stringResource(R.string.settings_auto_level),
        summary = if (enhanced) {
            stringResource(R.string.settings_auto_level_summary)
        } else {
            stringResource(R.string.settings_needs_enhanced)
        },
        checked = settings.autoLevelRecording,
        enabled = enhanced,
        onChange = actions.onAutoLevel,
    )

    // The switch shows on only when the stored setting is on and the effect is available, so an
    // unavailable effect reads off without the stored value being changed here. The unavailable
    // message takes priority over the engine message, and with both conditions met there is no
    // summary line.
    ToggleRow(
        title = stringResource(R.string.settings_agc),
        summary = when {
            !agcAvailable -> stringResource(R.string.settings_effect_unavailable)
            !enhanced -> stringResource(R.string.settings_needs_enhanced)
            else -> null
        },
        checked = settings.autoGainControl && agcAvailable,
        enabled = enhanced && agcAvailable,
        onChange = actions.onAgc,
    )

    // Works like the AGC row, except that when the effect is usable and the engine is Enhanced it
    // shows its own summary instead of none.
    ToggleRow(
        title = stringResource(R.string.settings_ns),
        summary = when {
            !nsAvailable -> stringResource(R.string.settings_effect_unavailable)
            !enhanced -> stringResource(R.string.settings_needs_enhanced)
            else -> stringResource(R.string.settings_ns_summary)
        },
        checked = settings.noiseSuppressor && nsAvailable,
        enabled = enhanced && nsAvailable,
        onChange = actions.onNs,
    )
}

/**
 * Shared row with a title, an optional summary and a display-only switch. When enabled is false,
 * toggleable ignores taps and the switch is drawn disabled.
 */
@Composable
internal fun ToggleRow(
    title: String,
    summary: String?,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    // A null summary turns into a null supporting slot, so the row has no second line rather than
    // an empty one.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = summary?.let { { Text(it) } },
        trailingContent = {
            Switch(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
                colors = appSwitchColors(),
            )
        },
        colors = clearListItemColors(),
        // The Switch has a null onCheckedChange and only shows the state; the
        // whole row handles the toggle through toggleable (Role.Switch).
        modifier = Modifier.toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = onChange,
        ),
    )
}

/**
 * A slider whose continuous drags only update local state (live value label)
 * and commit the final value to the caller through [onCommit] on
 * drag-finish — so the caller is notified once per gesture, not once per
 * drag frame.
 */
@Composable
private fun CommitSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    format: (Float) -> String,
    onCommit: (Float) -> Unit,
    enabled: Boolean = true,
) {
    // Resynchronize local state whenever the incoming value changes.
    var local by remember(value) { mutableFloatStateOf(value) }
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(text = label, style = MaterialTheme.typography.bodyLarge)
            // The value text formats the local state, so it follows the thumb during a drag before
            // anything is committed.
            Text(text = format(local), style = MaterialTheme.typography.bodyLarge)
        }
        // Drag frames only write local. When the gesture ends, local holds the last snapped value
        // and is passed to onCommit. If the caller's value changes, remember(value) recreates
        // local from it.
        Slider(
            value = local,
            onValueChange = { local = it },
            modifier = Modifier.semantics { contentDescription = label },
            enabled = enabled,
            valueRange = range,
            steps = steps,
            onValueChangeFinished = { onCommit(local) },
        )
    }
}
