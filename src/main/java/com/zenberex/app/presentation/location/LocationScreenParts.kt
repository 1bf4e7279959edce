package com.zenberex.app.presentation.location

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenberex.app.R
import com.zenberex.app.domain.location.CallLocation

/** Label of a Calls / Texts segment. */
@Composable
internal fun ModeLabel(mode: MapMode) {
    Text(stringResource(if (mode == MapMode.Calls) R.string.location_mode_calls else R.string.location_mode_texts))
}

/** Label of a range chip. */
@Composable
internal fun RangeLabel(range: LocationRange) {
    Text(range.label)
}

/** One call in the sheet's list: avatar pin, caller, direction and time, and where it was. */
@Composable
internal fun CallItem(loc: CallLocation, onSelect: (String?) -> Unit, scheme: ColorScheme) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onSelect(loc.recordingUri) }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarPin(loc, loc.best, size = 40.dp, showBadge = false)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                loc.title(),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "${loc.direction.label()} · ${fmtDate(loc.callStartMillis)}",
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
            LocationChip(loc.best, Modifier.padding(top = 2.dp))
        }
    }
}

@Composable
internal fun CloseIcon() {
    Icon(Icons.Filled.Close, stringResource(R.string.location_close))
}

@Composable
internal fun MapsButtonLabel() {
    Text(stringResource(R.string.location_open_maps))
}

@Composable
internal fun PlayButtonLabel() {
    Text(stringResource(R.string.location_play_recording))
}
