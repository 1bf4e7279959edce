/*
 * Drives the app's setup flow for permissions and system settings. SetupRoute collects the view
 * model's flows and turns each step's action into a runtime permission request, a jump to a system
 * screen, or a view model call. It then hands plain values and callbacks to SetupScreen, which
 * draws numbered cards for required steps under a progress header, followed by optional steps,
 * with at most one card open. The step being asked about is stored before each permission launch
 * and read back in the launcher callback, which ends with a refresh; an ON_RESUME refresh covers
 * returns from settings screens. The Accessibility card replaces its button with a three-part
 * guide that draws mock settings panels.
 */
package com.zenberex.app.presentation.setup

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenberex.app.R
import com.zenberex.app.data.setup.audioReadPermission
import com.zenberex.app.data.setup.isGranted
import com.zenberex.app.data.setup.phonePermissions
import com.zenberex.app.domain.setup.RestrictedSettingsState
import com.zenberex.app.domain.setup.SetupProgress
import com.zenberex.app.domain.setup.SetupStep
import com.zenberex.app.domain.setup.SetupStepState
import com.zenberex.app.presentation.components.IconBadge
import com.zenberex.app.presentation.components.NeonTile
import com.zenberex.app.presentation.components.SectionCaption
import com.zenberex.app.presentation.util.openAccessibilityDetails
import com.zenberex.app.presentation.util.openAppSettings
import com.zenberex.app.presentation.util.openAutoRevokeSettings
import com.zenberex.app.presentation.util.openNotificationSettings
import com.zenberex.app.presentation.util.requestBatteryOptimizationExemption

/**
 * Stateful entry point that owns every Android call: the lifecycle effect, the permission launcher
 * and the settings intents. SetupScreen therefore receives only values and callbacks.
 */
@Composable
fun SetupRoute(viewModel: SetupViewModel = hiltViewModel()) {
    val progress by viewModel.progress.collectAsStateWithLifecycle()
    val restricted by viewModel.restricted.collectAsStateWithLifecycle()
    val selected by viewModel.selected.collectAsStateWithLifecycle()
    // Becomes showUnusedConfirm below, which decides whether the UnusedApps card offers its
    // second, confirm button.
    val unusedVisited by viewModel.unusedVisited.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Re-read the system state every time the user returns from a
    // system screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }

    // The step that started the current permission request, or null between requests. It is
    // saveable so the value survives activity recreation while the system dialog is up, and the
    // callback can still tell which feature to enable and which settings page to fall back to.
    var pending by rememberSaveable { mutableStateOf<SetupStep?>(null) }
    // RequestMultiplePermissions hands back a map from each requested permission to its granted
    // flag; the callback below only reads that map and pending.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        // Any denial falls back to a system settings page.
        if (pending == SetupStep.Texts &&
            results[Manifest.permission.RECEIVE_SMS] == true
        ) {
            // Texts is enabled as soon as RECEIVE_SMS is granted, even if READ_SMS in the same
            // request was refused. That refusal still counts as a false value and triggers the
            // settings jump below.
            viewModel.enableTexts()
        }
        if (pending == SetupStep.Location &&
            results[Manifest.permission.ACCESS_FINE_LOCATION] == true
        ) {
            // Only fine location is checked. The background-only second request leaves this key
            // out of the map, so enableLocation is not called again from here for that request.
            viewModel.enableLocation()
        }
        // Any single false flag sends the user to a settings page. An empty map contains no false
        // value, so it opens nothing.
        if (results.values.any { !it }) {
            when (pending) {
                // The notification step lands on the notification
                // settings screen; every other step on app settings.
                SetupStep.Notifications -> context.openNotificationSettings()
                else -> context.openAppSettings()
            }
        }
        // Reset after handling so the next ask starts from null. The refresh then re-reads grants
        // the dialog may have changed, including for steps the callback does not enable itself.
        pending = null
        viewModel.refresh()
    }
    // pending must be written before launch because the callback reads it. If launch throws, app
    // settings opens instead and pending keeps the step until the next result clears it.
    fun ask(step: SetupStep, permissions: Array<String>) {
        pending = step
        runCatching { permissionLauncher.launch(permissions) }.onFailure { context.openAppSettings() }
    }

    SetupScreen(
        progress = progress,
        restricted = restricted,
        selected = selected,
        onSelect = viewModel::select,
        onAction = { step ->
            when (step) {
                // Microphone, Phone, Contacts and SamsungAccess only request permissions. The
                // callback enables no feature for them, so their new state comes from the refresh
                // alone.
                SetupStep.Microphone -> ask(step, arrayOf(Manifest.permission.RECORD_AUDIO))
                SetupStep.Phone -> ask(step, phonePermissions)
                SetupStep.Contacts -> ask(step, arrayOf(Manifest.permission.READ_CONTACTS))
                // On API 33 and up, with POST_NOTIFICATIONS not yet granted, the permission is
                // requested at runtime. Below 33, or once it is granted, the notification settings
                // page opens directly.
                SetupStep.Notifications ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        context.checkSelfPermission(
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) ask(step, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                    else context.openNotificationSettings()
                // Accessibility and Battery jump straight to system screens. Their new state is
                // read back by the ON_RESUME refresh when the user returns.
                SetupStep.Accessibility -> context.openAccessibilityDetails()
                SetupStep.Battery -> context.requestBatteryOptimizationExemption()
                SetupStep.UnusedApps -> {
                    // Recorded before leaving the app, so that on return unusedVisited is true and
                    // the UnusedApps card shows its confirm button.
                    viewModel.openedUnusedSettings()
                    context.openAutoRevokeSettings()
                }
                // AutoRecord is an in-app switch handled by the view model; no system prompt is
                // involved.
                SetupStep.AutoRecord -> viewModel.turnOnAutoRecord()
                SetupStep.SamsungAccess -> ask(step, arrayOf(audioReadPermission))
                // If RECEIVE_SMS is already held, the feature is enabled at once. Otherwise both
                // SMS permissions are requested together, and the callback enables Texts when
                // RECEIVE_SMS comes back granted.
                SetupStep.Texts ->
                    if (context.isGranted(Manifest.permission.RECEIVE_SMS)) {
                        viewModel.enableTexts()
                    } else {
                        ask(
                            step,
                            arrayOf(
                                Manifest.permission.RECEIVE_SMS,
                                Manifest.permission.READ_SMS,
                            ),
                        )
                    }
                // Three cases. Without fine location, fine and coarse are requested together. With
                // fine but not background on API 29 and up, the feature is turned on and
                // background is requested on its own. Otherwise the feature is simply enabled.
                SetupStep.Location ->
                    if (!context.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ask(
                            step,
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        !context.isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    ) {
                        // Fine location already held: turn the feature on
                        // and ask for background location as a second hop.
                        viewModel.enableLocation()
                        // The pending step stays Location. If background is refused, the callback
                        // sees a false value and opens app settings; the feature was already
                        // enabled above.
                        ask(step, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    } else {
                        viewModel.enableLocation()
                    }
            }
        },
        onAccessibilityPart = { part ->
            when (part) {
                // Parts a and c both open the app's accessibility details. Only part b, which
                // allows restricted settings, opens the app settings page.
                AccessibilityPart.TapSwitch,
                AccessibilityPart.TurnOn,
                -> context.openAccessibilityDetails()
                AccessibilityPart.AllowRestricted -> context.openAppSettings()
            }
        },
        showUnusedConfirm = unusedVisited,
        onConfirmUnused = viewModel::confirmUnusedOff,
    )
}

// Success green, hardcoded rather than a theme token.
private val Done = Color(0xFF22B573)

/**
 * Stateless list of step cards. scrollTo narrows the list to one required step and hides the
 * optional steps. selected and onSelect decide which card is open. showUnusedConfirm and
 * onConfirmUnused reach only the UnusedApps card. Every callback defaults to a no-op, so the
 * screen can be called with just progress and restricted.
 */
@Composable
fun SetupScreen(
    progress: SetupProgress,
    restricted: RestrictedSettingsState,
    modifier: Modifier = Modifier,
    selected: SetupStep? = null,
    onSelect: (SetupStep?) -> Unit = {},
    onAction: (SetupStep) -> Unit = {},
    onAccessibilityPart: (AccessibilityPart) -> Unit = {},
    scrollTo: SetupStep? = null,
    showUnusedConfirm: Boolean = false,
    onConfirmUnused: () -> Unit = {},
) {
    // The expanded step is the deep-linked one, else the selected one,
    // else the first step not yet done.
    val expanded = scrollTo ?: selected ?: progress.current
    // The whole column scrolls, because an open card, above all the accessibility guide with its
    // three panels, can be taller than the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Header(progress)

        // With scrollTo = Battery, only the Battery card is drawn, still numbered by
        // progress.number. With scrollTo null, every required step is drawn in progress.required
        // order.
        for (state in progress.required.filter { scrollTo == null || it.step == scrollTo }) {
            // A card opens only when it is the expanded step and not done, so a finished step
            // stays closed even when selected or deep-linked. For example, with selected null and
            // progress.current Contacts, the Contacts card opens. The toggle compares against
            // expanded: tapping the open card sends null, and tapping any other card selects it.
            StepCard(
                number = progress.number(state.step),
                step = state.step,
                done = state.done,
                expanded = state.step == expanded && !state.done,
                restricted = restricted,
                onToggle = { onSelect(if (expanded == state.step) null else state.step) },
                onAction = { onAction(state.step) },
                onAccessibilityPart = onAccessibilityPart,
                onConfirm = if (state.step == SetupStep.UnusedApps && showUnusedConfirm) {
                    // Only the UnusedApps card receives a confirm handler, and only after its
                    // settings page has been visited. Every other card gets null and draws no
                    // second button.
                    onConfirmUnused
                } else {
                    null
                },
            )
        }

        // Optional steps sit below the required ones, carry no number
        // and are left out when a deep link targets a single step.
        if (scrollTo == null) {
            // Caption text from resources separates the numbered required cards from the optional
            // ones.
            SectionCaption(stringResource(R.string.setup_optional))
            for (state in progress.optional) {
                // Number 0 makes StepCard draw an icon badge instead of a number dot. Optional
                // cards open only when they are the selected step, with no fallback to
                // progress.current, and their toggle compares against selected.
                StepCard(
                    number = 0,
                    step = state.step,
                    done = state.done,
                    expanded = state.step == selected && !state.done,
                    restricted = restricted,
                    onToggle = {
                        onSelect(if (selected == state.step) null else state.step)
                    },
                    onAction = { onAction(state.step) },
                    onAccessibilityPart = onAccessibilityPart,
                )
            }
        }
    }
}

/**
 * Shows either the completed state or the current step's position, title and progress bar.
 * progress.current is read only in the branch where progress.complete is false.
 */
@Composable
private fun Header(progress: SetupProgress) {
    val scheme = MaterialTheme.colorScheme
    // The tile is highlighted only once setup is complete, matching the green check and heading
    // inside.
    NeonTile(Modifier.fillMaxWidth(), highlighted = progress.complete, contentPadding = 16.dp) {
        if (progress.complete) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = Done,
                )
                Text(
                    stringResource(R.string.setup_all_set),
                    style = MaterialTheme.typography.headlineSmall,
                    color = Done,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // The all-set body text is formatted with the total step count.
                Text(
                    stringResource(R.string.setup_all_set_body, progress.total),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = scheme.onSurfaceVariant,
                )
            }
        } else {
            val current = progress.current!!
            // Formatted with the current step's number from progress.number and the total, so the
            // header and that step's dot show the same number.
            Text(
                stringResource(R.string.setup_step_of, progress.number(current), progress.total),
                style = MaterialTheme.typography.labelLarge,
                color = scheme.primary,
            )
            // The title comes from the same stepText mapping the cards use, so the header and the
            // card never disagree.
            Text(
                stringResource(stepText(current).title),
                style = MaterialTheme.typography.titleLarge,
            )
            // Fraction of required steps done. The value is converted to a float before dividing,
            // so 3 done of 8 gives 0.375 rather than the integer result 0.
            LinearProgressIndicator(
                progress = { progress.done.toFloat() / progress.total },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
            )
            Text(
                stringResource(R.string.setup_progress_line, progress.done, progress.total),
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/**
 * One step row. A leading marker shows done, the number or an icon, followed by the title and an
 * optional trailing icon. When open, the card adds the body text and either an action button or
 * the accessibility guide. The whole tile is the toggle target.
 */
@Composable
private fun StepCard(
    number: Int,
    step: SetupStep,
    done: Boolean,
    expanded: Boolean,
    restricted: RestrictedSettingsState,
    onToggle: () -> Unit,
    onAction: () -> Unit,
    onAccessibilityPart: (AccessibilityPart) -> Unit,
    onConfirm: (() -> Unit)? = null,
) {
    val t = stepText(step)
    val scheme = MaterialTheme.colorScheme
    NeonTile(
        Modifier.fillMaxWidth(),
        highlighted = expanded,
        onClick = onToggle,
        contentPadding = 12.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Marker precedence: a done step shows the check. Otherwise number > 0 draws
            // NumberDot, and number 0, used for optional steps, draws the icon badge.
            if (done) {
                // Read outside the semantics block because stringResource is composable and cannot
                // be called inside that lambda. The icon itself has a null description, so this is
                // what a screen reader announces.
                val grantedDescription = stringResource(R.string.perm_granted)
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = Done,
                    modifier = Modifier
                        .size(32.dp)
                        .semantics { contentDescription = grantedDescription },
                )
            } else if (number > 0) {
                NumberDot(number = number, active = expanded)
            } else {
                // Optional steps show their icon instead of a number.
                IconBadge(t.icon, null, size = 32.dp)
            }
            // weight(1f) gives the title all remaining width, which pushes the trailing icon to
            // the end of the row.
            Text(
                stringResource(t.title),
                style = MaterialTheme.typography.titleSmall,
                color = if (done) scheme.onSurfaceVariant else scheme.onSurface,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
            )
            // The trailing icon appears only on closed, unfinished cards. An open card already
            // shows its body, and a done card shows the check.
            if (!done && !expanded) {
                Icon(
                    t.icon,
                    contentDescription = null,
                    tint = scheme.onSurfaceVariant,
                    modifier = Modifier.size(20.dp),
                )
            }
        }

        if (expanded) {
            Text(
                stringResource(t.body),
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp),
            )
            // The Accessibility card's taps go through onAccessibilityPart, one per guide part,
            // instead of the single onAction button.
            if (step == SetupStep.Accessibility) {
                AccessibilityGuide(restricted, onAccessibilityPart)
            } else {
                Button(
                    onClick = onAction,
                    shape = MaterialTheme.shapes.small,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                        .heightIn(min = 48.dp),
                ) {
                    Text(stringResource(t.action))
                }
                // The confirm button sits below the main action and reuses its shape and minimum
                // height.
                if (onConfirm != null) {
                    OutlinedButton(
                        onClick = onConfirm,
                        shape = MaterialTheme.shapes.small,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.setup_unused_done)) }
                }
            }
        }
    }
}

/**
 * Active dots are filled with primary and show the number in onPrimary. Inactive dots are
 * transparent with an outline ring. The clip makes the fill round; the border takes CircleShape
 * separately because it draws its own outline.
 */
@Composable
private fun NumberDot(number: Int, active: Boolean) {
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(if (active) scheme.primary else Color.Transparent)
            .border(1.5.dp, if (active) scheme.primary else scheme.outline, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            number.toString(),
            style = MaterialTheme.typography.labelLarge,
            color = if (active) scheme.onPrimary else scheme.onSurfaceVariant,
        )
    }
}

// Three parts, each drawn and named. Mock panels use hardcoded colours
// rather than theme tokens: they depict a system settings screen.
@Composable
private fun AccessibilityGuide(
    restricted: RestrictedSettingsState,
    onPart: (AccessibilityPart) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The chip comes first so the user sees whether restricted settings are currently allowed
    // before reading the parts.
    RestrictedChip(restricted)
    // Parts a and b share one done flag: both show a tick once the state is Allowed, and neither
    // does while it is Restricted or Unknown.
    Part(
        letter = "a",
        title = stringResource(R.string.setup_a11y_a_title),
        body = stringResource(R.string.setup_a11y_a_body),
        action = stringResource(R.string.setup_a11y_a_action),
        done = restricted == RestrictedSettingsState.Allowed,
        illustration = { IllustrationGreyedSwitch() },
        onClick = { onPart(AccessibilityPart.TapSwitch) },
    )
    Part(
        letter = "b",
        title = stringResource(R.string.setup_a11y_b_title),
        body = stringResource(R.string.setup_a11y_b_body),
        action = stringResource(R.string.setup_a11y_b_action),
        done = restricted == RestrictedSettingsState.Allowed,
        illustration = { IllustrationOverflowMenu() },
        onClick = { onPart(AccessibilityPart.AllowRestricted) },
    )
    // Part c is never ticked here. The guide is drawn only while the Accessibility card is open,
    // and StepCard opens only unfinished steps.
    Part(
        letter = "c",
        title = stringResource(R.string.setup_a11y_c_title),
        body = stringResource(R.string.setup_a11y_c_body),
        action = stringResource(R.string.setup_a11y_c_action),
        done = false,
        illustration = { IllustrationSwitchOn() },
        onClick = { onPart(AccessibilityPart.TurnOn) },
    )
    Text(
        stringResource(R.string.setup_a11y_tips_title),
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 12.dp),
    )
    // Three fixed tips in this order, each drawn as a bulleted line of small, muted text.
    for (tip in listOf(
        R.string.setup_a11y_tip_repeat,
        R.string.setup_a11y_tip_reinstall,
        R.string.setup_a11y_tip_files,
    )) {
        Text(
            "• " + stringResource(tip),
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Maps each of the three states to a label and a colour, destructured from a Pair. The when lists
 * every state with no else branch.
 */
@Composable
private fun RestrictedChip(state: RestrictedSettingsState) {
    val (label, color) = when (state) {
        RestrictedSettingsState.Allowed ->
            stringResource(R.string.setup_restricted_allowed) to Done
        RestrictedSettingsState.Restricted ->
            stringResource(R.string.setup_restricted_blocked) to
                MaterialTheme.colorScheme.error
        RestrictedSettingsState.Unknown ->
            stringResource(R.string.setup_restricted_unknown) to
                MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Modifier order matters. The first padding spaces the chip from what sits above it, the
    // border wraps the text, and the inner padding keeps the text off the outline.
    // RoundedCornerShape(50) means 50 percent corners, which gives a pill.
    Text(
        label,
        style = MaterialTheme.typography.labelMedium,
        color = color,
        modifier = Modifier
            .padding(top = 10.dp)
            .border(1.dp, color, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * One lettered part of the guide: a marker and title row, a centred illustration, body text, and
 * an outlined button wired to onClick.
 */
@Composable
private fun Part(
    letter: String,
    title: String,
    body: String,
    action: String,
    done: Boolean,
    illustration: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(scheme.surfaceContainerHighest.copy(alpha = 0.6f))
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When done, a green check replaces the letter badge, at the same 26 dp size so the
            // title does not shift.
            if (done) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = Done,
                    modifier = Modifier.size(26.dp),
                )
            } else {
                Box(
                    Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(scheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        letter,
                        style = MaterialTheme.typography.labelLarge,
                        color = scheme.onPrimary,
                    )
                }
            }
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(start = 10.dp),
            )
        }
        // The illustration is centred in a full-width box because MockScreen has a fixed 240 dp
        // width.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) { illustration() }
        Text(
            body,
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurfaceVariant,
        )
        OutlinedButton(
            onClick = onClick,
            shape = MaterialTheme.shapes.small,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .heightIn(min = 44.dp),
        ) {
            Text(action, textAlign = TextAlign.Center)
        }
    }
}

// Scaled-down stand-in for a system settings page.
@Composable
private fun MockScreen(content: @Composable ColumnScope.() -> Unit) {
    // A fixed 240 dp dark panel with rounded corners and a border. The caller's content lambda
    // runs directly in this Column's scope.
    Column(
        modifier = Modifier
            .width(240.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF26282C))
            .border(1.dp, Color(0xFF3A3D42), RoundedCornerShape(14.dp))
            .padding(10.dp),
        content = content,
    )
}

@Composable
private fun MockSwitch(on: Boolean, greyed: Boolean) {
    // Track colour: greyed beats on, so on=true with greyed=true still draws the grey track.
    // contentAlignment places the 16 dp thumb at the end when on and at the start when off, and a
    // greyed thumb is grey instead of white.
    Box(
        modifier = Modifier
            .size(width = 36.dp, height = 20.dp)
            .clip(RoundedCornerShape(50))
            .background(
                when {
                    greyed -> Color(0xFF55585E)
                    on -> Done
                    else -> Color(0xFF6B6F76)
                },
            ),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            Modifier
                .padding(2.dp)
                .size(16.dp)
                .clip(CircleShape)
                .background(if (greyed) Color(0xFF8A8D92) else Color.White),
        )
    }
}

// Part a — the greyed toggle.
@Composable
private fun IllustrationGreyedSwitch() = MockScreen {
    // The mock labels are literal strings, not string resources, unlike the rest of the screen.
    Text("ZenbeRex", color = Color.White)
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Use ZenbeRex", color = Color.White)
            Text(
                "Modifying secure settings",
                color = Color(0xFF9E9E9E),
            )
        }
        // Off and greyed, the look of a toggle that cannot be changed yet.
        MockSwitch(on = false, greyed = true)
    }
}

// Part b — the app-info overflow menu with its single item.
@Composable
private fun IllustrationOverflowMenu() = MockScreen {
    // The title row, with weight(1f) pushing the overflow glyph to the right edge.
    Row {
        Text("App info", color = Color.White, modifier = Modifier.weight(1f))
        Text("⋮", color = Color.White)
    }
    Column(
        Modifier
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF2A2A2A))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // The single menu item, drawn on its own darker rounded panel under the title row.
        Text("Allow restricted settings", color = Color.White)
    }
}

// Part c — the toggle after being turned on.
@Composable
private fun IllustrationSwitchOn() = MockScreen {
    Text("ZenbeRex", color = Color.White)
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Use ZenbeRex", color = Color.White)
            Text("Service running", color = Color(0xFF9E9E9E))
        }
        // On and not greyed gives the Done green track with a white thumb at the end.
        MockSwitch(on = true, greyed = false)
    }
}

/**
 * Icon plus three string resource ids for the title, body and action label, resolved with
 * stringResource where they are drawn.
 */
private data class StepText(
    val icon: ImageVector,
    @StringRes val title: Int,
    @StringRes val body: Int,
    @StringRes val action: Int,
)

/**
 * An exhaustive when expression, so a new SetupStep value will not compile until it gets a branch
 * here. Permission steps, including Texts and Location, use the setup_allow action label;
 * Accessibility, Battery and UnusedApps use setup_open; AutoRecord has its own.
 */
private fun stepText(step: SetupStep): StepText = when (step) {
    SetupStep.Microphone ->
        StepText(
            Icons.Filled.Mic,
            R.string.perm_mic,
            R.string.perm_mic_body,
            R.string.setup_allow,
        )
    SetupStep.Phone ->
        StepText(
            Icons.Filled.Phone,
            R.string.perm_phone,
            R.string.perm_phone_body,
            R.string.setup_allow,
        )
    SetupStep.Contacts ->
        StepText(
            Icons.Filled.Contacts,
            R.string.perm_contacts,
            R.string.perm_contacts_body,
            R.string.setup_allow,
        )
    SetupStep.Notifications ->
        StepText(
            Icons.Filled.Notifications,
            R.string.perm_notifications,
            R.string.setup_notifications_body,
            R.string.setup_allow,
        )
    SetupStep.Accessibility ->
        StepText(
            Icons.Filled.Accessibility,
            R.string.perm_accessibility,
            R.string.setup_accessibility_body,
            R.string.setup_open,
        )
    SetupStep.Battery ->
        StepText(
            Icons.Filled.BatteryChargingFull,
            R.string.perm_battery,
            R.string.perm_battery_body,
            R.string.setup_open,
        )
    SetupStep.UnusedApps ->
        StepText(
            Icons.Filled.Restore,
            R.string.perm_unused,
            R.string.perm_unused_body,
            R.string.setup_open,
        )
    SetupStep.AutoRecord ->
        StepText(
            Icons.Filled.FiberManualRecord,
            R.string.setup_auto_title,
            R.string.setup_auto_body,
            R.string.setup_auto_action,
        )
    SetupStep.SamsungAccess ->
        StepText(
            Icons.Filled.LibraryMusic,
            R.string.perm_samsung,
            R.string.perm_samsung_body,
            R.string.setup_allow,
        )
    SetupStep.Texts ->
        StepText(
            Icons.Filled.Sms,
            R.string.setup_texts_title,
            R.string.setup_texts_body,
            R.string.setup_allow,
        )
    SetupStep.Location ->
        StepText(
            Icons.Filled.Place,
            R.string.setup_location_title,
            R.string.setup_location_body,
            R.string.setup_allow,
        )
}
