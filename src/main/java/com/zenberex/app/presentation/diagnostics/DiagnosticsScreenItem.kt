package com.zenberex.app.presentation.diagnostics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenberex.app.R

internal class DiagnosticsScreenItem(
    private val scanning: Boolean,
    private val onRescan: () -> Unit,
    private val onCopy: () -> Unit,
    private val onRestartMonitor: () -> Unit,
    private val onClear: () -> Unit,
    private val confirmClear: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        with(receiver = scope) {
            Column(
                modifier = Modifier.padding(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(space = 8.dp),
                horizontalAlignment = Alignment.Start,
                content = {
                    Button(
                        onClick = { onRescan() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !scanning,
                        shape = CircleShape,
                        content = {
                            RescanButtonLabel(
                                scanning = scanning,
                            )
                        },
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(space = 8.dp),
                        verticalAlignment = Alignment.Top,
                        content = {
                            OutlinedButton(
                                onClick = { onCopy() },
                                modifier = Modifier.weight(weight = 1f),
                                shape = CircleShape,
                                content = {
                                    Text(
                                        text = "Copy diagnostics",
                                    )
                                },
                            )
                            OutlinedButton(
                                onClick = { onRestartMonitor() },
                                modifier = Modifier.weight(weight = 1f),
                                shape = CircleShape,
                                content = {
                                    Text(
                                        text = "Restart monitor",
                                    )
                                },
                            )
                        },
                    )
                },
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 8.dp,
                        top = 8.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                content = {
                    Text(
                        text = stringResource(`id` = R.string.diagnostics_recent_events),
                        modifier = Modifier.weight(weight = 1f),
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    TextButton(
                        // First tap asks for confirmation, second tap clears.
                        onClick = {
                            if (confirmClear.value) {
                                onClear()
                                confirmClear.value = false
                            } else {
                                confirmClear.value = true
                            }
                        },
                        content = {
                            ClearButtonLabel(
                                confirmClear = confirmClear,
                            )
                        },
                    )
                },
            )
        }
    }
}
