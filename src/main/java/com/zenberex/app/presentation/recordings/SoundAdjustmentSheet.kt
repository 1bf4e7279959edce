/*
 * Renders a modal bottom sheet for one recording's sound adjustment. Each control movement becomes
 * a copy of state.adjustment with one field changed, which is passed to onChange. onCommit fires
 * when a slider is released or the switch is toggled. The sheet keeps no adjustment state of its
 * own, so a control only moves once the caller feeds the changed adjustment back through state.
 * The private DbSlider draws a labelled slider snapped to whole decibels and serves both channel
 * levels and the volume. The boost control uses its own slider snapped to 5% steps.
 */
package com.zenberex.app.presentation.recordings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenberex.app.R
import com.zenberex.app.domain.audio.AudioAdjustment
import com.zenberex.app.domain.model.EffectsSupport
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Bottom sheet for adjusting how a recording sounds.
 *
 * Stereo recordings get separate levels for each side plus a channel swap; mono recordings only get
 * an explanation. Boost and volume controls are shown for both. When [isPlayingThis] is false the
 * user is told to play the recording to preview; while playing, a note explains when
 * [effectsSupport] means the device can't apply every effect live.
 *
 * [state] carries the edit buffer; reset and export are delegated to [onReset] and [onExport].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoundAdjustmentSheet(
    state: SoundSheetState,
    effectsSupport: EffectsSupport,
    isPlayingThis: Boolean,
    onChange: (AudioAdjustment) -> Unit,   // live update while dragging/tapping
    onCommit: () -> Unit,                  // a control was released
    onReset: () -> Unit,
    onExport: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Snapshot read once per composition. Every callback below copies from it, so a change
    // replaces only its own field and keeps the rest as they were at the last recomposition.
    val adj = state.adjustment
    // The sheet's show and hide state is left to ModalBottomSheet's default; closing it is only
    // reported through onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Scrolling keeps the export button reachable on short screens. Both paddings sit outside
        // the scroll, so they stay fixed while the content moves.
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(stringResource(R.string.sound_title), style = MaterialTheme.typography.titleLarge)
            Text(
                state.recording.title,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The adjusted flag only picks which status line to show; nothing in this sheet
            // changes it.
            Text(
                stringResource(
                    if (state.adjusted) R.string.sound_saved_for_recording
                    else R.string.sound_using_defaults
                ),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))

            // Two or more channels count as stereo, but only two levels are offered. A channel
            // count of 0 or 1 falls through to the mono explanation.
            if (state.channelCount >= 2) {
                Text(
                    stringResource(R.string.sound_stereo_explain),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Signed formatting shows the direction of the change, so -4 reads "-4 dB" and 0
                // reads "+0 dB".
                DbSlider(
                    label = stringResource(R.string.sound_other_caller),
                    value = adj.otherCallerDb,
                    range = AudioAdjustment.MIN_CHANNEL_DB..AudioAdjustment.MAX_CHANNEL_DB,
                    signed = true,
                    onChange = { onChange(adj.copy(otherCallerDb = it)) },
                    onCommit = onCommit,
                )
                DbSlider(
                    label = stringResource(R.string.sound_my_voice),
                    value = adj.myVoiceDb,
                    range = AudioAdjustment.MIN_CHANNEL_DB..AudioAdjustment.MAX_CHANNEL_DB,
                    signed = true,
                    onChange = { onChange(adj.copy(myVoiceDb = it)) },
                    onCommit = onCommit,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.sound_swap_sides), modifier = Modifier.weight(1f))
                    // A toggle has no drag phase, so the change and the commit are sent together
                    // in that order.
                    Switch(
                        checked = adj.swapChannels,
                        onCheckedChange = { onChange(adj.copy(swapChannels = it)); onCommit() },
                    )
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            } else {
                Text(
                    stringResource(R.string.sound_mono_explain),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // ---- Boost quiet voice: percentage label above a slider snapped to 5% steps. ----------
            val boostTitle = stringResource(R.string.sound_boost_quiet)
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(boostTitle, style = MaterialTheme.typography.titleSmall)
                // Zero or below shows the off label. Otherwise the fraction is shown as a rounded
                // percentage, so 0.35 reads "35%".
                Text(
                    if (adj.boostQuietVoice <= 0f) stringResource(R.string.status_off)
                    else "${(adj.boostQuietVoice * 100).roundToInt()}%",
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            Text(stringResource(R.string.sound_boost_quiet_help), style = MaterialTheme.typography.bodySmall)
            // The slider uses the default 0..1 range. Multiplying by 20, rounding and dividing
            // back snaps to steps of 0.05; a drag to 0.37 gives 7.4, then 7, then 0.35. The title
            // string is reused as the accessibility description.
            Slider(
                value = adj.boostQuietVoice,
                onValueChange = { onChange(adj.copy(boostQuietVoice = (it * 20).roundToInt() / 20f)) },
                onValueChangeFinished = onCommit,
                modifier = Modifier.semantics { contentDescription = boostTitle },
            )

            // The range starts at 0, so volume can only be raised. Unsigned formatting still
            // prefixes "+", giving "+0 dB" at rest.
            DbSlider(
                label = stringResource(R.string.sound_volume),
                value = adj.volumeDb,
                range = 0f..AudioAdjustment.MAX_VOLUME_DB,
                signed = false,
                onChange = { onChange(adj.copy(volumeDb = it)) },
                onCommit = onCommit,
                help = stringResource(R.string.sound_volume_help),
            )

            // ---- While playing, explain when the device can't apply every effect live. -----------
            val reason = when {
                // The support note appears only while this recording is playing. Only VolumeOnly
                // and Unavailable produce text; any other support value shows nothing.
                !isPlayingThis -> null
                effectsSupport == EffectsSupport.VolumeOnly -> R.string.sound_support_volume_only
                effectsSupport == EffectsSupport.Unavailable -> R.string.sound_support_unavailable
                else -> null
            }
            if (reason != null) {
                Text(
                    stringResource(reason),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // This is the reverse of the first branch above. When not playing, the preview hint
            // replaces any support note, so the two never show together.
            if (!isPlayingThis) {
                Text(
                    stringResource(R.string.sound_play_to_preview),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = onReset,
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.sound_reset)) }
                // Export is blocked while a save is running and whenever adj.isNeutral() returns
                // true.
                Button(
                    onClick = onExport,
                    enabled = !state.exporting && !adj.isNeutral(),
                    modifier = Modifier.weight(1f),
                ) {
                    // The spinner is drawn only while exporting, and the button is disabled at
                    // that time, so it shows progress rather than inviting another tap.
                    if (state.exporting) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                    Text(stringResource(R.string.sound_save_to_phone))
                }
            }
            Text(
                stringResource(R.string.sound_export_help),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/**
 * Shows a label with the current value in decibels, optional help text and a slider over the given
 * range. Dragging reports values rounded to whole decibels through onChange. Releasing calls
 * onCommit.
 */
@Composable
private fun DbSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    signed: Boolean,
    onChange: (Float) -> Unit,
    onCommit: () -> Unit,
    help: String? = null,
) {
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = MaterialTheme.typography.titleSmall)
            // The value is formatted with the default locale and no decimals. "%+.0f" always
            // prints a sign, so 3 becomes "+3 dB" and -2 becomes "-2 dB". The unsigned pattern
            // adds a literal "+".
            Text(
                if (signed) String.format(Locale.getDefault(), "%+.0f dB", value)
                else String.format(Locale.getDefault(), "+%.0f dB", value),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // Help text is drawn only when given; in this sheet only the volume slider passes it.
        if (help != null) {
            Text(help, style = MaterialTheme.typography.bodySmall)
        }
        // Rounding to the nearest integer means a drag to 3.4 reports 3.0 and a drag to -2.6
        // reports -3.0. The slider stays on whole steps as long as the caller echoes the value
        // back.
        Slider(
            value = value,
            // Snap to whole decibels.
            onValueChange = { onChange(it.roundToInt().toFloat()) },
            valueRange = range,
            onValueChangeFinished = onCommit,
            modifier = Modifier.semantics { contentDescription = label },
        )
    }
}
