/*
 * Builds the setup walkthrough shown on first run and the shorter screen that lists only missing
 * setup items. OnboardingRoute connects the view model's state to the screen and turns taps into
 * permission dialogs, settings screens or the accessibility explanation dialog. OnboardingContent
 * draws only from OnboardingUiState and reports taps through callbacks. SetupStepCard maps each
 * SetupItem to its icon and texts, and StepCard draws a card with either an action button or a
 * done label. Grants come back through the permission callback, the settings launcher callback or
 * the refresh on every resume, and each of these re-reads state in the view model.
 */
package com.zenberex.app.presentation.onboarding

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.zenberex.app.R
import com.zenberex.app.data.setup.audioReadPermission
import com.zenberex.app.data.setup.isGranted
import com.zenberex.app.data.setup.notificationPermissions
import com.zenberex.app.data.setup.phonePermissions
import com.zenberex.app.domain.setup.SetupItem
import com.zenberex.app.presentation.components.NeonTile
import com.zenberex.app.presentation.components.IconBadge
import com.zenberex.app.presentation.components.ProgressRing
import com.zenberex.app.presentation.util.openAccessibilitySettings
import com.zenberex.app.presentation.util.openAppSettings
import com.zenberex.app.presentation.util.openSamsungPhoneApp
import com.zenberex.app.presentation.util.requestBatteryOptimizationExemption
import com.zenberex.app.presentation.util.unusedAppRestrictionsIntent

/**
 * First-run walkthrough: a Samsung phone-app step, then a card per setup item.
 */
@Composable
fun OnboardingRoute(onDone: () -> Unit, viewModel: OnboardingViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Refreshing on every resume picks up changes made in screens opened without a result
    // launcher, such as accessibility settings, app info and the battery exemption request.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }

    // The callback ignores the returned grant map and lets onPermissionsChanged re-derive state,
    // so partial grants and denials are handled the same way.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { viewModel.onPermissionsChanged() }
    // After the settings detour, just re-read state.
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { viewModel.refresh() }
    // Kept with remember rather than rememberSaveable, so an open explanation dialog closes after
    // a configuration change.
    var showHelperExplanation by remember { mutableStateOf(false) }

    // Chooses how to ask for an item's permissions: nothing missing means just refresh; otherwise
    // markRequested decides between app settings and the system dialog.
    fun request(item: SetupItem, permissions: Array<String>) {
        // Only ungranted permissions are requested. For example, if Phone needs two permissions
        // and one is already granted, the launcher gets a one-element array.
        val missing = permissions.filterNot { context.isGranted(it) }
        if (missing.isEmpty()) {
            viewModel.refresh()
        } else if (viewModel.markRequested(item)) {
            context.openAppSettings()
        } else {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    // In missing-only mode, system Back completes onboarding.
    if (state.mode == OnboardingMode.Missing) {
        // Registered only in missing-only mode; in the full walkthrough Back keeps its default
        // handling and does not call complete.
        BackHandler { viewModel.complete(onDone) }
    }

    // The item-to-action mapping lives here and the card text lives in SetupStepCard, so a new
    // SetupItem needs a branch in both places.
    OnboardingContent(
        state = state,
        onAction = { item ->
            when (item) {
                SetupItem.AudioFiles -> request(item, arrayOf(audioReadPermission))
                SetupItem.Phone -> request(item, phonePermissions)
                SetupItem.Microphone -> request(item, arrayOf(Manifest.permission.RECORD_AUDIO))
                SetupItem.Notifications -> request(item, notificationPermissions)
                SetupItem.Contacts -> request(item, arrayOf(Manifest.permission.READ_CONTACTS))
                // Only raises the flag; accessibility settings open from the dialog's confirm
                // button, not from this tap.
                SetupItem.Accessibility -> showHelperExplanation = true
                // Launched without a result callback, so the new battery state only appears
                // through the ON_RESUME refresh.
                SetupItem.Battery -> context.requestBatteryOptimizationExemption()
                // Goes through settingsLauncher, so returning from this screen calls refresh, in
                // addition to the resume refresh.
                SetupItem.UnusedAppRestrictions -> settingsLauncher.launch(context.unusedAppRestrictionsIntent())
            }
        },
        onOpenSamsung = { context.openSamsungPhoneApp() },
        onOpenAppInfo = { context.openAppSettings() },
        onDone = { viewModel.complete(onDone) },
    )

    // Explains the accessibility helper before sending the user to accessibility settings.
    if (showHelperExplanation) {
        // Every exit clears the flag. Confirm clears it before opening accessibility settings, so
        // the dialog is gone when the user comes back.
        AlertDialog(
            onDismissRequest = { showHelperExplanation = false },
            title = { Text(stringResource(R.string.accessibility_helper_dialog_title)) },
            text = { Text(stringResource(R.string.accessibility_helper_dialog_message)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showHelperExplanation = false
                        context.openAccessibilitySettings()
                    },
                ) { Text(stringResource(R.string.accessibility_helper_dialog_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showHelperExplanation = false }) {
                    Text(stringResource(R.string.accessibility_helper_dialog_dismiss))
                }
            },
        )
    }
}

/** Stateless onboarding content. */
@Composable
fun OnboardingContent(
    state: OnboardingUiState,
    onAction: (SetupItem) -> Unit,
    onOpenSamsung: () -> Unit,
    onOpenAppInfo: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    /** SDK level used to decide whether the restricted-settings step is shown (33+). */
    sdk: Int = Build.VERSION.SDK_INT,
) {
    // A null snapshot means satisfaction is unknown, so no item cards are drawn; only the header,
    // the Samsung step (full mode) and the finish button appear.
    val snapshot = state.snapshot
    val missingOnly = state.mode == OnboardingMode.Missing
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        NeonTile(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.extraLarge,
            contentPadding = 20.dp,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // coerceAtLeast(1) avoids dividing by zero: an empty item list gives 0/1 = 0f, and
                // 3 done out of 8 gives 0.375f.
                val progress = state.doneCount.toFloat() / state.items.size.coerceAtLeast(1)
                ProgressRing(
                    progress = progress,
                    modifier = Modifier.size(96.dp),
                    thickness = 9.dp,
                ) {
                    // Uses the same two counts as the ring, so "3/8" always agrees with the fill
                    // level.
                    Text(
                        text = "${state.doneCount}/${state.items.size}",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    // The title changes with the mode, and the progress line below always uses the
                    // same doneCount and item count.
                    Text(
                        text = stringResource(
                            if (missingOnly) R.string.onboarding_missing_title else R.string.onboarding_title,
                        ).uppercase(),
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = stringResource(R.string.onboarding_progress, state.doneCount, state.items.size),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(
                    if (missingOnly) R.string.onboarding_missing_intro else R.string.onboarding_intro,
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The consent reminder, in the error color, appears only in the full walkthrough.
            if (!missingOnly) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.consent_reminder),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }

        // Samsung phone-app step, shown only on the full walkthrough.
        if (!missingOnly) {
            // done is fixed at false because no state tracks this step, so its button stays
            // visible and it does not count toward doneCount.
            StepCard(
                icon = Icons.Filled.PhoneAndroid,
                title = stringResource(R.string.step_samsung_title),
                body = stringResource(R.string.step_samsung_body),
                done = false,
                onAction = onOpenSamsung,
                actionLabel = stringResource(R.string.step_samsung_button),
            )
        }

        if (snapshot != null) {
            // Cards follow the order of state.items, and each card's done flag comes from the same
            // snapshot.
            state.items.forEach { item ->
                val done = snapshot.isSatisfied(item)
                // On Android 13+ an unsatisfied accessibility step gets a
                // restricted-settings card in front of it.
                if (item == SetupItem.Accessibility && !done &&
                    sdk >= Build.VERSION_CODES.TIRAMISU
                ) {
                    // Leads to app info, and disappears once accessibility is satisfied or when
                    // sdk is below 33. For example, with sdk 32 only the accessibility card
                    // appears.
                    StepCard(
                        icon = Icons.Filled.Lock,
                        title = stringResource(R.string.step_restricted_title),
                        body = stringResource(R.string.step_restricted_body),
                        done = false,
                        onAction = onOpenAppInfo,
                        actionLabel = stringResource(R.string.step_restricted_button),
                    )
                }
                // The lambda captures item, so the shared onAction callback receives the SetupItem
                // of the card that was tapped.
                SetupStepCard(item = item, done = done, onAction = { onAction(item) })
            }
        }

        // Shown only in missing-only mode after every item is satisfied; the full walkthrough
        // never shows it.
        if (missingOnly && state.allDone) {
            Text(
                text = stringResource(R.string.onboarding_all_set),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
        }

        Spacer(Modifier.height(4.dp))
        // Every label calls the same onDone. Full mode shows "done"; missing-only mode shows
        // "continue" when all items are done and "skip" otherwise.
        Button(
            onClick = onDone,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = CircleShape,
        ) {
            Text(
                text = stringResource(
                    when {
                        !missingOnly -> R.string.onboarding_done
                        state.allDone -> R.string.onboarding_continue
                        else -> R.string.onboarding_skip
                    },
                ),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * title and body hold string resource ids resolved when the card is drawn. action and doneLabel
 * hold text already resolved, because some of them come from stringResource calls inside the when
 * below.
 */
private data class Spec(
    val icon: ImageVector,
    val title: Int,
    val body: Int,
    val action: String,
    val doneLabel: String,
)

@Composable
private fun SetupStepCard(item: SetupItem, done: Boolean, onAction: () -> Unit) {
    /**
     * Resolved once and shared by every branch that uses the default grant button and done labels.
     */
    val grant = stringResource(R.string.onboarding_grant)
    val enabled = stringResource(R.string.onboarding_enabled)
    val granted = stringResource(R.string.onboarding_granted)
    /**
     * A when expression with no else must cover every SetupItem, so adding an item fails to
     * compile here until it gets a Spec.
     */
    val spec = when (item) {
        SetupItem.AudioFiles -> Spec(Icons.Filled.Folder, R.string.step_storage_title, R.string.step_storage_body, grant, granted)
        SetupItem.Phone -> Spec(Icons.Filled.Call, R.string.step_phone_title, R.string.step_phone_body, grant, granted)
        SetupItem.Microphone -> Spec(Icons.Filled.Mic, R.string.step_mic_title, R.string.step_mic_body, grant, granted)
        SetupItem.Notifications -> Spec(Icons.Filled.Notifications, R.string.step_notifications_title, R.string.step_notifications_body, grant, granted)
        SetupItem.Contacts -> Spec(Icons.Filled.Contacts, R.string.step_contacts_title, R.string.step_contacts_body, grant, granted)
        // Settings-based items show the "enabled" label when done and their own button text, while
        // permission items use "grant" and "granted".
        SetupItem.Accessibility -> Spec(Icons.Filled.AccessibilityNew, R.string.step_accessibility_title, R.string.step_accessibility_body, stringResource(R.string.onboarding_open), enabled)
        SetupItem.Battery -> Spec(Icons.Filled.BatteryChargingFull, R.string.step_battery_title, R.string.step_battery_body, stringResource(R.string.step_battery_button), enabled)
        SetupItem.UnusedAppRestrictions -> Spec(Icons.Filled.Lock, R.string.step_unused_title, R.string.step_unused_body, stringResource(R.string.step_unused_button), enabled)
    }
    StepCard(
        icon = spec.icon,
        title = stringResource(spec.title),
        body = stringResource(spec.body),
        done = done,
        onAction = onAction,
        actionLabel = spec.action,
        doneLabel = spec.doneLabel,
    )
}

/**
 * The default labels are resolved in composable context when omitted. The restricted-settings and
 * Samsung cards pass only actionLabel, and because their done is always false the default
 * doneLabel never shows for them.
 */
@Composable
private fun StepCard(
    icon: ImageVector,
    title: String,
    body: String,
    done: Boolean,
    onAction: () -> Unit,
    actionLabel: String = stringResource(R.string.onboarding_grant),
    doneLabel: String = stringResource(R.string.onboarding_granted),
) {
    // Pending cards are highlighted, so unfinished steps stand out from completed ones.
    NeonTile(
        modifier = Modifier.fillMaxWidth(),
        highlighted = !done,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // A strong badge marks a pending step. contentDescription is null because the title
            // text next to it already names the step.
            IconBadge(icon = icon, contentDescription = null, strong = !done)
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = body,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A done card has no button, so a satisfied step cannot be started again from its
            // card.
            if (done) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier.size(20.dp),
                )
                Text(
                    text = doneLabel,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier.padding(start = 8.dp),
                )
            } else {
                // A pending card's only control; onAction is whatever the caller supplied, such as
                // the item dispatch or the Samsung and app-info openers.
                FilledTonalButton(onClick = onAction, shape = CircleShape) { Text(actionLabel) }
            }
        }
    }
}
