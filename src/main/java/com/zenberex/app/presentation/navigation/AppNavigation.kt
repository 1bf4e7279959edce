/*
 * Builds the app's navigation shell. The root composable shows only the gradient until
 * MainViewModel's gate is known, then picks a start destination once and hands later gate updates
 * to gateEffect, which may open onboarding or move from Setup to Recordings. AppScaffold chooses
 * the top and bottom bars from the current route and LocalAppStyle, shows monitor errors as
 * snackbars and maps every route to a thin destination wrapper. One NavHostController and one
 * onSelectTop lambda are shared by the tabs, the pill bar and the screens, so every top-level
 * switch saves and restores back-stack state the same way.
 */
package com.zenberex.app.presentation.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import com.zenberex.app.domain.model.CallRecordingState
import com.zenberex.app.domain.setup.OnboardingDecision
import com.zenberex.app.presentation.backup.BackupRoute
import com.zenberex.app.presentation.diagnostics.DiagnosticsRoute
import com.zenberex.app.presentation.location.LocationRoute
import com.zenberex.app.presentation.onboarding.OnboardingRoute
import com.zenberex.app.presentation.recordings.RecordingsRoute
import com.zenberex.app.presentation.settings.SettingsRoute
import com.zenberex.app.presentation.settings.ThemesRoute
import com.zenberex.app.presentation.setup.SetupRoute
import com.zenberex.app.R
import com.zenberex.app.presentation.components.GradientBackground
import com.zenberex.app.presentation.components.RecordingIndicator
import com.zenberex.app.presentation.components.SegmentItem
import com.zenberex.app.presentation.components.TopIconTabs
import com.zenberex.app.presentation.onboarding.OnboardingMode
import com.zenberex.app.presentation.theme.LocalAppStyle

/**
 * The application shell.
 *
 * The start destination is the Setup screen or the Recordings screen, depending on
 * whether setup is complete according to [MainViewModel]. The state is re-read on
 * every resume.
 *
 * The navigation layout (floating icon-only top tabs or a pill bottom bar) follows
 * the current [LocalAppStyle].
 */

private const val ONBOARDING_BASE = "onboarding"
/**
 * The query-parameter form makes mode optional: a route of just "onboarding" still matches, and
 * the navArgument default (Full) fills in the missing mode.
 */
private const val ONBOARDING_ROUTE = "$ONBOARDING_BASE?mode={mode}"
private const val DIAGNOSTICS_ROUTE = "diagnostics"
private const val BACKUP_ROUTE = "backup"

/**
 * Builds a concrete route from the enum name, e.g. OnboardingMode.Missing gives
 * "onboarding?mode=Missing", which matches ONBOARDING_ROUTE.
 */
private fun onboardingRoute(mode: OnboardingMode) = "$ONBOARDING_BASE?mode=${mode.name}"

/**
 * A prefix test, because the destination's route is the pattern "onboarding?mode={mode}" rather
 * than the concrete URL. A null destination gives false, and any other route starting with
 * "onboarding" would also count.
 */
private fun NavDestination?.isOnboarding(): Boolean =
    this?.route?.startsWith(ONBOARDING_BASE) == true

@Composable
fun CallRecorderAppUi(
    viewModel: MainViewModel = hiltViewModel(),
) {
    // Null until the view model has produced its first gate; every later emission carries a new
    // seq that drives the gate effect below.
    val gate by viewModel.gate.collectAsStateWithLifecycle()

    // Each resume calls refresh, and any change comes back through gate, so navigation is only
    // decided in the gate effect, never here.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh()
    }

    GradientBackground {
        // Hold a blank (gradient-only) frame until the initial gate is known.
        val initial = gate ?: return@GradientBackground

        // Created only after the first gate is known, so the NavHost never starts on a provisional
        // destination.
        val navController = rememberNavController()
        // Computed once from the initial gate for the lifetime of this composition.
        val startDestination = remember {
            // For example, setupComplete = true gives Recordings. Later gate changes never move
            // the start destination; gateEffect navigates instead.
            if (initial.setupComplete) TopLevelDestination.Recordings.route
            else TopLevelDestination.Setup.route
        }

        // The gate the last update left; starts as the initial one.
        val previous = remember { mutableStateOf(initial) }

        // Reacts to gate updates after the initial state.
        LaunchedEffect(gate?.seq) { gateEffect(previous.value, gate, navController); gate?.let { previous.value = it } }

        // The effect keyed on gate?.seq also runs on the first composition, when previous equals
        // the gate, so only a decision can act there. previous is updated after gateEffect
        // returns, so the next run compares against the old setupComplete.
        AppScaffold(navController, startDestination, viewModel)
    }
}

/**
 * The shared Scaffold + NavHost used by both layouts. Hosts the top bar
 * (either the floating icon tabs or the standard center-aligned bar) and
 * the bottom bar (pill or none). The NavHost renders the active route's
 * content into the content slot.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppScaffold(
    navController: NavHostController,
    startDestination: String,
    viewModel: MainViewModel,
) {
    // Remembered here and also passed to the Recordings screen, so monitor errors and that
    // screen's messages share one host.
    val snackbarHostState = remember { SnackbarHostState() }
    val callState by viewModel.callState.collectAsStateWithLifecycle()

    // Observed as state, so each navigation recomposes the scaffold and recomputes the route flags
    // below.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    // These flags pick the bar layout. Diagnostics and backup count as sub-screens that get a back
    // arrow.
    val onOnboarding = currentDestination.isOnboarding()
    val onDiagnostics = currentDestination?.route == DIAGNOSTICS_ROUTE
    val onBackup = currentDestination?.route == BACKUP_ROUTE

    // Resolved during composition because stringResource cannot be called inside the effect;
    // format(err) puts the error into the template.
    val monitorErrorTemplate = stringResource(R.string.monitor_error)
    // Keyed on the error value: the same error repeated shows no new snackbar, null shows nothing,
    // and a new error restarts the effect while showSnackbar is still suspended.
    LaunchedEffect(callState.lastError) {
        callState.lastError?.let { err ->
            snackbarHostState.showSnackbar(monitorErrorTemplate.format(err))
        }
    }

    val appStyle = LocalAppStyle.current
    val useTopTabs = appStyle.topTabs
    // The first top-level entry whose route appears in the current destination's hierarchy. It is
    // null on routes outside entries, such as diagnostics, backup or onboarding.
    val selectedTop = TopLevelDestination.entries.firstOrNull { destination ->
        currentDestination?.hierarchy?.any { it.route == destination.route } == true
    }
    // Remembered per navController so the same lambda instance reaches every bar and destination.
    // It pops everything above the start destination, saving it, reuses the top entry if it is
    // already the target, and restores the target's saved state.
    val onSelectTop: (TopLevelDestination) -> Unit = remember(navController) {
        { destination ->
            navController.navigate(destination.route) {
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    // Transparent so the GradientBackground behind the content shows through.
    val containerColor = Color.Transparent
    // The bar slots are chosen from the current route on each recomposition, while the NavHost
    // content stays the same.
    Scaffold(
        topBar = {
            if (useTopTabs && !onDiagnostics && !onBackup) {
                // Floating icon tabs replace the standard top bar for this layout,
                // except on the diagnostics and backup screens.
                EmeraldTopBar(
                    selectedDestination = if (onOnboarding) null else selectedTop,
                    recording = callState.recording,
                    onSelect = onSelectTop,
                )
            } else {
                // Used when the style has no top tabs, and also on diagnostics and backup in the
                // tab layout, so those screens always get the title and back arrow.
                CenterAlignedTopAppBar(
                    title = { AppScaffoldTitle(onDiagnostics = onDiagnostics, onBackup = onBackup) },
                    navigationIcon = {
                        AppScaffoldNavigation(onSubScreen = onDiagnostics || onBackup, navController = navController)
                    },
                    actions = { AppScaffoldActions(callState = callState) },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = Color.Transparent,
                        scrolledContainerColor = Color.Transparent,
                    ),
                )
            }
        },
        bottomBar = {
            if (!onOnboarding && !useTopTabs) {
                // Shown only in the non-tab layout and never during onboarding, so the wizard
                // cannot be left through a top-level switch from this bar.
                PillNavigationBar(
                    selectedDestination = selectedTop,
                    onSelect = onSelectTop,
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = containerColor,
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier.padding(innerPadding),
        ) {
            // Onboarding, with an optional mode argument.
            composable(
                route = ONBOARDING_ROUTE,
                arguments = listOf(
                    navArgument("mode") {
                        // Carried as a string; the enum is referred to by name on both the
                        // navigate side and the default.
                        type = NavType.StringType
                        // Applies whenever the route omits mode, e.g. navigating to plain
                        // "onboarding".
                        defaultValue = OnboardingMode.Full.name
                    },
                ),
            ) { OnboardingDestination(viewModel, navController) }
            // Screens that jump to another top-level screen get onSelectTop, so those jumps save
            // and restore state like a tab tap.
            composable(TopLevelDestination.Recordings.route) {
                RecordingsDestination(snackbarHostState, navigateTop = onSelectTop)
            }
            composable(TopLevelDestination.Themes.route) {
                ThemesContent()
            }
            composable(TopLevelDestination.Location.route) {
                LocationDestination(navigateTop = onSelectTop)
            }
            composable(TopLevelDestination.Settings.route) {
                // Settings also gets the controller to push its sub-screens onto the stack.
                SettingsDestination(navigateTop = onSelectTop, navController = navController)
            }
            // Backup subscreen.
            composable(BACKUP_ROUTE) { BackupDestination() }
            // Permissions checklist.
            composable(TopLevelDestination.Setup.route) { SetupDestination() }
            // Diagnostics subscreen.
            composable(DIAGNOSTICS_ROUTE) { DiagnosticsDestination() }
        }
    }
}

/**
 * The Emerald top bar: app title, recording indicator and, when a destination
 * is selected, the icon-only tabs for the top-level destinations.
 */
@Composable
fun EmeraldTopBar(
    selectedDestination: TopLevelDestination?,
    recording: Boolean,
    onSelect: (TopLevelDestination) -> Unit,
) {
    // Status-bar padding is applied here because this column takes the place of the app bar, which
    // would otherwise handle that inset.
    Column(modifier = Modifier.statusBarsPadding()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 12.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes the remaining width, which keeps the recording indicator at the end
            // of the row.
            Text(
                stringResource(R.string.app_name_short),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            if (recording) {
                RecordingIndicator()
            }
        }
        // Null during onboarding, leaving only the title row, so no tab can navigate away from the
        // wizard.
        if (selectedDestination != null) {
            val destinations = TopLevelDestination.entries
            // Labels and icons follow entries order, so the tab index maps straight back to the
            // destination, e.g. index 2 gives entries[2].
            val items = destinations.map { SegmentItem(stringResource(it.label), it.icon) }
            TopIconTabs(
                items,
                destinations.indexOf(selectedDestination),
                { index -> onSelect(destinations[index]) },
            )
        }
    }
}

/**
 * A floating pill-shaped bottom navigation bar with a primary-colored
 * selection pill. Equal-weighted columns so all destinations share the
 * pill evenly.
 */
@Composable
fun PillNavigationBar(
    selectedDestination: TopLevelDestination?,
    onSelect: (TopLevelDestination) -> Unit,
) {
    // Read once per composition and used for the bar's background, border, selection pill and
    // tints.
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 0.96 alpha lets a little of the gradient through, and a 25% primary border outlines
        // the pill.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(scheme.surfaceContainerHigh.copy(alpha = 0.96f))
                .border(1.dp, scheme.primary.copy(alpha = 0.25f), CircleShape)
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One equally weighted column per entry, so adding a destination narrows every slot
            // rather than overflowing.
            for (destination in TopLevelDestination.entries) {
                // No column matches a null selection, so no pill is highlighted on sub-screens.
                val selected = destination == selectedDestination
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(CircleShape)
                        .background(if (selected) scheme.primary else Color.Transparent)
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onSelect(destination) },
                        )
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The tint contrasts with the background: onPrimary on the filled pill,
                    // onSurfaceVariant otherwise.
                    val tint = if (selected) scheme.onPrimary else scheme.onSurfaceVariant
                    Icon(
                        imageVector = destination.icon,
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier.size(20.dp),
                    )
                    // Single line without wrapping, so long labels are clipped instead of growing
                    // the bar's height.
                    Text(
                        text = stringResource(destination.label),
                        style = MaterialTheme.typography.labelSmall,
                        color = tint,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Follows a gate update: to the onboarding wizard (all items, or only the missing ones), and from
 * the Setup checklist to Recordings once setup has become complete. Never stacks onboarding.
 */
private fun gateEffect(previous: GateState, gate: GateState?, navController: NavHostController) {
    // A null gate means no state yet, so nothing can be decided.
    val g = gate ?: return
    val current = navController.currentDestination
    // A gate that arrives while the wizard is open is dropped. Only a later seq change can act on
    // it.
    if (current.isOnboarding()) return
    // Both guide decisions use launchSingleTop, so an onboarding entry already on top is reused.
    when (g.decision) {
        is OnboardingDecision.FullGuide -> navController.navigate(onboardingRoute(OnboardingMode.Full)) { launchSingleTop = true }
        is OnboardingDecision.MissingOnly -> navController.navigate(onboardingRoute(OnboardingMode.Missing)) { launchSingleTop = true }
        // Moves only on a false-to-true change of setupComplete while on Setup; e.g. previous
        // false, new true, current Setup leads to Recordings. A gate that was complete from the
        // start does nothing here.
        OnboardingDecision.None -> if (!previous.setupComplete && g.setupComplete && current?.route == TopLevelDestination.Setup.route) {
            navController.navigate(TopLevelDestination.Recordings.route) {
                // Inclusive pop to the graph's start clears the start entry and everything above
                // it, so Back from Recordings does not return to the checklist.
                popUpTo(navController.graph.findStartDestination().id) { inclusive = true }
            }
        }
    }
}

/** The top bar's title: the app, or the sub-screen being shown. */
@Composable
fun AppScaffoldTitle(onDiagnostics: Boolean, onBackup: Boolean = false) {
    // Diagnostics wins if both flags are set; otherwise the short app name is shown.
    Text(
        stringResource(
            when {
                onDiagnostics -> R.string.title_diagnostics
                onBackup -> R.string.title_backup
                else -> R.string.app_name_short
            },
        ),
    )
}

/** A back arrow on the sub-screens. */
@Composable
fun AppScaffoldNavigation(onSubScreen: Boolean, navController: NavHostController) {
    // Shown only on sub-screens; popping returns to the screen that pushed them, normally
    // Settings.
    if (onSubScreen) {
        IconButton(onClick = { navController.popBackStack() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
        }
    }
}

/** The REC indicator while a call is being recorded. */
@Composable
fun AppScaffoldActions(callState: CallRecordingState) {
    // Only the recording flag is read here; errors from the same state go to the snackbar effect.
    if (callState.recording) RecordingIndicator(Modifier.padding(end = 12.dp))
}

@Composable
fun OnboardingDestination(viewModel: MainViewModel, navController: NavHostController) {
    // On finishing, refresh lets the gate reflect what the wizard changed, and the pop returns to
    // whatever was under onboarding.
    OnboardingRoute(onDone = {
        viewModel.refresh()
        navController.popBackStack()
    })
}

@Composable
fun RecordingsDestination(snackbarHostState: SnackbarHostState, navigateTop: (TopLevelDestination) -> Unit) {
    // Opening setup goes through the top-level switch, so Recordings keeps its saved state.
    RecordingsRoute(snackbarHostState, onOpenSetup = { navigateTop(TopLevelDestination.Setup) })
}

@Composable
fun ThemesContent() {
    // Reached by its route from the top bars and from Settings via onOpenThemes.
    ThemesRoute()
}

/**
 * Playing a recording only switches to the Recordings tab.
 */
@Composable
fun LocationDestination(navigateTop: (TopLevelDestination) -> Unit) {
    // LocationRoute has put the recording in PlayRequests already.
    LocationRoute(onPlayRecording = { navigateTop(TopLevelDestination.Recordings) })
}

@Composable
fun SettingsDestination(navigateTop: (TopLevelDestination) -> Unit, navController: NavHostController) {
    // Backup and diagnostics are pushed plainly, so their back arrow pops to Settings. Rerunning
    // the guide forces Full mode whatever the gate says, while setup and themes use the top-level
    // switch.
    SettingsRoute(
        onOpenBackup = { navController.navigate(BACKUP_ROUTE) },
        onOpenDiagnostics = { navController.navigate(DIAGNOSTICS_ROUTE) },
        onRerunGuide = { navController.navigate(onboardingRoute(OnboardingMode.Full)) },
        onOpenSetup = { navigateTop(TopLevelDestination.Setup) },
        onOpenThemes = { navigateTop(TopLevelDestination.Themes) },
    )
}

/**
 * Backup, Setup and Diagnostics forward straight to their screens, with no navigation callbacks.
 */
@Composable
fun BackupDestination() {
    BackupRoute()
}

@Composable
fun SetupDestination() {
    // Setup takes no callbacks; leaving it after completion is handled by gateEffect.
    SetupRoute()
}

@Composable
fun DiagnosticsDestination() {
    // Diagnostics needs no callbacks; it is left through the top bar's back arrow.
    DiagnosticsRoute()
}
